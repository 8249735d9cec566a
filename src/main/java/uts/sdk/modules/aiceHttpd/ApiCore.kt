/*
 * Runs a small HTTP/1.1 server that holds each request open until another caller supplies its
 * reply. The acceptor thread hands sockets to a bounded worker pool. A worker parses the head and
 * body, registers a Pending in both the pending map and the queue, then blocks on its latch.
 * take() drains the queue as JSON items, and respond() claims a Pending by id, fills in status,
 * headers and body, and releases the latch so the worker writes the reply. A restart or stop()
 * answers every waiting request with a failure body, and every connection is closed after one
 * response.
 */
package uts.sdk.modules.aiceHttpd

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * “外部独立接口”服务：开放端口，每个进入的请求登记为待办，由 take() 拿取，再由 respond() 回传状态码/头/体；
 * 超时未回传则回 504。
 *
 * 线程模型：一个 acceptor + 按需伸缩的 worker 池（SynchronousQueue：无空闲 worker 即拒绝 → 直接 503，
 * 不为客户端排队）。失败统一体 {"returnCode":"FAIL","returnMsg":...}。
 */
object ApiCore {
    /**
     * Cap on head bytes read by readHead, terminator included; a head with no blank line within
     * this limit gets 400.
     */
    private const val MAX_HEAD = 16 * 1024
    /**
     * Read timeout in milliseconds set on each accepted socket by handle.
     */
    private const val READ_TIMEOUT = 10_000

    /**
     * Replaced by ensurePool when the wanted size changes; acceptLoop reads it again for each
     * connection, so a resized pool takes effect at once.
     */
    private val pool = AtomicReference<ThreadPoolExecutor?>(null)
    /**
     * Size the current pool was built with; ensurePool compares it with maxPending + 4 to decide
     * whether to rebuild.
     */
    private var poolSize = 0
    /**
     * Port actually bound, taken from localPort; ok() and status() report it.
     */
    private val port = AtomicInteger(0)
    private val server = AtomicReference<ServerSocket?>(null)
    /**
     * Last bind or accept error, cleared after a successful bind.
     */
    private val lastError = AtomicReference("")
    /**
     * Set by applyOpts and read by worker threads, hence volatile.
     */
    @Volatile private var timeoutMs = 15_000L
    @Volatile private var maxBody = 64 * 1024
    /**
     * Limit on requests registered or waiting at once, enforced through pendingCount; it also sets
     * the pool size.
     */
    @Volatile private var maxPending = 16
    private val requests = AtomicLong(0)
    private val timeouts = AtomicLong(0)
    /**
     * Source of request ids, so ids are "1", "2", … and keep rising across restarts within the
     * process.
     */
    private val seq = AtomicLong(0)
    /**
     * Slots held by workers between the reservation in handle and its finally block.
     */
    private val pendingCount = AtomicInteger(0)

    /**
     * One held request: item is what take() returns, and status 0 means no reply has been stored.
     * Fields are written before countDown, so the worker reads them safely once await returns.
     */
    private data class Pending(
        val id: String,
        val item: JSONObject,
        val latch: CountDownLatch = CountDownLatch(1),
        @Volatile var status: Int = 0,
        @Volatile var headers: JSONObject? = null,
        @Volatile var body: String = ""
    )

    /**
     * Whoever removes an entry first (respond, closeServer or the timeout path) owns that reply,
     * so each Pending is completed at most once.
     */
    private val pending = ConcurrentHashMap<String, Pending>()
    // 待办顺序队列：take() 取出时跳过已不在 pending 中的项
    private val queue = ConcurrentLinkedQueue<Pending>()

    /**
     * Thrown by readChunked on broken chunk framing; handle turns it into 400.
     */
    private class BadBody : Exception()

