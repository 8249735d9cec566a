/*
 * Tests openPlainCameraByJs against a Robolectric activity. Here the camera's takePicture reads
 * the JPEG named by the aice.camera.frame property. Each test sets the activity and writes a 64x48
 * frame, and options() routes success and fail into answers. openPage opens the page, runs the
 * main looper and returns the overlay's views, and tap clicks one by its text. The outcomes
 * checked are a saved photo with its size and switch flags, fail code -3 with no activity, -2
 * without camera permission, and -9 on back or cancel. After the page closes, nothing more is
 * reported.
 */
package uts.sdk.modules.aiceLidar

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlainCamTest {
    /**
     * A fresh folder per test holds both the frame and the saved photos.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Each entry is "success <json>" or "fail <json>"; answer() requires exactly one.
     */
    private val answers = mutableListOf<String>()
    private lateinit var frame: File

    @Before fun hostWithFrame() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        frame = tmp.newFile("frame.jpg")
        // The frame is 64 by 48 so that size checks and the 90-degree turn give distinct numbers.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", frame)
        // takePicture reads this property when it captures, so it must be set before a shutter tap
        // and is cleared after each test.
        System.setProperty("aice.camera.frame", frame.path)
    }

    @After fun clearFrame() { System.clearProperty("aice.camera.frame") }

    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Records only the first argument, prefixed with the callback's name.
     */
    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) { answers.add("$name ${args[0]}") }
    }

    /**
     * init runs last, so a test can override saveDir or the callbacks.
     */
    private fun options(init: PlainCameraOptionsJSONObject.() -> Unit = {}) = PlainCameraOptionsJSONObject().apply {
        saveDir = tmp.root.path
        success = callback("success")
        fail = callback("fail")
        init()
    }

    /** Opens the camera page as the app does and returns the views of its overlay. */
    private fun openPage(init: PlainCameraOptionsJSONObject.() -> Unit = {}): List<View> {
        openPlainCameraByJs(options(init))
        idle()
        // The page root is the content view's first child. Only its direct children are returned,
        // not views nested further down.
        val content = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
        val root = content.getChildAt(0) as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }
    }

    /**
     * first throws when no TextView has that text, which fails the test. The idle lets the click's
     * posted work finish.
     */
    private fun List<View>.tap(text: String) { filterIsInstance<TextView>().first { it.text == text }.performClick(); idle() }

    /**
     * Strips the callback name up to the first space and parses the rest. single() also checks
     * that exactly one answer came.
     */
    private fun answer(): JSONObject = JSONObject(answers.single().substringAfter(' '))

    @Test fun shutterTapGivesThePhoto() {
        grantCamera()
        openPage().tap("")
        assertTrue(answers.single().startsWith("success"))
        val r = answer()
        val file = File(r.getString("photo").removePrefix("file://"))
        assertTrue(file.parentFile == tmp.root && file.name.startsWith("_photo_") && file.name.endsWith(".jpg"))
        val size = BitmapFactory.decodeFile(file.path)
        // The frame is unrotated, so both the file and the reported size stay 64x48. The facing is
        // rear and both flags are false when no options set them.
        assertEquals("64x48 64x48 rear false false", "${size.width}x${size.height} ${r["photoWidth"]}x${r["photoHeight"]} ${r["facing"]} ${r["tackSideFace"]} ${r["tackOldFace"]}")
        // After a success the dialog is no longer showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun noActivityFailsWithMinus3() {
        // With no activity the failure arrives without any idle, so it is already there when the
        // next line reads it.
        UTSAndroid.setUniActivity(null)
        openPlainCameraByJs(options())
        assertEquals(-3, answer().getInt("code"))
    }

    @Test fun noCameraPermissionFailsWithMinus2() {
        openPlainCameraByJs(options())
        // The -2 answer is read only after the main looper has run.
        idle()
        assertEquals(-2, answer().getInt("code"))
    }

    @Test fun backButtonAndDialogCancelFailWithMinus9() {
        grantCamera()
        // txtBack sets the back button's label; tapping it fails with -9.
        openPage { txtBack = "Back" }.tap("Back")
        assertEquals(-9, answer().getInt("code"))
        // Cleared because answer() expects exactly one entry for the second page.
        answers.clear()
        openPage()
        // Cancelling the dialog also fails with -9.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals(-9, answer().getInt("code"))
    }

    @Test fun rotatedImageIsTurnedUpright() {
        // Builds the camera directly from PlainCameraOptions, with no dialog, and feeds it one
        // image by hand.
        val cam = PlainCamAndroid(PlainCameraOptions(saveDir = tmp.root.path, success = { answers.add("success $it") }))
        val bytes = ByteBuffer.wrap(frame.readBytes())
        // One object serves as the image, its info and its only plane. It reports 90 degrees and
        // holds the frame's JPEG bytes.
        cam.onImage(object : ImageProxy, ImageInfo, ImageProxy.PlaneProxy {
            override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(this)
            override fun getImageInfo(): ImageInfo = this
            override fun getRotationDegrees() = 90
            override fun getBuffer(): ByteBuffer = bytes
            override fun close() {}
        })
        // The 90-degree turn swaps 64x48 into 48x64.
        assertEquals("48x64", "${answer()["photoWidth"]}x${answer()["photoHeight"]}")
    }

    @Test fun sideAndOldSwitchesReachTheResult() {
        grantCamera()
        // Clicking every switch flips each one. The side flag goes from false to true, and the old
        // flag from its initOldFace value of true to false. The facing stays front.
        val views = openPage { showModeSwitch = true; initOldFace = true; facing = "front" }
        views.filterIsInstance<Switch>().forEach { it.performClick() }
        views.tap("")
        val r = answer()
        assertEquals("front true false", "${r["facing"]} ${r["tackSideFace"]} ${r["tackOldFace"]}")
    }

    @Test fun nothingMoreIsReportedAfterClose() {
        grantCamera()
        val views = openPage()
        views.tap("")
        // After the success, tapping the view with text 返回 and then cancelling the dialog must add
        // no further answer.
        views.tap("返回")
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals(1, answers.size)
    }
}
