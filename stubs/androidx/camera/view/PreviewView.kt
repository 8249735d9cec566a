/* Stand-in for CameraX's viewfinder (androidx.camera.view): a plain View, as the camera is a device. */
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_CENTER }

    private val surfaceProvider = object : Preview.SurfaceProvider {}

    fun setScaleType(scaleType: ScaleType) {}
    fun getSurfaceProvider(): Preview.SurfaceProvider = surfaceProvider
}
