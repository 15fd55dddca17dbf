/*
 * Runs an HTTP server on loopback with a free port. It records each request's path, the first
 * value of each header and its JSON body in a queue, and answers with the current code. hmac and
 * sbn build the expected signatures and notifications for tests.
 */
package com.example.lakalalistener

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** 本机测试服务器：记录请求，按 code 应答。 */
class TestServer : AutoCloseable {
    class Request(val path: String, val headers: Map<String, String>, val body: JSONObject)

    /**
     * Volatile because the handler runs on the server's thread while tests change the code.
     */
    @Volatile var code = 200
    private val requests = LinkedBlockingQueue<Request>()
    /**
     * Port 0 lets the OS pick a free port; backlog 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // HttpServer normalizes header names, so X-Device-Id is stored as "X-device-id"; only
            // the first value of each header is kept.
            requests.add(Request(ex.requestURI.path, ex.requestHeaders.mapValues { it.value[0] }, body))
            // Length -1 means no response body, so the client reads an empty response.
            ex.sendResponseHeaders(code, -1)
            ex.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /**
     * Waits up to 10 s; on timeout !! throws, which fails the test.
     */
    fun next(): Request = requests.poll(10, TimeUnit.SECONDS)!!

    override fun close() = server.stop(0)
}

/**
 * Fields are joined with "\n" and a null field becomes "null"; Kotlin's toByteArray defaults to
 * UTF-8, matching NetSign.hmacHex.
 */
fun hmac(secret: String, vararg fields: Any?): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
    return mac.doFinal(fields.joinToString("\n").toByteArray()).joinToString("") { "%02x".format(it) }
}

@Suppress("DEPRECATION")
fun sbn(pkg: String, id: Int, title: String, text: String): StatusBarNotification {
    val n = Notification()
    n.extras.putCharSequence(Notification.EXTRA_TITLE, title)
    n.extras.putCharSequence(Notification.EXTRA_TEXT, text)
    // Uses package as both package and op package, uid 10001, and post time 1_700_000_000_000,
    // which tests expect as posted_at.
    return StatusBarNotification(pkg, pkg, id, null, 10001, 0, 0, n, Process.myUserHandle(), 1_700_000_000_000L)
}
