/*
 * Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves. It holds only
 * the members that the plug-ins call; the host (README's example, the tests) sets the activity.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import org.json.JSONObject
import kotlin.text.indexOf as textIndexOf
import kotlin.text.substring as textSubstring

object UTSAndroid {
    private var activity: Activity? = null

    /** The host's part: the activity the plug-ins run in (null when there is none). */
    fun setUniActivity(activity: Activity?) { this.activity = activity }

    fun getUniActivity(): Activity? = activity

    fun checkSystemPermissionGranted(context: Context, permissions: List<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** No one is asked here: the answer is the permissions the app holds. */
    fun requestSystemPermission(
        context: Context, permissions: List<String>,
        success: (allGranted: Boolean, granted: List<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, granted: List<String>) -> Unit,
    ) {
        val granted = permissions.filter { checkSystemPermissionGranted(context, listOf(it)) }
        if (granted.size == permissions.size) success(true, granted) else fail(false, granted)
    }

    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(Looper.getMainLooper())
}

class UTSTaskDispatcher(looper: Looper) {
    private val handler = Handler(looper)

    fun async(task: (param: Any?) -> Unit, param: Any?) { handler.post { task(param) } }
}

open class UTSObject

open class UTSJSONObject : UTSObject() {
    private val values = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) { values[key] = value }

    override fun toString(): String = JSONObject(values as Map<*, *>).toString()
}

abstract class UTSCallback {
    /** A cache slot the plug-ins keep their wrapper function in. */
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}

annotation class JsonNotNull

fun <T> _uA(vararg items: T): MutableList<T> = mutableListOf(*items)

fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject {
    val o = UTSJSONObject()
    for ((k, v) in entries) o[k] = v
    return o
}

object console {
    fun log(vararg args: Any?) { println(args.joinToString(" ")) }
}

// Script-style number and string operations, as the compiled plug-ins use them.
fun String.indexOf(searchString: String, position: Number? = null): Number =
    textIndexOf(searchString, position?.toInt() ?: 0)

fun String.substring(start: Number, end: Number? = null): String {
    val a = start.toInt().coerceIn(0, length)
    val b = (end?.toInt() ?: length).coerceIn(0, length)
    return if (a <= b) textSubstring(a, b) else textSubstring(b, a)
}

operator fun Number.plus(other: Number): Number =
    if (this is Int && other is Int) this + other else toDouble() + other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
