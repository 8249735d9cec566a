/*
 * Groups string and boolean option values with two result callbacks into one UTSObject. Every
 * constructor parameter is nullable and defaults to null, so a caller can name only the ones it
 * sets.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class PlainCameraOptions (
    var guideImagePath: String? = null,
    var markImagePath: String? = null,
    var sideMode: Boolean? = null,

    var txtTemple: String? = null,
    var txtFrame: String? = null,

    var saveDir: String? = null,

    var facing: String? = null,

    var showModeSwitch: Boolean? = null,
    var showTorch: Boolean? = null,

    var initSideFace: Boolean? = null,
    var initOldFace: Boolean? = null,

    var txtBack: String? = null,
    var txtSwitch: String? = null,
    var txtSide: String? = null,
    var txtOld: String? = null,
    var txtTorch: String? = null,

    var success: ((res: UTSJSONObject) -> Unit)? = null,
    var fail: ((err: UTSJSONObject) -> Unit)? = null
): UTSObject()
