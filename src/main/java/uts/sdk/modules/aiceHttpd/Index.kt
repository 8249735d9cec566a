/*
 * Exposes two listeners as synchronous top-level functions: the httpd group forwards to HttpdCore
 * and the api group forwards to ApiCore, turning Number arguments into Int with toInt(). Each ByJs
 * variant only calls its unsuffixed twin, so behaviour changes belong in the unsuffixed function
 * or the core behind it.
 */
package uts.sdk.modules.aiceHttpd

/**
 *  HTTP 监听插件接口（全部同步，返回值）。
 *  *ByJs 后缀的函数直接转调同名无后缀函数。
 */

/** 支持探针：内置 HTTP 监听恒可用 → 恒 true。 */
fun httpdSupported(): Boolean { return true; }
/**
 * Always true whatever the runtime state; use httpdStatus to learn whether anything is listening.
 */
fun httpdSupportedByJs(): Boolean { return httpdSupported(); }

/** 启动监听。port=0 系统自动分配；已在同端口监听时直接返回 ok。 */
fun httpdStart(port: Number): String { return HttpdCore.start(port.toInt()); }
/**
 * toInt() in httpdStart truncates fractions, so 8080.7 binds 8080; a port out of range makes bind
 * fail and comes back as error JSON, not an exception.
 */
fun httpdStartByJs(port: Number): String { return httpdStart(port); }

/** 停止监听。 */
fun httpdStop() { HttpdCore.stop(); }
fun httpdStopByJs() { httpdStop(); }

/** 当前状态（运行中/端口/本机IP/请求数/错误信息）。 */
fun httpdStatus(): String { return HttpdCore.status(); }
/**
 * Ping fields are cached; call httpdSelfCheck, then read status again later to see the probe
 * result.
 */
fun httpdStatusByJs(): String { return httpdStatus(); }

/** 取走并清空已收到的记录（JSON 数组字符串）。 */
fun httpdTake(): String { return HttpdCore.take(); }
/**
 * Each call empties the queue, so two consumers see disjoint sets of records.
 */
fun httpdTakeByJs(): String { return httpdTake(); }

/** 「监听中」自检：异步回环自连一次，验证接受循环在工作。不阻塞调用线程。 */
fun httpdSelfCheck() { HttpdCore.selfCheck(); }
fun httpdSelfCheckByJs() { httpdSelfCheck(); }

/** 本机局域网 IPv4。 */
fun httpdLocalIp(): String { return HttpdCore.localIpv4(); }
fun httpdLocalIpByJs(): String { return httpdLocalIp(); }

// —— 外部独立接口服务（ApiCore）：请求登记为待办，由 take 拿取、respond 回传 ——

/** 启动接口服务。optsJson 可含 timeoutMs / maxBody / maxPending。 */
fun apiStart(port: Number, optsJson: String): String { return ApiCore.start(port.toInt(), optsJson); }
/**
 * Same toInt() truncation for port; optsJson is passed through unchanged.
 */
fun apiStartByJs(port: Number, optsJson: String): String { return apiStart(port, optsJson); }

/** 停止接口服务（顶住的请求以 503 结束）。 */
fun apiStop() { ApiCore.stop(); }
fun apiStopByJs() { apiStop(); }

/** 接口服务状态（运行中/端口/本机IP/待办数/请求数/超时数/错误信息）。 */
fun apiStatus(): String { return ApiCore.status(); }
fun apiStatusByJs(): String { return apiStatus(); }

/** 取走仍在等待回传的请求（JSON 数组字符串）。 */
fun apiTake(): String { return ApiCore.take(); }
fun apiTakeByJs(): String { return apiTake(); }

/** 回传状态码/头/体给 id 对应的请求；已回传或已超时返回 false。 */
fun apiRespond(id: String, status: Number, headersJson: String, body: String): Boolean { return ApiCore.respond(id, status.toInt(), headersJson, body); }
/**
 * status is truncated with toInt(); id, headersJson and body pass through unchanged to
 * ApiCore.respond.
 */
fun apiRespondByJs(id: String, status: Number, headersJson: String, body: String): Boolean { return apiRespond(id, status, headersJson, body); }
