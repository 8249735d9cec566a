/*
 * Receives CameraX in-memory capture results for one PlainCamAndroid. A successful image goes to
 * onImage, while a throw inside onImage or a capture error goes to onCaptureError.
 */
package uts.sdk.modules.aiceLidar

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy

/**
 * ImageCapture.OnImageCapturedCallback: hands the captured image to cam.onImage() and closes it,
 * reporting failures through cam.onCaptureError().
 */
open class PlainCamCaptured(cam: PlainCamAndroid) : ImageCapture.OnImageCapturedCallback() {
    open lateinit var cam: PlainCamAndroid

    init {
        this.cam = cam
    }

    override fun onCaptureSuccess(image: ImageProxy) {
        try {
            cam.onImage(image)
        } catch (ex: Throwable) {
            cam.onCaptureError("onImage exception")
        }
        // The image is closed whether onImage returns or throws, because the catch above absorbs
        // the exception and replaces its detail with a fixed message.
        image.close()
    }

    override fun onError(exception: ImageCaptureException) {
        cam.onCaptureError(exception.message ?: "ImageCaptureException")
    }
}
