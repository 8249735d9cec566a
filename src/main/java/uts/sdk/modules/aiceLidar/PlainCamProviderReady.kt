package uts.sdk.modules.aiceLidar

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

import io.dcloud.uts.console

/**
 * Runnable run when the ProcessCameraProvider future completes: stores the provider and binds,
 * or closes with code -4 on failure.
 */
open class PlainCamProviderReady(cam: PlainCamAndroid, fut: ListenableFuture<ProcessCameraProvider>) : Runnable {
    open lateinit var cam: PlainCamAndroid
    open lateinit var fut: ListenableFuture<ProcessCameraProvider>

    init {
        this.cam = cam
        this.fut = fut
    }

    override fun run() {
        try {
            // The provider must be stored before bind runs. If get() throws, bind is skipped.
            cam.provider = fut.get()
            cam.bind()
        } catch (ex: Throwable) {
            console.log("[PLAINCAM-A] provider fail")
            cam.failClose(-4, "相机初始化失败")
        }
    }
}
