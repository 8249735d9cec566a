/*
 * Answers every eye-tracking, external-display, LAN-service and local-web call with a fixed JSON
 * string or with no action, so callers get a not-supported reply instead of an exception. No
 * argument is read and no state is kept, so calls may come in any order and any number of times.
 * Each ByJs function passes its arguments to the function of the same name and returns that result
 * unchanged, so both entry points always agree.
 */
package uts.sdk.modules.aiceEyetrack

// Android 没有前置 ARKit，一律返回「不支持」；外接显示器、内网服务、本机网页都只做 iPhone。

fun eyeSupported(): Boolean { return false }
/**
 * The reply has ok false plus an error text, so callers should test ok before reading anything
 * else.
 */
fun eyeStart(port: Number): String { return "{\"ok\":false,\"error\":\"这台设备不支持前置 ARKit\"}" }
fun eyeStop(): Unit {}
/**
 * Reports running false even after eyeStart, because eyeStart starts nothing.
 */
fun eyeStatus(): String { return "{\"running\":false}" }
fun eyePreview(x: Number, y: Number, w: Number, h: Number): String { return "{\"ok\":false,\"error\":\"这台设备不支持前置 ARKit\"}" }
fun eyePreviewHide(): Unit {}
/**
 * An empty items array lets a caller loop over recordings without a missing-field check.
 */
fun eyeRecList(): String { return "{\"items\":[]}" }
fun eyeRecDelete(session: String): String { return "{\"ok\":false}" }
// —— 外接显示器：安卓没有前置 ARKit，一律返回「不支持」 ——
fun eyeExtStatus(): String { return "{\"connected\":false,\"error\":\"安卓没有前置 ARKit，外接显示器方案只做 iPhone\"}" }
fun eyeExtShow(what: String): String { return "{\"ok\":false}" }
fun eyeExtHide(): Unit {}
fun eyeExtSetRes(r: String): String { return "{\"ok\":false}" }
// —— 局域网服务：安卓没有工站内网服务（只做 iPhone），一律返回「不支持」 ——
fun eyeServe(port: Number, on: Boolean): String { return "{\"ok\":false,\"error\":\"安卓没有工站内网服务，只做 iPhone\"}" }
/**
 * Returns an empty JSON array rather than an object, so a caller looping over pending items does
 * nothing.
 */
fun eyeAssistTake(): String { return "[]" }
fun eyeAssistReply(json: String): Unit {}
fun eyeLanConfig(json: String): String { return "{\"ok\":false,\"error\":\"安卓没有工站内网服务，只做 iPhone\"}" }
fun eyeWebStart(root: String, port: Number): String { return "{\"ok\":false,\"error\":\"安卓没有本机网页服务，只做 iPhone / iPad\"}" }
fun eyeWebState(): String { return "{\"ok\":false,\"error\":\"安卓没有本机网页服务，只做 iPhone / iPad\"}" }
// 供 JS 调用的包装
fun eyeSupportedByJs(): Boolean { return eyeSupported() }
fun eyeStartByJs(port: Number): String { return eyeStart(port) }
fun eyeStopByJs(): Unit { eyeStop() }
fun eyeStatusByJs(): String { return eyeStatus() }
fun eyePreviewByJs(x: Number, y: Number, w: Number, h: Number): String { return eyePreview(x, y, w, h) }
fun eyePreviewHideByJs(): Unit { eyePreviewHide() }
fun eyeRecListByJs(): String { return eyeRecList() }
fun eyeRecDeleteByJs(session: String): String { return eyeRecDelete(session) }
fun eyeExtStatusByJs(): String { return eyeExtStatus() }
fun eyeExtShowByJs(what: String): String { return eyeExtShow(what) }
fun eyeExtHideByJs(): Unit { eyeExtHide() }
fun eyeExtSetResByJs(r: String): String { return eyeExtSetRes(r) }
fun eyeServeByJs(port: Number, on: Boolean): String { return eyeServe(port, on) }
fun eyeAssistTakeByJs(): String { return eyeAssistTake() }
fun eyeAssistReplyByJs(json: String): Unit { eyeAssistReply(json) }
fun eyeLanConfigByJs(json: String): String { return eyeLanConfig(json) }
fun eyeWebStartByJs(root: String, port: Number): String { return eyeWebStart(root, port) }
fun eyeWebStateByJs(): String { return eyeWebState() }
