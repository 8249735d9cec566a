/*
 * Checks the plug-ins that this platform does not run, through the same ByJs functions the app
 * calls. Lidar reports no support and answers a depth photo through fail with code -100. Eye
 * tracking and the TV screen report not supported, not running and not connected. The fitcam
 * component's view carries a fixed notice. None of these tests sets an activity.
 */
package uts.sdk.modules

import android.widget.TextView
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.aiceEyetrack.eyeStartByJs
import uts.sdk.modules.aiceEyetrack.eyeStatusByJs
import uts.sdk.modules.aiceEyetrack.eyeSupportedByJs
import uts.sdk.modules.aiceFitcam.AiceFitcamComponent
import uts.sdk.modules.aiceLidar.DepthPhotoOptionsJSONObject
import uts.sdk.modules.aiceLidar.isFrontDepthSupportedByJs
import uts.sdk.modules.aiceLidar.isLidarSupportedByJs
import uts.sdk.modules.aiceLidar.takeDepthPhotoByJs
import uts.sdk.modules.aiceTvscreen.tvStatusByJs

/** The jobs this platform does not support answer so, through the same entry points the app calls. */
@RunWith(RobolectricTestRunner::class)
class UnsupportedTest {
    @Test fun lidarAnswersUnsupported() {
        // Both the rear-lidar and the front-depth checks must answer false.
        assertFalse(isLidarSupportedByJs() || isFrontDepthSupportedByJs())
        val answers = mutableListOf<String>()
        takeDepthPhotoByJs(DepthPhotoOptionsJSONObject().apply {
            fail = object : UTSCallback() { override fun invoke(vararg args: Any?) { answers.add("fail ${args[0]}") } }
            // success is also set, so the single() below fails if success fires as well as fail,
            // or instead of it.
            success = object : UTSCallback() { override fun invoke(vararg args: Any?) { answers.add("success") } }
        })
        // "fail " is stripped to get back the JSON the fail callback was given.
        assertEquals(-100, JSONObject(answers.single().removePrefix("fail ")).getInt("code"))
    }

    @Test fun eyetrackAndTvscreenAnswerNotRunning() {
        assertFalse(eyeSupportedByJs())
        // Even with a port given, eyeStart answers ok false.
        assertFalse(JSONObject(eyeStartByJs(8080)).getBoolean("ok"))
        assertFalse(JSONObject(eyeStatusByJs()).getBoolean("running"))
        assertFalse(JSONObject(tvStatusByJs()).getBoolean("connected"))
    }

    @Test fun fitcamShowsItsNotice() {
        val app = RuntimeEnvironment.getApplication()
        // The component gets the application context here, not an activity.
        val c = AiceFitcamComponent(UniSDKInstance(app), AbsVContainer<Any>(), AbsComponentData<Any>())
        val v: TextView = c.NVLoad()
        // The notice text must match exactly, full-width punctuation included.
        assertEquals("镜框搭配度仅支持 iPhone / iPad（需要 LiDAR）", v.text.toString())
    }
}
