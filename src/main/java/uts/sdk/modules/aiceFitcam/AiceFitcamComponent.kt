/*
 * Provides an Android view component that shows only a centered text notice saying the fit feature
 * needs an iPhone or iPad with LiDAR. Each prop setter stores its string and then passes it to
 * watchers through $componentWatchDispatch. switchFacing, pause and resume return without acting.
 */
package uts.sdk.modules.aiceFitcam

import android.view.Gravity
import android.widget.TextView

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.component.UTSComponent

open class AiceFitcamComponent : UTSComponent<TextView> {
  /**
   * These string defaults stand until the page sets the matching prop; they never change the
   * rendered notice.
   */
  open var facing: String = "front";
  open var power: String = "normal";
  open var active: String = "on";
  open var res: String = "high";
  open var lens: String = "wide";
  open var shoot: String = "";
  constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : super(instance, parent, componentData) {}
  /**
   * Builds the native view once. It throws if $androidContext is null, because of the !! operator.
   */
  open override fun NVLoad(): TextView {
    var v = TextView(this.`$androidContext`!!)
    v.setText("镜框搭配度仅支持 iPhone / iPad（需要 LiDAR）")
    // Gravity.CENTER centers the notice both ways.
    v.setGravity(Gravity.CENTER)
    return v
  }
  @WXComponentProp(name = "facing")
  open fun componentSetFacing(value: String) {
    this.facing = value
    // The field is assigned before dispatch so that watchers reading facing see the new value.
    this.`$componentWatchDispatch`("facing", value)
  }
  @WXComponentProp(name = "power")
  open fun componentSetPower(value: String) {
    this.power = value
    this.`$componentWatchDispatch`("power", value)
  }
  @WXComponentProp(name = "active")
  open fun componentSetActive(value: String) {
    this.active = value
    this.`$componentWatchDispatch`("active", value)
  }
  @WXComponentProp(name = "res")
  open fun componentSetRes(value: String) {
    this.res = value
    this.`$componentWatchDispatch`("res", value)
  }
  @WXComponentProp(name = "lens")
  open fun componentSetLens(value: String) {
    this.lens = value
    this.`$componentWatchDispatch`("lens", value)
  }
  @WXComponentProp(name = "shoot")
  open fun componentSetShoot(value: String) {
    this.shoot = value
    this.`$componentWatchDispatch`("shoot", value)
  }
  /**
   * Runs off the UI thread, and its f argument is ignored.
   */
  @JSMethod(uiThread = false)
  open fun switchFacing(f: String): Unit {}
  @JSMethod(uiThread = false)
  open fun pause(): Unit {}
  @JSMethod(uiThread = false)
  open fun resume(): Unit {}
}
