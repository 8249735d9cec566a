/*
 * Runs a small HTTP listener on a plain ServerSocket. start() binds the port and starts a daemon
 * accept thread. acceptLoop passes each connection to a shared cached pool, where handle() parses
 * the head (readHead) and the body (readBody or readChunked), decodes the body and appends a JSON
 * record to a bounded queue. Callers drain that queue with take() and read counters and cached
 * probe results with status(). selfCheck() sends a loopback request on the same pool and stores
 * its outcome in volatile fields. start() and stop() are synchronized; the queue, counters and
 * volatile fields are shared with pool threads without locks.
 */
package uts.sdk.modules.aiceHttpd

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

/**
 *  内置微型 HTTP 监听服务（只用 java.net.ServerSocket）。
 *
 *  接收请求、解析请求行/请求头/请求体后入队，由调用方经 take() 取走。
 *
 *  协议：HTTP/1.x，请求行须为 `METHOD /path ...`，否则回 400。
 *  /__ping 回 "pong"，OPTIONS 回 204，其余请求入队后回 200 + JSON；端口 0 表示系统自动分配。
 *
 *  服务线程以 daemon 线程运行；stop() 只负责关闭 ServerSocket 让 accept 立刻抛异常收尾。
 */
object HttpdCore {

    /**
     * Once the queue holds this many records, handle drops the oldest ones, so undrained traffic
     * never keeps more than 500.
     */
    private const val MAX_QUEUE = 500
    /**
     * readHead stops after 16384 bytes without a blank line and returns null; handle then closes
     * the socket without replying.
     */
    private const val MAX_HEAD = 16 * 1024
    /**
     * Bodies are capped at 1 MiB; any larger Content-Length is cut to this size and the remaining
     * bytes are not read.
     */
    private const val MAX_BODY = 1024 * 1024

    @Volatile private var server: ServerSocket? = null
    /**
     * Holds the port read back from the bound socket, so start(0) reports the system-chosen port;
     * the value is kept after stop().
     */
    @Volatile private var port = 0
    @Volatile private var startedAt = 0L
    @Volatile private var lastError = ""
    /**
     * Counts only queued requests, so pings, OPTIONS and 400 replies are not included.
     */
    private val requests = AtomicLong(0)

    /** 自检缓存：探针线程写，任意线程读 —— status() 只读这些字段、不阻塞。 */
    @Volatile private var pingMs = -1L
    @Volatile private var lastPingOk = false
    @Volatile private var lastPingAt = 0L
    @Volatile private var lastRequestAt = 0L
    /**
     * The first record gets seq 1, and numbering carries on across restarts because the counter is
     * never reset.
     */
    private val seq = AtomicLong(0)
    private val queue = ConcurrentLinkedQueue<JSONObject>()
    /**
     * Shared by connection handlers and selfCheck probes; threads are created on demand.
     */
    private val pool = Executors.newCachedThreadPool()

