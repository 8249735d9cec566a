/*
 * Holds the JSON-shaped arguments that takeDepthPhotoByJs copies into a DepthPhotoOptions, with
 * UTSCallback callbacks in place of Kotlin lambdas.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * takeDepthPhotoByJs 的 JSON 入参。
 */
open class DepthPhotoOptionsJSONObject : UTSJSONObject() {
    var frames: Number? = null
    var facing: String? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
}
