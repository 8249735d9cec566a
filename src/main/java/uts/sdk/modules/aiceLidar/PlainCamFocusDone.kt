/*
 * When run, calls fireShot on the stored camera, passing the stored reason through unchanged.
 */
package uts.sdk.modules.aiceLidar

/** 聚焦结束后按给定原因触发拍摄。 **/
open class PlainCamFocusDone : Runnable {
    open lateinit var cam: PlainCamAndroid
    open lateinit var why: String
    constructor(cam: PlainCamAndroid, why: String) {
        this.cam = cam
        this.why = why
    }
    override fun run() {
        cam.fireShot(why)
    }
}
