/*
 * Exposes TV-screen calls to JavaScript, where each ByJs function passes its arguments unchanged
 * to its plain counterpart, and the status call always returns a fixed JSON string reporting no
 * connection, an empty size and zero scenes.
 */
package uts.sdk.modules.aiceTvscreen

fun tvStatus(): String {
    // 返回未连接状态
    return "{\"connected\":false,\"size\":\"\",\"scenes\":0}"
}
fun tvLoad(path: String) {}
fun tvLoadEx(path: String, root: String) {}
fun tvPost(json: String) {}
fun tvSetText(text: String) {}
fun tvStop() {}
fun tvPhoto(path: String) {}
fun tvZoom(z: Number) {}

// 供 JS 调用的入口
fun tvStatusByJs(): String = tvStatus()
fun tvLoadByJs(path: String) = tvLoad(path)
fun tvLoadExByJs(path: String, root: String) = tvLoadEx(path, root)
fun tvPostByJs(json: String) = tvPost(json)
fun tvSetTextByJs(text: String) = tvSetText(text)
fun tvStopByJs() = tvStop()
fun tvPhotoByJs(path: String) = tvPhoto(path)
fun tvZoomByJs(z: Number) = tvZoom(z)
