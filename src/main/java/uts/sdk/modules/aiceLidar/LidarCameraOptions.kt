package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * LidarCameraOptions — openLidarCamera 入参。
 */
open class LidarCameraOptions(
    /** 引导图路径。 */
    open var guideImagePath: String? = null,
    /** 镜头朝向。 */
    open var facing: String? = null,
    /** 是否显示手电按钮。 */
    open var showTorch: Boolean? = null,
    /** 手电按钮文字。 */
    open var txtTorch: String? = null,
    /** 成功回调。 */
    open var success: ((ret: UTSJSONObject) -> Unit)? = null,
    /** 失败回调：{ code, message }。 */
    open var fail: ((err: UTSJSONObject) -> Unit)? = null,
) : UTSObject()
