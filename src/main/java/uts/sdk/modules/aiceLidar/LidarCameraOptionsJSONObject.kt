/*
 * Holds the JSON-shaped arguments that openLidarCameraByJs copies field by field into
 * LidarCameraOptions, wrapping success and fail so they run only when set.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * openLidarCameraByJs 的 JSON 入参。
 */
open class LidarCameraOptionsJSONObject : UTSJSONObject() {
    var guideImagePath: String? = null
    var facing: String? = null
    var showTorch: Boolean? = null
    var txtTorch: String? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
}
