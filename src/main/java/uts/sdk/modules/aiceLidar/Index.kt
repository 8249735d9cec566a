/*
 * Exposes the module's entry points on this platform. The LiDAR and depth-photo calls report no
 * support, either by returning false or by calling fail with code -100. openPlainCamera first
 * checks for an activity and the CAMERA permission, then launches a PlainCamAndroid on the main
 * thread. Each ByJs variant copies its JSON options into the typed options class, wraps the
 * UTSCallback fields in lambdas, and calls the typed function. Failures reach the caller only
 * through fail with a code: -3 for no activity, -2 for a denied permission, and -4 when the camera
 * cannot open.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.console

/**
 * 同步：是否支持 LiDAR。本平台恒为 false。
 */
fun isLidarSupported(): Boolean {
    return false
}

/**
 * 同步：是否支持前置深度拍照。本平台恒为 false。
 */
fun isFrontDepthSupported(): Boolean {
    return false
}

/**
 * 深度拍照。本平台不支持，直接回调 fail code -100。
 */
fun takeDepthPhoto(options: DepthPhotoOptions) {
    // Only the fail callback runs here and success is never called; if no fail is set, the call
    // does nothing.
    options.fail?.invoke(_uO(
        "code" to -100,
        "message" to "该平台不支持 LiDAR 深度拍照（仅 iOS）"
    ))
}

/**
 * LiDAR 相机。本平台不支持，直接回调 fail code -100。
 */
fun openLidarCamera(options: LidarCameraOptions) {
    options.fail?.invoke(_uO(
        "code" to -100,
        "message" to "该平台不支持 LiDAR 相机（仅 iOS）"
    ))
}

/**
 * 打开 PlainCam 相机页：无 Activity 时回调 fail code -3；
 * 已有相机权限则直接打开，否则先申请权限。
 */
fun openPlainCamera(options: PlainCameraOptions) {
    val activity = UTSAndroid.getUniActivity()
    // Without an activity, neither the permission check nor the camera page can proceed, so the
    // call reports -3 and stops.
    if (activity == null) {
        val fn = options.fail
        if (fn != null) {
            fn(_uO("code" to -3, "message" to "no activity"))
        }
        return
    }
    val permsRP = _uA("android.permission.CAMERA")
    // When the permission is already granted, the request dialog is skipped and the page opens at
    // once.
    if (UTSAndroid.checkSystemPermissionGranted(activity, permsRP)) {
        plainCamLaunch(options)
        return
    }
    // The first callback's flag chooses between launching and reporting -2; the second callback
    // always reports -2.
    UTSAndroid.requestSystemPermission(activity, permsRP, { anyOK, _ ->
        if (anyOK) {
            plainCamLaunch(options)
        } else {
            plainCamDenied(options)
        }
    }, { _, _ ->
        plainCamDenied(options)
    })
}

/**
 * 在主线程创建并打开 PlainCamAndroid；打开异常时以 code -4 关闭。
 */
fun plainCamLaunch(options: PlainCameraOptions) {
    // PlainCamAndroid is created and opened inside the main dispatcher task, not on the caller's
    // thread.
    UTSAndroid.getDispatcher("main").async({ _ ->
        val cam = PlainCamAndroid(options)
        try {
            cam.open()
        } catch (e: Throwable) {
            console.log("[PLAINCAM-A] open exception: " + e.toString())
            e.printStackTrace()
            // The exception is only logged; failClose receives the -4 code and a fixed message
            // instead of the exception.
            cam.failClose(-4, "相机页打开失败")
        }
    }, null)
}

/**
 * 相机权限被拒绝：回调 fail code -2。
 */
fun plainCamDenied(options: PlainCameraOptions) {
    val fn = options.fail
    if (fn != null) {
        fn(_uO("code" to -2, "message" to "相机权限未开启"))
    }
}

/**
 * Delegates so that the JS-facing entry always returns the same answer as the typed function.
 */
fun isLidarSupportedByJs(): Boolean {
    return isLidarSupported()
}

fun isFrontDepthSupportedByJs(): Boolean {
    return isFrontDepthSupported()
}

/**
 * 深度拍照 — JS 直接调用版。
 */
fun takeDepthPhotoByJs(options: DepthPhotoOptionsJSONObject) {
    // frames and facing pass through unchanged, and the lambdas forward to the JS callbacks, doing
    // nothing when those are null.
    takeDepthPhoto(DepthPhotoOptions(
        frames = options.frames,
        facing = options.facing,
        success = { ret: UTSJSONObject ->
            options.success?.invoke(ret)
        },
        fail = { err: UTSJSONObject ->
            options.fail?.invoke(err)
        },
    ))
}

/**
 * The arguments are positional, so their order must match the PlainCameraOptions constructor;
 * swapping two String fields would still compile.
 */
fun openPlainCameraByJs(options: PlainCameraOptionsJSONObject) {
    // Copy the JSON fields into PlainCameraOptions one by one; the callbacks forward to the JS ones.
    val typedOptions = PlainCameraOptions(
        options.guideImagePath,
        options.markImagePath,
        options.sideMode,
        options.txtTemple,
        options.txtFrame,
        options.saveDir,
        options.facing,
        options.showModeSwitch,
        options.showTorch,
        options.initSideFace,
        options.initOldFace,
        options.txtBack,
        options.txtSwitch,
        options.txtSide,
        options.txtOld,
        options.txtTorch,
        { ret: UTSJSONObject ->
            options.success?.invoke(ret)
        },
        { err: UTSJSONObject ->
            options.fail?.invoke(err)
        }
    )
    openPlainCamera(typedOptions)
}

/**
 * 打开 LiDAR 相机 — JS 直接调用版。
 */
fun openLidarCameraByJs(options: LidarCameraOptionsJSONObject) {
    // As with takeDepthPhotoByJs, the copied options reach a call that on this platform only
    // reports -100 through fail.
    openLidarCamera(LidarCameraOptions(
        guideImagePath = options.guideImagePath,
        facing = options.facing,
        showTorch = options.showTorch,
        txtTorch = options.txtTorch,
        success = { ret: UTSJSONObject ->
            options.success?.invoke(ret)
        },
        fail = { err: UTSJSONObject ->
            options.fail?.invoke(err)
        },
    ))
}
