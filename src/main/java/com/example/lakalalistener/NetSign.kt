/*
 * Signs reports and sends them over HTTP. nonce returns 16 random bytes as 32 lowercase hex
 * characters. hmacHex returns the HMAC-SHA256 of UTF-8 text as 64 hex characters. postJson sends a
 * body with extra headers and returns the status code and the response text. The functions share
 * the hex encoder and one SecureRandom and keep no other state, so they can be called in any
 * order.
 */
package com.example.lakalalistener

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** 上报签名与 HTTP 工具。 */
object NetSign {

    private val random = SecureRandom()

    /**
     * Java formats a negative Byte as unsigned, so -1 becomes "ff" and 10 becomes "0a"; every byte
     * gives exactly two digits.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    fun nonce(): String = hex(ByteArray(16).also { random.nextBytes(it) })

    fun hmacHex(secret: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        // Both the key and the data are UTF-8 encoded, so a verifier must encode the same way to
        // get the same 64-character result.
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return hex(mac.doFinal(data.toByteArray(Charsets.UTF_8)))
    }

    /** 返回（状态码, 响应文本）；网络异常直接抛出，由调用方捕获。 */
    fun postJson(url: String, headers: Map<String, String>, body: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            // Times are in milliseconds: 10 s to connect and 15 s to read the response.
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Caller headers are set after the default, so a caller-supplied Content-Type replaces
            // it.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and blocks until the status line arrives; IO
            // errors from here or from the write propagate, but finally still disconnects.
            val code = conn.responseCode
            // A non-2xx response reads the error stream, which can be null; for example a 500 with
            // no body returns (500, "").
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }
}
