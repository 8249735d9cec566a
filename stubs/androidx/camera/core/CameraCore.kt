/*
 * Stand-in for CameraX's core (androidx.camera.core): the camera is a device and CameraX is not
 * served here. Only the members that the plug-ins call. A capture hands on the JPEG bytes of the
 * frame file that the system property aice.camera.frame names; with no frame it ends in onError.
 */
package androidx.camera.core

import android.util.Size
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CameraSelector private constructor(val front: Boolean) {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(true)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(false)
    }
}

class CameraControl {
    fun enableTorch(torch: Boolean) {}
}

class CameraInfo(private val front: Boolean) {
    /** Only the rear camera of this stand-in device has a flash. */
    fun hasFlashUnit(): Boolean = !front
}

class Camera(selector: CameraSelector) {
    private val control = CameraControl()
    private val info = CameraInfo(selector.front)

    fun getCameraControl(): CameraControl = control
    fun getCameraInfo(): CameraInfo = info
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build(): Preview = Preview()
    }
}

interface ImageInfo {
    fun getRotationDegrees(): Int
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        fun getBuffer(): ByteBuffer
    }

    fun getPlanes(): Array<PlaneProxy>
    fun getImageInfo(): ImageInfo
    override fun close()
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }

    class Builder {
        fun setTargetResolution(size: Size): Builder = this
        fun setCaptureMode(mode: Int): Builder = this
        fun build(): ImageCapture = ImageCapture()
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) { image.close() }
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val frame = System.getProperty("aice.camera.frame")?.let(::File)
        executor.execute {
            if (frame == null || !frame.isFile) {
                callback.onError(ImageCaptureException("no camera frame (aice.camera.frame)"))
            } else {
                callback.onCaptureSuccess(JpegImage(frame.readBytes()))
            }
        }
    }

    /** An in-memory JPEG capture: the whole file in plane 0, upright. */
    private class JpegImage(bytes: ByteArray) : ImageProxy, ImageInfo, ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(this)
        override fun getImageInfo(): ImageInfo = this
        override fun getRotationDegrees(): Int = 0
        override fun getBuffer(): ByteBuffer = buffer
        override fun close() {}
    }
}
