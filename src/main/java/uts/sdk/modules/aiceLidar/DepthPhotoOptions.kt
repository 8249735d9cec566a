package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * DepthPhotoOptions — takeDepthPhoto 入参。
 */
open class DepthPhotoOptions(
    open var frames: Number? = null,
    /** 镜头朝向。 */
    open var facing: String? = null,
    /** 成功回调。 */
    open var success: ((ret: UTSJSONObject) -> Unit)? = null,
    /** 失败回调：{ code, message }。 */
    open var fail: ((err: UTSJSONObject) -> Unit)? = null,
) : UTSObject()