    // ── 生命周期 ──
    @Synchronized
    fun start(port: Int, optsJson: String): String {
        // Port 0 is rejected, so the server never binds an ephemeral port.
        if (port !in 1..65535) return fail("端口不合法：$port")
        // 端口已被物联网接收服务占用则拒启
        try {
            // Any failure reading the other service's status is ignored and start continues.
            val st = JSONObject(HttpdCore.status())
            if (st.optBoolean("running") && st.optInt("port") == port)
                return fail("端口 $port 已被物联网接收服务占用")
        } catch (_: Throwable) {}
        // Options are applied before ensurePool so the pool size follows the new maxPending.
        applyOpts(optsJson)
        // 已在同一端口运行则复用；否则重启并真实 bind（被占用会抛 → ok:false）
        val cur = server.get()
        // The listener is kept, but new options still apply and the pool may be rebuilt.
        if (cur != null && !cur.isClosed && this.port.get() == port) {
            ensurePool(); return ok()
        }
        // Any other case fails all waiting requests with 503 before binding anew.
        closeServer(503, "接口服务已重启")
        ensurePool()
        return try {
            val ss = ServerSocket()
            // Must be set before bind so a recently closed port can be bound again.
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(port))
            server.set(ss)
            this.port.set(ss.localPort)
            lastError.set("")
            // One daemon acceptor per listener; it ends once that socket is closed.
            Thread({ acceptLoop(ss) }, "aice-api-accept").apply { isDaemon = true }.start()
            ok()
        } catch (e: Throwable) {
            val m = "端口 $port 已被占用或无法监听：$e"
            lastError.set(m)
            fail(m)
        }
    }

    @Synchronized
    fun stop() {
        closeServer(503, "接口服务已停止")
    }

    /**
     * Each field is read separately, so the snapshot is not atomic as a whole.
     */
    fun status(): String {
        val cur = server.get()
        return JSONObject()
            .put("running", cur != null && !cur.isClosed)
            .put("port", port.get())
            .put("ip", HttpdCore.localIpv4())
            .put("pending", pending.size)
            .put("requests", requests.get())
            .put("timeouts", timeouts.get())
            .put("error", lastError.get())
            .toString()
    }

    // ── 拿取：取出队列里仍在等待的请求 ──
    fun take(): String {
        // Drains the whole queue, so each item is returned at most once even while it is still
        // waiting for respond(). Entries already answered or timed out are skipped.
        val arr = JSONArray()
        while (true) {
            val p = queue.poll() ?: break
            if (pending.containsKey(p.id)) arr.put(p.item)
        }
        return arr.toString()
    }

    // ── 回传：面板填好的状态码/头/体交回顶住连接的请求 ──
    fun respond(id: String, status: Int, headersJson: String, body: String): Boolean {
        // Claiming by removal returns false for an unknown id or one already timed out or failed
        // by closeServer.
        val p = pending.remove(id) ?: return false
        // Empty or invalid headers become null, which makes writeResponse add its default headers.
        val hObj = try { if (headersJson.isNotEmpty()) JSONObject(headersJson) else null } catch (_: Throwable) { null }
        // Out-of-range codes such as 0 or 1000 become 500; 0 would otherwise read as unanswered.
        p.status = if (status !in 100..999) 500 else status
        p.headers = hObj
        p.body = body
        // Released last, after all reply fields are stored.
        p.latch.countDown()
        return true
    }

    // ── 内部 ──
    private fun ok(): String = JSONObject().put("ok", true).put("port", port.get()).toString()
    private fun fail(msg: String): String = JSONObject().put("ok", false).put("error", msg).toString()
    private fun failBody(msg: String): String = JSONObject().put("returnCode", "FAIL").put("returnMsg", msg).toString()

    /**
     * Out-of-range values fall back to defaults and are not clamped: timeoutMs 500 becomes 15000.
     * Missing keys give defaults. Malformed JSON throws before any assignment, so the previous
     * values stay.
     */
    private fun applyOpts(json: String) {
        try {
            val o = if (json.isEmpty()) JSONObject() else JSONObject(json)
            val t = o.optLong("timeoutMs", 15_000)
            val b = o.optInt("maxBody", 64 * 1024)
            val m = o.optInt("maxPending", 16)
            timeoutMs = if (t in 1000..120_000) t else 15_000
            maxBody = if (b in 1024..8 * 1024 * 1024) b else 64 * 1024
            maxPending = if (m in 1..256) m else 16
        } catch (_: Throwable) {}
    }

    /**
     * With core size 0 and a SynchronousQueue, execute succeeds only while a thread is idle or the
     * maximum is not reached; otherwise it throws RejectedExecutionException. For example,
     * maxPending 16 gives 20 threads, so connections still being read or refused have room. Idle
     * threads end after 30 s. Shutting down the old pool lets its running workers finish.
     */
    private fun ensurePool() {
        val size = maxPending + 4
        val cur = pool.get()
        if (cur == null || cur.isShutdown || poolSize != size) {
            val np = ThreadPoolExecutor(0, size, 30, TimeUnit.SECONDS, SynchronousQueue())
            pool.set(np)
            poolSize = size
            if (cur != null) try { cur.shutdown() } catch (_: Throwable) {}
        }
    }

    /**
     * Clearing server first lets workers comparing it with their ownerServer see the change. The
     * key snapshot lets entries be removed during iteration.
     */
    private fun closeServer(code: Int, msg: String) {
        val s = server.getAndSet(null)
        if (s != null) try { s.close() } catch (_: Throwable) {}
        // 唤醒所有顶住的请求，以 code/msg 失败体回应
        for (id in ArrayList(pending.keys)) {
            pending.remove(id)?.let { p ->
                p.status = code; p.headers = null; p.body = failBody(msg); p.latch.countDown()
            }
        }
        // Keeps take() from returning items of requests already failed.
        queue.clear()
    }

    /**
     * After close, accept throws and the loop exits; the error is only recorded while the socket
     * is still open.
     */
    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val sock = try {
                ss.accept()
            } catch (e: Throwable) {
                if (!ss.isClosed) lastError.set(e.toString())
                continue
            }
            val p = pool.get()
            try {
                if (p == null) throw RejectedExecutionException()
                p.execute { handle(sock, ss) }
            } catch (_: RejectedExecutionException) {
                try {
                    sock.soTimeout = 2000
                    // Written on the acceptor thread itself, so a full pool gets an immediate 503
                    // instead of queueing.
                    writeResponse(sock.getOutputStream(), 503, null,
                        failBody("本机接口繁忙，请稍后再试"))
                } catch (_: Throwable) {}
                try { sock.close() } catch (_: Throwable) {}
            }
        }
    }

    // ownerServer is the ServerSocket that accepted this connection. A different value in server
    // later means a restart happened.
    private fun handle(sock: Socket, ownerServer: ServerSocket) {
        try {
            sock.soTimeout = READ_TIMEOUT
            val ins = sock.getInputStream()
            val out = sock.getOutputStream()

            // Null on end of stream or when the head exceeds MAX_HEAD.
            val head = readHead(ins)
            if (head == null) {
                writeResponse(out, 400, null, failBody("请求头不完整或超过 16 KB")); sock.close(); return
            }
            // The head was decoded as ISO-8859-1, so each byte maps to one char.
            val lines = head.split("\r\n")
            // Split on single spaces; the HTTP version is ignored.
            val parts = lines[0].split(" ")
            if (parts.size < 2) {
                writeResponse(out, 400, null, failBody("请求行不合法")); sock.close(); return
            }
            val method = parts[0].uppercase()
            val target = parts[1]
            val headers = JSONObject()
            // Names are lowercased and repeats joined: "X-A: 1" then "X-A: 2" gives "1, 2". Lines
            // with no colon, or a colon first, are skipped.
            for (i in 1 until lines.size) {
                val colon = lines[i].indexOf(':')
                if (colon <= 0) continue
                val k = lines[i].substring(0, colon).trim().lowercase()
                val v = lines[i].substring(colon + 1).trim()
                headers.put(k, if (headers.has(k)) headers.optString(k) + ", " + v else v)
            }
            // Split at the first '?'; neither part is percent-decoded.
            val q = target.indexOf('?')
            val path = if (q >= 0) target.substring(0, q) else target
            val query = if (q >= 0) target.substring(q + 1) else ""

            // 探活
            if (path == "/__ping") {
                writeResponse(out, 200, JSONObject().put("Content-Type", "text/plain; charset=utf-8"), "pong")
                sock.close(); return
            }

            // ── 正文 ──
            val te = headers.optString("transfer-encoding")
            // When chunked is set, Content-Length is ignored.
            val chunked = te.contains("chunked", true)
            // No Content-Length means an empty body.
            var cl = 0
            if (!chunked) {
                val clRaw = headers.optString("content-length").trim()
                if (clRaw.isNotEmpty()) {
                    val v = clRaw.toLongOrNull()
                    if (v == null || v < 0) {
                        writeResponse(out, 400, null, failBody("Content-Length 不合法"))
                        sock.close(); return
                    }
                    if (v > maxBody) {
                        writeResponse(out, 413, null, failBody("请求体" + tooLarge()))
                        sock.close(); return
                    }
                    // v is at most maxBody (≤ 8 MiB), so the conversion cannot overflow.
                    cl = v.toInt()
                }
            }
            // Early check so a full server does not read the body; the binding limit is the atomic
            // reservation below.
            if (pendingCount.get() >= maxPending) {
                writeResponse(out, 503, null, failBody("本机接口繁忙，请稍后再试"))
                sock.close(); return
            }
            // 客户端带 Expect: 100-continue 时先回 100 Continue，再读正文
            if (headers.optString("expect").equals("100-continue", ignoreCase = true)) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.US_ASCII))
                out.flush()
            }
            val body: ByteArray
            if (chunked) {
                body = try {
                    // Null means the total would exceed maxBody.
                    readChunked(ins) ?: run {
                        writeResponse(out, 413, null, failBody("请求体" + tooLarge()))
                        sock.close(); return
                    }
                } catch (b: BadBody) {
                    writeResponse(out, 400, null, failBody("chunked 请求体不合法或不完整"))
                    sock.close(); return
                }
            } else {
                // Null means the stream ended before cl bytes arrived.
                body = readFixed(ins, cl) ?: run {
                    writeResponse(out, 400, null, failBody("请求体不完整"))
                    sock.close(); return
                }
            }

            // Atomic reservation: with maxPending 16 and 16 slots held, the increment gives 17, is
            // undone and returns 503. The finally block below releases the slot on every later
            // path.
            if (pendingCount.incrementAndGet() > maxPending) {
                pendingCount.decrementAndGet()
                writeResponse(out, 503, null, failBody("本机接口繁忙，请稍后再试"))
                sock.close(); return
            }
            try {
                // 服务已停止或已换新的 ServerSocket：直接 503，避免登记一条无人响应的待办
                if (ownerServer.isClosed || server.get() !== ownerServer) {
                    writeResponse(out, 503, null, failBody("接口服务已停止"))
                    sock.close(); return
                }
                val id = seq.incrementAndGet().toString()
                val item = JSONObject()
                    .put("id", id)
                    .put("t", System.currentTimeMillis())
                    .put("method", method)
                    .put("path", path)
                    .put("query", query)
                    .put("headers", headers)
                    .put("remote", (sock.inetAddress?.hostAddress ?: "").removePrefix("::ffff:"))
                    .put("size", body.size)
                    .put("body", String(body, Charsets.UTF_8))

                val p = Pending(id, item)
                // Added to the map before the queue, so take() treats it as still waiting.
                pending[id] = p
                queue.add(p)
                // 登记后再查一次：若 stop() 已在此期间关掉服务，自行移除并 503
                if (server.get() !== ownerServer && pending.remove(id) != null) {
                    writeResponse(out, 503, null, failBody("接口服务已停止"))
                    sock.close(); return
                }
                // Counts only requests that were registered.
                requests.incrementAndGet()

                var answered = p.latch.await(timeoutMs, TimeUnit.MILLISECONDS)
                if (!answered) {
                    // 超时：仍在待办则移除并回 504；否则已被 respond()/closeServer 取走，再等 2s 取结果
                    if (pending.remove(id) != null) {
                        timeouts.incrementAndGet()
                        writeResponse(out, 504, null, failBody("本机接口处理超时"))
                        sock.close(); return
                    }
                    answered = p.latch.await(2000, TimeUnit.MILLISECONDS)
                }
                // Still unreleased after the grace wait, or no status stored, gives 500.
                if (!answered || p.status == 0) {
                    writeResponse(out, 500, null, failBody("本机接口出错"))
                } else {
                    writeResponse(out, p.status, p.headers, p.body)
                }
                sock.close()
            } finally {
                pendingCount.decrementAndGet()
            }
        } catch (_: Throwable) {
            try { sock.close() } catch (_: Throwable) {}
        }
    }

    /**
     * maxBody 65536 gives "64"; 1500 gives round(1.46) = 1.
     */
    private fun tooLarge(): String = "超过 " + Math.round(maxBody / 1024.0) + " KB"

    /**
     * matched counts progress through CR LF CR LF (0→1 CR, 1→2 LF, 2→3 CR, 3→4 LF); any other byte
     * resets it to 0. The result has trailing whitespace trimmed.
     */
    private fun readHead(ins: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var matched = 0
        while (buf.size() < MAX_HEAD) {
            val b = ins.read()
            if (b < 0) return null
            buf.write(b)
            matched = if ((b == 13 && (matched == 0 || matched == 2)) || (b == 10 && (matched == 1 || matched == 3))) matched + 1 else 0
            if (matched == 4) return String(buf.toByteArray(), Charsets.ISO_8859_1).trimEnd()
        }
        return null
    }

    /**
     * Loops because read may return fewer bytes than asked; n ≤ 0 yields an empty array.
     */
    private fun readFixed(ins: InputStream, n: Int): ByteArray? {
        if (n <= 0) return ByteArray(0)
        val b = ByteArray(n)
        var got = 0
        while (got < n) {
            val r = ins.read(b, got, n - got)
            if (r < 0) return null
            got += r
        }
        return b
    }

    /**
     * Each size line is hex with optional ";" extensions; hex too large for Int parses to null and
     * becomes BadBody. A size of 0 reads and discards trailer lines up to an empty line or end of
     * stream. The maxBody check runs before allocation: with 60000 bytes collected and maxBody
     * 65536, a chunk of 8000 returns null.
     */
    private fun readChunked(ins: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        while (true) {
            val line = readLine(ins) ?: throw BadBody()
            val semi = line.indexOf(';')
            val hex = (if (semi >= 0) line.substring(0, semi) else line).trim()
            val size = hex.toIntOrNull(16) ?: throw BadBody()
            // toIntOrNull accepts a leading minus, so "-1" parses and must be refused here.
            if (size < 0) throw BadBody()
            if (size == 0) { do { val t = readLine(ins) } while (t != null && t.isNotEmpty()); return out.toByteArray() }
            if (out.size().toLong() + size > maxBody) return null
            val part = ByteArray(size)
            var got = 0
            while (got < size) {
                val r = ins.read(part, got, size - got); if (r < 0) break; got += r
            }
            if (got < size) throw BadBody()
            out.write(part, 0, got)
            // Consumes the line after the chunk data without checking that it is empty.
            readLine(ins)  // CRLF
        }
    }

    /**
     * Reads up to LF and drops every CR. At 1024 bytes it returns what it has and leaves the rest
     * unread. Null only when the stream ends before any byte.
     */
    private fun readLine(ins: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var c: Int
        while (buf.size() < 1024) {
            c = ins.read()
            if (c < 0) return if (buf.size() > 0) String(buf.toByteArray(), Charsets.ISO_8859_1) else null
            if (c == 10) break
            if (c != 13) buf.write(c)
        }
        return String(buf.toByteArray(), Charsets.ISO_8859_1)
    }

    /**
     * Codes not listed, such as 201, get the reason "Unknown"; the numeric code is still sent.
     */
    private fun reasonOf(code: Int): String = when (code) {
        200 -> "OK"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"
        405 -> "Method Not Allowed"; 413 -> "Payload Too Large"; 415 -> "Unsupported Media Type"
        429 -> "Too Many Requests"; 500 -> "Internal Server Error"; 501 -> "Not Implemented"
        503 -> "Service Unavailable"; 504 -> "Gateway Timeout"
        else -> "Unknown"
    }

    /**
     * Content-Length comes from the UTF-8 byte count: a body of "é" gives 2. A null headers
     * object, as used for every internal failure reply, adds no-store and nosniff headers. JSON
     * Content-Type is added unless the caller supplied one.
     */
    private fun writeResponse(out: OutputStream, code: Int, headers: JSONObject?, body: String) {
        val payload = body.toByteArray(Charsets.UTF_8)
        var hasCT = false
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reasonOf(code)).append("\r\n")
        if (headers != null) {
            val keys = headers.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = headers.optString(k)
                // 防头注入：键须为简单 token（拒绝冒号/CRLF），值拒绝 CR/LF → 不合规则跳过
                if (k.isEmpty() || k.contains('\r') || k.contains('\n') || k.contains(':')) continue
                if (v.contains('\r') || v.contains('\n')) continue
                val lk = k.lowercase()
                // 长度/连接/分块由本层决定，调用方给的忽略
                if (lk == "content-length" || lk == "connection" || lk == "transfer-encoding") continue
                if (lk == "content-type") hasCT = true
                // The caller's key is sent with its original case.
                sb.append(k).append(": ").append(v).append("\r\n")
            }
        } else {
            sb.append("Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n")
        }
        if (!hasCT) sb.append("Content-Type: application/json; charset=utf-8\r\n")
        sb.append("Content-Length: ").append(payload.size).append("\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.UTF_8))
        if (payload.isNotEmpty()) out.write(payload)
        out.flush()
    }

}