    /** 启动监听。已在监听且 port 为 0 或与当前一致时直接返回；绑定失败把异常写进 lastError 并返回错误 JSON。 */
    @Synchronized
    fun start(p: Int): String {
        val s = server
        if (s != null && !s.isClosed) {
            // 已在监听：仅当调用方未指定（0=自动分配）或显式指定与当前一致时才复用；
            // 否则关掉旧口重开，不静默忽略一个显式的新端口。
            if (p == 0 || port == p) return ok()
        }
        closeServer()
        return try {
            val ss = ServerSocket()
            // The option is set before bind so a quick restart can rebind a port still in
            // TIME_WAIT.
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(p))
            // server is published only after bind succeeds; on failure it stays null because
            // closeServer already cleared it.
            server = ss
            port = ss.localPort
            startedAt = System.currentTimeMillis()
            lastError = ""
            // Probe results are reset so status() does not report a ping taken against an earlier
            // socket.
            lastPingOk = false
            lastPingAt = 0L
            // The loop gets this exact socket, so it ends when that socket closes even if a later
            // start() has replaced server.
            Thread({ acceptLoop(ss) }, "aice-httpd-accept").apply {
                isDaemon = true
                start()
            }
            ok()
        } catch (e: Throwable) {
            lastError = e.toString()
            JSONObject().put("ok", false).put("error", lastError).toString()
        }
    }

    /** 关停服务（关掉 ServerSocket，等待中的 accept 立刻抛异常结束）。 */
    @Synchronized
    fun stop() {
        closeServer()
    }

    private fun closeServer() {
        val s = server
        // server is cleared before close so status() shows not running at once; close errors are
        // swallowed so stop() does not throw.
        server = null
        try { s?.close() } catch (e: Throwable) { /* ignore */ }
    }

    private fun ok(): String = JSONObject().put("ok", true).put("port", port).toString()

    /**
     * 当前状态（纯取数、不阻塞、不拨号）—— 读缓存字段 + 本地枚举。
     * 「端口是否可连」由 selfCheck() 异步维护、经 pingMs/lastPingOk 反映，不在这里连接。
     */
    fun status(): String = JSONObject().apply {
        // server is copied once so the null check and isClosed both test the same object.
        val s = server
        put("running", s != null && !s.isClosed)
        put("port", port)
        put("ip", localIpv4())
        put("startedAt", startedAt)
        put("requests", requests.get())
        put("lastRequestAt", lastRequestAt)
        put("lastPingAt", lastPingAt)
        put("lastPingOk", lastPingOk)
        put("pingMs", pingMs)
        put("queued", queue.size)
        put("error", lastError)
    }.toString()

    /** 取走并清空已收到的记录（JSON 数组字符串）。 */
    fun take(): String {
        val arr = JSONArray()
        while (true) {
            // Polls until the queue is empty; records added during the drain may land in this
            // result or in the next call.
            val ev = queue.poll() ?: break
            arr.put(ev)
        }
        return arr.toString()
    }

    /**
     * 「监听中」自检：在工作线程连回环自身一次，调用线程只触发、随即返回。
     * 接受循环若还在，会回 "pong"，据此更新 pingMs / lastPingOk / lastPingAt。
     */
    fun selfCheck() {
        val p = port
        val s = server
        // With no open socket, a failed probe is recorded at once without any network call.
        if (s == null || s.isClosed || p <= 0) {
            lastPingOk = false
            lastPingAt = System.currentTimeMillis()
            return
        }
        pool.execute {
            val t0 = System.currentTimeMillis()
            var ok = false
            var sock: Socket? = null
            try {
                sock = Socket()
                // Timeouts of 1500 ms on connect and read bound how long one probe can take.
                sock.connect(InetSocketAddress("127.0.0.1", p), 1500)
                sock.soTimeout = 1500
                sock.getOutputStream().write(
                    "GET /__ping HTTP/1.0\r\nX-Aice-Ping: 1\r\n\r\n".toByteArray(Charsets.US_ASCII))
                sock.getOutputStream().flush()
                val b = ByteArray(64)
                val n = sock.getInputStream().read(b)
                // Success needs only more than 12 bytes starting with HTTP/1., so any status line
                // passes, not only the pong reply.
                if (n > 12 && String(b, 0, n, Charsets.US_ASCII).startsWith("HTTP/1.")) ok = true
            } catch (e: Throwable) {
                // 静默：连不上即 ok=false
            } finally {
                try { sock?.close() } catch (e: Throwable) {}
            }
            // Elapsed time is stored even on failure, so a connect timeout shows roughly 1500.
            pingMs = System.currentTimeMillis() - t0
            lastPingOk = ok
            lastPingAt = System.currentTimeMillis()
        }
    }

    /**
     * 取本机局域网 IPv4。只取非回环的私网地址，
     * 按 WiFi(wlan) > 以太网(eth) > 其它 > 蜂窝(rmnet/ccmni)/VPN(tun)/P2P(p2p) 择优。
     * 异常静默：枚举失败返回 ""，中途出错返回已选出的地址。
     */
    fun localIpv4(): String {
        var best = ""
        var bestScore = -1
        try {
            val nifs = NetworkInterface.getNetworkInterfaces() ?: return ""
            while (nifs.hasMoreElements()) {
                val ni = nifs.nextElement()
                try {
                    // Interfaces that throw when queried are skipped along with down, loopback and
                    // virtual ones.
                    if (!ni.isUp || ni.isLoopback) continue
                    if (ni.isVirtual) continue
                } catch (e: Throwable) { continue }
                val nm = (ni.name ?: "").lowercase()
                // 接口类型优先级：wlan(3) > eth 以太(2) > 其它常规(1) > 蜂窝/VPN/P2P(0)
                val itype = when {
                    nm.startsWith("wlan") -> 3
                    nm.startsWith("eth") -> 2
                    nm.startsWith("rmnet") || nm.startsWith("ccmni") || nm.startsWith("tun") || nm.startsWith("p2p") -> 0
                    else -> 1
                }
                for (addr in ni.inetAddresses) {
                    // Site-local means the 10/8, 172.16/12 and 192.168/16 ranges.
                    if (addr is Inet4Address && !addr.isLoopbackAddress && addr.isSiteLocalAddress) {
                        // Strict > means the first address found wins among equal scores; a lone
                        // tun0 address (score 0) still beats the starting -1.
                        if (itype > bestScore) {
                            bestScore = itype
                            best = addr.hostAddress ?: ""
                        }
                    }
                }
            }
        } catch (e: Throwable) { }
        return best
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            try {
                val c = ss.accept()
                // Each connection is handled on the pool, so a slow client does not block accept.
                pool.execute { handle(c) }
            } catch (e: Throwable) {
                // Closing the socket makes accept throw; isClosed tells that apart from other
                // errors, which are recorded while the loop keeps running.
                if (ss.isClosed) break   // stop() 关闭导致的正常终止
                lastError = e.toString()
            }
        }
    }

    /** 处理单条连接：解析请求行 → 读请求头/体 → 入队 → 回 200。非法请求回 400。 */
    private fun handle(c: Socket) {
        try {
            // If a client stalls for 10 s, the read throws, the catch below closes the socket and
            // no reply is sent.
            c.soTimeout = 10000
            val inp = c.getInputStream()
            val out = c.getOutputStream()

            // 读到头部结束（CRLF CRLF），强制上限防超大头部
            val headStr = readHead(inp) ?: run { c.close(); return }
            val lines = headStr.split("\r\n")
            // Splits on single spaces: "GET /a HTTP/1.1" gives three parts, while a bare "GET"
            // gives one and gets a 400.
            val reqParts = lines[0].split(" ")
            if (reqParts.size < 2) {           // 请求行不完整：拒绝
                respond(out, 400, "{\"code\":400}"); c.close(); return
            }
            val method = reqParts[0].uppercase()
            val target = reqParts[1]
            val headers = JSONObject()
            // Header names are lowercased for the lookups below, and a repeated header keeps its
            // last value; lines with no colon, or a leading colon, are skipped.
            for (i in 1 until lines.size) {
                val colon = lines[i].indexOf(':')
                if (colon > 0) {
                    headers.put(
                        lines[i].substring(0, colon).trim().lowercase(),
                        lines[i].substring(colon + 1).trim(),
                    )
                }
            }
            // For example, "/hook?a=1&b=2" gives path /hook and query "a=1&b=2"; the query is kept
            // as sent, not decoded.
            val qIdx = target.indexOf('?')
            val path = if (qIdx >= 0) target.substring(0, qIdx) else target
            val query = if (qIdx >= 0) target.substring(qIdx + 1) else ""

            // 探活：专用路径 /__ping —— 只验通、不入队列
            if (path == "/__ping") {
                respond(out, 200, "pong"); c.close(); return
            }
            // CORS 预检：直接回 204
            if (method == "OPTIONS") {
                respond(out, 204, ""); c.close(); return
            }

            // 请求体：Expect: 100-continue 须先回 100 放行
            if (headers.optString("expect").equals("100-continue", true)) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.US_ASCII))
                out.flush()
            }
            val body = readBody(inp, headers)
            val ctype = headers.optString("content-type")

            val ev = JSONObject().apply {
                put("seq", seq.incrementAndGet())
                put("t", System.currentTimeMillis())
                put("method", method)
                put("path", path)
                put("query", query)
                put("contentType", ctype)
                put("remote", c.inetAddress?.hostAddress ?: "")
                put("size", body.size)
                put("body", decode(body, ctype))
            }
            while (queue.size >= MAX_QUEUE) queue.poll()
            queue.add(ev)
            requests.incrementAndGet()
            lastRequestAt = System.currentTimeMillis()

            // The reply is written after enqueueing, so a client that sees 200 knows its record is
            // already queued.
            respond(out, 200, "{\"code\":200,\"success\":true,\"msg\":\"ok\"}")
            c.close()
        } catch (e: Throwable) {
            // Any failure, including a read timeout, closes the socket without a response.
            try { c.close() } catch (ignore: Throwable) {}
        }
    }

    /** 读 HTTP 头到 \r\n\r\n（不超过 MAX_HEAD），返回头部文本（不含结束标记）。 */
    private fun readHead(inp: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var match = 0
        while (buf.size() < MAX_HEAD) {
            val b = inp.read()
            if (b < 0) return null
            buf.write(b)
            // match counts consecutive bytes of CR LF CR LF (1, 2, 3, 4), and any other byte
            // resets it to 0.
            match = when {
                b == '\r'.code && (match == 0 || match == 2) -> match + 1
                b == '\n'.code && (match == 1 || match == 3) -> match + 1
                else -> 0
            }
            if (match == 4) {
                val raw = buf.toByteArray()
                // ISO-8859-1 maps each byte to one char, keeping header bytes intact; trimEnd
                // removes the trailing CRLF CRLF.
                return String(raw, Charsets.ISO_8859_1).trimEnd()
            }
        }
        return null
    }

    /** 按 content-length / chunked 读取请求体（同样设上限）。 */
    private fun readBody(inp: InputStream, headers: JSONObject): ByteArray {
        // A missing or unparsable length counts as 0, which means no body unless chunked.
        val clen = headers.optString("content-length").trim().toIntOrNull() ?: 0
        val te = headers.optString("transfer-encoding")
        // Chunked encoding takes precedence over Content-Length.
        if (te.contains("chunked", ignoreCase = true)) return readChunked(inp)
        if (clen <= 0) return ByteArray(0)
        val want = if (clen > MAX_BODY) MAX_BODY else clen
        val data = ByteArray(want)
        var read = 0
        while (read < want) {
            val n = inp.read(data, read, want - read)
            // EOF ends the read early: Content-Length 100 with only 60 bytes sent returns 60
            // bytes.
            if (n < 0) break
            read += n
        }
        return if (read == want) data else data.copyOf(read)
    }

    /** 读 chunked 编码体，上限 MAX_BODY。 */
    private fun readChunked(inp: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        while (out.size() < MAX_BODY) {
            val line = readLine(inp) ?: break
            // The size is hex before any extension, so "1a;x=y" gives 26; a line that is not hex
            // ends the body.
            val size = line.substringBefore(';').trim().toIntOrNull(16) ?: break
            if (size < 0) break
            // Only one line is read after the zero chunk, so a single trailer line or the final
            // CRLF is consumed.
            if (size == 0) { readLine(inp); break }   // 末块 0：再读一行后结束
            // The last chunk is clipped to the space left: with 1048000 bytes stored, a 1000-byte
            // chunk reads 576 and the loop ends.
            val want = minOf(size, MAX_BODY - out.size())
            val buf = ByteArray(want)
            var read = 0
            while (read < want) {
                val n = inp.read(buf, read, want - read)
                if (n < 0) break
                read += n
            }
            out.write(buf, 0, read)
            readLine(inp)                             // chunk 后的 \r\n
        }
        return out.toByteArray()
    }

    /** 读一行（到 \n，剥 \r），最大 1KB。EOF 且无内容时返回 null。 */
    private fun readLine(inp: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (b.size() < 1024) {
            val c = inp.read()
            // At EOF a partial line is still returned; null only means nothing was read.
            if (c < 0) return if (b.size() > 0) String(b.toByteArray(), Charsets.ISO_8859_1) else null
            if (c == '\n'.code) break
            // CR bytes are dropped anywhere in the line, not only before LF.
            if (c != '\r'.code) b.write(c)
        }
        return String(b.toByteArray(), Charsets.ISO_8859_1)
    }

    /**
     * 请求体解码为文本：
     *   1. Content-Type 的 charset 优先；
     *   2. 否则 UTF-8 严格解码；
     *   3. 失败则按 GBK 解码，GBK 不可用时按 ISO-8859-1。
     */
    private fun decode(data: ByteArray, ctype: String): String {
        if (data.isEmpty()) return ""
        // Takes the charset from the content type, so "text/plain; charset=GBK" gives GBK; an
        // unknown name throws and falls through.
        val m = Regex("charset=([\\w\\-]+)", RegexOption.IGNORE_CASE).find(ctype)
        if (m != null) {
            try {
                return String(data, charset(m.groupValues[1]))
            } catch (e: Throwable) {
                // fallthrough
            }
        }
        return try {
            // The strict decoder throws on invalid UTF-8 instead of substituting characters, which
            // is what triggers the GBK fallback.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString()
        } catch (e: Throwable) {
            try { String(data, charset("GBK")) } catch (e1: Throwable) { String(data, Charsets.ISO_8859_1) }
        }
    }

    private fun respond(out: OutputStream, code: Int, body: String) {
        // Only 200, 204 and 400 are passed in here; any other code would be labelled OK.
        val reason = when (code) {
            200 -> "OK"
            204 -> "No Content"
            400 -> "Bad Request"
            else -> "OK"
        }
        val data = body.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code $reason\r\n" +
            "Content-Type: ${if (body.startsWith("{")) "application/json" else "text/plain"}; charset=utf-8\r\n" +
            "Content-Length: ${data.size}\r\n" +
            // 跨域放行
            "Access-Control-Allow-Origin: *\r\n" +
            "Access-Control-Allow-Methods: GET, POST, PUT, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: *\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.US_ASCII))
        // For 204 only the head is written, with Content-Length 0.
        if (data.isNotEmpty()) out.write(data)
        out.flush()
    }
}
