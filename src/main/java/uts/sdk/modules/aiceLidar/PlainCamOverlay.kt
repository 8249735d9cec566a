/*
 * When run, calls buildOverlay on the camera and catches any Throwable, logging it so the failure
 * never escapes run.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.console

/** 构建相机叠加层，失败只记日志。 **/
open class PlainCamOverlay : Runnable {
    open lateinit var cam: PlainCamAndroid
    constructor(cam: PlainCamAndroid) {
        this.cam = cam
    }
    override fun run() {
        try { cam.buildOverlay() } catch (e: Throwable) { console.log("[PLAINCAM-A] overlay fail " + e) }
    }
}
