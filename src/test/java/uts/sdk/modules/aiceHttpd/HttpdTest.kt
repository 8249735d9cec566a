/*
 * Drives the two loopback HTTP services. The listener (httpd*) answers each request itself and
 * queues it for httpdTake. The API service (api*) holds each request until apiRespond answers it
 * by id, or sends 504 once timeoutMs has passed. Tests speak raw HTTP through exchange and read
 * counters from the status JSON. After each test both services are stopped, so ports and counters
 * do not carry into the next test.
 */
package uts.sdk.modules.aiceHttpd

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sends one raw request over loopback and reads the whole reply (the servers close after one). */
fun exchange(port: Int, request: String): String = Socket("127.0.0.1", port).use { s ->
    s.getOutputStream().write(request.toByteArray(Charsets.UTF_8))
    // Blocks until the server closes the socket, which is why the function returns only after the
    // reply is complete.
    String(s.getInputStream().readBytes(), Charsets.UTF_8)
}

/**
 * Binding port 0 and closing the socket yields a port number that was free a moment ago, for
 * apiStart to bind.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

@RunWith(RobolectricTestRunner::class)
class HttpdTest {
    @After fun stopAll() { httpdStopByJs(); apiStopByJs() }

    /**
     * Port 0 asks for any free port; the port actually bound is read from the JSON answer.
     */
    private fun startHttpd(): Int = JSONObject(httpdStartByJs(0)).getInt("port")

    @Test fun listenerQueuesARealRequest() {
        val port = startHttpd()
        // Content-Length 7 matches the byte length of {"v":1}.
        val reply = exchange(port, "POST /hook?a=1 HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: 7\r\n\r\n{\"v\":1}")
        assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("\"success\":true"))
        val ev = JSONArray(httpdTakeByJs()).getJSONObject(0)
        // The queued event keeps path and query apart, and the query has no leading "?".
        assertEquals("POST /hook a=1 {\"v\":1}", "${ev["method"]} ${ev["path"]} ${ev["query"]} ${ev["body"]}")
        assertEquals(1, JSONObject(httpdStatusByJs()).getInt("requests"))
        httpdStopByJs()
        // Status still answers after the stop, with running false.
        assertFalse(JSONObject(httpdStatusByJs()).getBoolean("running"))
    }

    @Test fun pingAnswersPongWithoutQueueing() {
        // /__ping is answered with the body "pong" and is not queued, so the take that follows is
        // an empty array.
        val reply = exchange(startHttpd(), "GET /__ping HTTP/1.1\r\n\r\n")
        assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("pong"))
        assertEquals("[]", httpdTakeByJs())
    }

    @Test fun badRequestLineGets400() {
        // A request line without a method, path and version gets a 400 reply.
        assertTrue(exchange(startHttpd(), "GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400"))
    }

    /** Sends a request in the background, waits until the service lists it, and returns both. */
    private fun pendingRequest(port: Int) = Executors.newSingleThreadExecutor().submit(Callable {
        // exchange blocks until apiRespond or the timeout, so it runs on an executor thread and
        // the Future stands for the reply. Content-Length 2 matches the body "hi".
        exchange(port, "POST /order HTTP/1.1\r\nContent-Length: 2\r\n\r\nhi")
    }).let { reply ->
        var taken = JSONArray()
        // Polls every 20 ms. It stops early if the reply is already done, for example after a
        // timeout; the list is then empty and getJSONObject(0) throws.
        while (taken.length() == 0 && !reply.isDone) { Thread.sleep(20); taken = JSONArray(apiTakeByJs()) }
        Pair(taken.getJSONObject(0), reply)
    }

    @Test fun apiRequestIsAnsweredByRespond() {
        val port = freePort()
        assertTrue(JSONObject(apiStartByJs(port, "{}")).getBoolean("ok"))
        val (item, reply) = pendingRequest(port)
        // The listed item carries the path without the query, plus the body.
        assertEquals("/order hi", "${item["path"]} ${item["body"]}")
        assertTrue(apiRespondByJs(item.getString("id"), 201, "{\"X-Order\":\"7\"}", "accepted"))
        val text = reply.get()
        // The headers JSON {"X-Order":"7"} comes out as the header line "X-Order: 7", followed by
        // the body.
        assertTrue(text, text.startsWith("HTTP/1.1 201") && text.contains("X-Order: 7\r\n") && text.endsWith("accepted"))
    }

    @Test fun secondRespondForTheSameIdIsRefused() {
        val port = freePort()
        apiStart(port, "{}")
        val (item, reply) = pendingRequest(port)
        assertTrue(apiRespond(item.getString("id"), 200, "", "one"))
        // The id is spent by the first respond, so the second returns false and the client still
        // gets body "one".
        assertFalse(apiRespond(item.getString("id"), 200, "", "two"))
        assertTrue(reply.get().endsWith("one"))
    }

    @Test fun unansweredRequestGets504AfterTheTimeout() {
        val port = freePort()
        apiStart(port, "{\"timeoutMs\":1000}")
        val t0 = System.currentTimeMillis()
        val (_, reply) = pendingRequest(port)
        assertTrue(reply.get().startsWith("HTTP/1.1 504"))
        // The reply must take at least the 1000 ms timeout, with up to 5 s allowed in total.
        assertTrue(System.currentTimeMillis() - t0 in 1000..5000)
        assertEquals(1, JSONObject(apiStatus()).getInt("timeouts"))
    }

    @Test fun apiStartOnTheListenerPortIsRefused() {
        // The listener already holds this port, so apiStart answers ok false and the API service
        // stays stopped.
        val r = JSONObject(apiStart(startHttpd(), "{}"))
        assertFalse(r.getBoolean("ok"))
        assertFalse(JSONObject(apiStatus()).getBoolean("running"))
    }
}
