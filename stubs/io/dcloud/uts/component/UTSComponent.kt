/*
 * Stand-in for the uni-app host's native component base (io.dcloud.uts.component), which no
 * registry serves: only the members that the plug-ins use.
 */
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.console

abstract class UTSComponent<T : View>(
    instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>,
) {
    var `$androidContext`: Context? = instance.context

    /** Tells the page's watchers that a prop changed; this host only logs it. */
    fun `$componentWatchDispatch`(name: String, value: Any?) { console.log("[watch]", name, value) }

    abstract fun NVLoad(): T
}
