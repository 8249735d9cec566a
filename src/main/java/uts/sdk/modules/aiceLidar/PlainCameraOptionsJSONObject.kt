/*
 * Carries the same option fields as mutable properties on a UTSJSONObject subclass, and each stays
 * null until assigned.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PlainCameraOptionsJSONObject : UTSJSONObject() {
    var guideImagePath: String? = null
    var markImagePath: String? = null
    var sideMode: Boolean? = null

    var txtTemple: String? = null
    var txtFrame: String? = null

    var saveDir: String? = null

    var facing: String? = null
    var showModeSwitch: Boolean? = null
    var showTorch: Boolean? = null
    var initSideFace: Boolean? = null
    var initOldFace: Boolean? = null
    var txtBack: String? = null
    var txtSwitch: String? = null
    var txtSide: String? = null
    var txtOld: String? = null
    var txtTorch: String? = null

    /**
     * Unlike the function-typed callbacks in PlainCameraOptions, success and fail here are held as
     * UTSCallback values.
     */
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
}
