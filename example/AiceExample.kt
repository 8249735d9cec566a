/*
 * The example host: under Robolectric it does the uni-app host's part and no more. It sets the
 * activity, then calls each plug-in's ByJs entry points as the app would and prints each result.
 * Settings: example.port (httpd, 0 = any free port), example.apiPort (ApiCore, default a free
 * port), example.db (database path), example.saveDir (photo folder, default the cache folder),
 * aice.camera.frame (the JPEG the camera stand-in hands on).
 */
import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uts.sdk.modules.aiceEyetrack.eyeStatusByJs
import uts.sdk.modules.aiceEyetrack.eyeSupportedByJs
import uts.sdk.modules.aiceFitcam.AiceFitcamComponent
import uts.sdk.modules.aiceHttpd.*
import uts.sdk.modules.aiceLidar.*
import uts.sdk.modules.aiceSqlite.sqlCloseByJs
import uts.sdk.modules.aiceSqlite.sqlOpenByJs
import uts.sdk.modules.aiceSqlite.sqlRunByJs
import uts.sdk.modules.aiceTvscreen.tvStatusByJs

/**
 * Runs under Robolectric so the activity, permissions, main looper and dialogs work on the JVM.
 * The single test calls the plug-ins one after another and prints each answer instead of asserting
 * it, so a failure shows up only as an exception or as "(no answer)".
 */
@RunWith(RobolectricTestRunner::class)
class AiceExample {
    /**
     * Callbacks and the API client thread both add to this queue, and next() takes entries in the
     * order they arrived. Each step must therefore take its own answer before starting a step that
     * answers again.
     */
    private val answers = LinkedBlockingQueue<String>()
    private val callback = object : UTSCallback() {
        // All arguments are joined with spaces, so a callback with several arguments still gives
        // one queue entry.
        override fun invoke(vararg args: Any?) { answers.add(args.joinToString(" ")) }
    }

    private fun show(what: String, result: Any?) = println("[example] $what -> $result")

    /**
     * Waits at most 10 seconds. On a timeout it returns "(no answer)" instead of throwing, so the
     * rest of the run still happens.
     */
    private fun next(): String = answers.poll(10, TimeUnit.SECONDS) ?: "(no answer)"

    /**
     * readBytes returns only once the server closes the connection, so this helper suits only
     * servers that close after one reply.
     */
    private fun request(port: Int, text: String): String = Socket("127.0.0.1", port).use {
        it.getOutputStream().write(text.toByteArray())
        String(it.getInputStream().readBytes())
    }

    @Test fun run() {
        // setup() takes the activity through its start-up, so it is running before it is handed to
        // the plug-ins.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        // Without CAMERA, openPlainCamera fails with code -2 before any page is shown; the camera
        // part below depends on this grant.
        shadowOf(activity.application).grantPermissions("android.permission.CAMERA")

        val start = httpdStartByJs(System.getProperty("example.port", "0").toInt())
        show("httpdStart", start)
        // The real port comes from the start answer, because example.port defaults to 0, which
        // asks for any free port.
        val port = JSONObject(start).getInt("port")
        // Content-Length 9 is the byte length of the body {"t":1.5}. Only the status line of the
        // reply is printed.
        show("POST /hook", request(port, "POST /hook?from=example HTTP/1.1\r\nContent-Length: 9\r\n\r\n{\"t\":1.5}").lines().first())
        // The take happens after the reply has been read, so the request is already queued.
        show("httpdTake", httpdTakeByJs())
        show("httpdStatus", httpdStatusByJs())
        httpdStopByJs()

        // Binding port 0 and closing the socket yields a port number that was free a moment ago;
        // apiStart then binds it.
        val apiPort = System.getProperty("example.apiPort")?.toInt() ?: ServerSocket(0).use { it.localPort }
        show("apiStart", apiStartByJs(apiPort, "{\"timeoutMs\":5000}"))
        // The API service holds the reply until apiRespond is called, so the client must run on
        // its own thread; calling it here would block this thread forever.
        val client = thread { answers.add(request(apiPort, "GET /order?id=7 HTTP/1.1\r\n\r\n")) }
        var taken = JSONArray()
        // Polls every 20 ms until the request is listed or the client thread has ended. If the
        // client ends first, taken stays empty and getJSONObject(0) below throws.
        while (taken.length() == 0 && client.isAlive) { Thread.sleep(20); taken = JSONArray(apiTakeByJs()) }
        show("apiTake", taken)
        // Answers the taken request by its id, with status 200, a JSON object of headers and a
        // body.
        show("apiRespond", apiRespondByJs(taken.getJSONObject(0).getString("id"), 200, "{\"X-Order\":\"7\"}", "{\"state\":\"ready\"}"))
        // This next() is the client's raw reply, not a callback. CRLFs are replaced so the reply
        // prints on one line.
        show("API client got", next().replace("\r\n", " | "))
        show("apiStatus", apiStatusByJs())
        apiStopByJs()

        val db = System.getProperty("example.db") ?: File(activity.cacheDir, "example.db").path
        sqlOpenByJs(db, "example", callback)
        show("sqlOpen", next())
        // Each op is a [kind, sql] pair, and "m" takes an array of statements. The answer holds
        // one result per op, in order, so the SELECT's rows come last.
        sqlRunByJs(db, "example", """[["x","CREATE TABLE IF NOT EXISTS pick(id INTEGER PRIMARY KEY, frame TEXT)"],
            ["m",["INSERT INTO pick(frame) VALUES('round')","INSERT INTO pick(frame) VALUES('square')"]],
            ["s","SELECT id, frame FROM pick ORDER BY id"]]""", callback)
        show("sqlRun", next())
        sqlCloseByJs(db, "example", callback)
        show("sqlClose", next())

        show("isLidarSupported", isLidarSupportedByJs())
        show("isFrontDepthSupported", isFrontDepthSupportedByJs())
        // Only fail is set: on this platform the depth photo answers through fail, with code -100
        // in UnsupportedTest.
        takeDepthPhotoByJs(DepthPhotoOptionsJSONObject().apply { fail = callback })
        show("takeDepthPhoto fail", next())
        openPlainCameraByJs(PlainCameraOptionsJSONObject().apply { saveDir = System.getProperty("example.saveDir"); success = callback; fail = callback })
        // Runs the work posted to the main looper, so the camera dialog exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        // The overlay views are the direct children of the dialog content's first child. The
        // shutter is the TextView with empty text, and the next line taps it.
        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<TextView>().first { it.text == "" }.performClick()
        // A second idle lets the capture and its success callback run before next() reads the
        // answer.
        shadowOf(Looper.getMainLooper()).idle()
        show("openPlainCamera (shutter tapped)", next())

        show("eyeSupported", eyeSupportedByJs())
        show("eyeStatus", eyeStatusByJs())
        show("tvStatus", tvStatusByJs())

        // The component is built directly on empty host objects. NVLoad returns a TextView whose
        // text is printed.
        val fitcam = AiceFitcamComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        show("AiceFitcamComponent NVLoad", fitcam.NVLoad().text)
        // Sets the facing the way a page prop would; the next line reads it back.
        fitcam.componentSetFacing("back")
        show("AiceFitcamComponent facing", fitcam.facing)
    }
}
