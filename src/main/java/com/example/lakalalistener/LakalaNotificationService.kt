package com.example.lakalalistener

import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.math.BigDecimal
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 收款通知监听：
 * - 解析收款通知 → 用设备密钥 HMAC 签名后上报服务器；
 * - 上报服务器失败则入本地队列，由定时任务重试上报。
 */
class LakalaNotificationService : NotificationListenerService() {

    private lateinit var prefs: SharedPreferences
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()

    private val seen = LinkedHashMap<String, Long>()

    private val worker = object : Runnable {
        override fun run() {
            executor.execute {
                flushOutbox()   // 补传上报失败的队列
                sendHeartbeat() // 通道健康度心跳
            }
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("listener", Context.MODE_PRIVATE)
    }

    private var timerRunning = false

    override fun onListenerConnected() {
        super.onListenerConnected()
        if (!timerRunning) { timerRunning = true; handler.post(worker) }
    }

    override fun onListenerDisconnected() {
        timerRunning = false
        handler.removeCallbacks(worker)
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        timerRunning = false
        handler.removeCallbacks(worker)
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        try {
            handleNotification(sbn)
        } catch (_: Exception) {
            // 单条通知处理异常时忽略，不影响监听
        }
    }

    private fun handleNotification(sbn: StatusBarNotification) {
        val expected = prefs.getString("package_prefix", "com.lakala")?.trim().orEmpty()
        if (expected.isNotEmpty() && !sbn.packageName.startsWith(expected)) return

        val extras = sbn.notification.extras
        val parts = mutableListOf<String>()
        extras.getCharSequence(Notification.EXTRA_TITLE)?.let { parts.add(it.toString()) }
        extras.getCharSequence(Notification.EXTRA_TEXT)?.let { parts.add(it.toString()) }
        extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.let { parts.add(it.toString()) }
        extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { parts.add(it.toString()) }
        val raw = parts.filter { it.isNotBlank() }.joinToString("\n").trim()
        if (raw.isEmpty()) return

        if (!looksLikeIncome(raw)) return
        val amountCents = parseAmountCents(raw) ?: return

        val postedAt = if (sbn.postTime > 0) sbn.postTime else System.currentTimeMillis()
        // 去重（本地防抖，2 分钟内相同通知只上报一次）
        val key = "${sbn.packageName}|${sbn.key}|$postedAt|$amountCents|$raw"
        val now = System.currentTimeMillis()
        synchronized(seen) {
            val last = seen[key]
            if (last != null && now - last < 120_000) return
            seen[key] = now
            if (seen.size > 200) {
                val it = seen.entries.iterator()
                while (it.hasNext()) {
                    if (now - it.next().value > 120_000) it.remove()
                }
            }
        }

        val event = JSONObject()
            .put("amount_cents", amountCents)
            .put("posted_at", postedAt)
            .put("raw_text", raw)
            .put("package", sbn.packageName)

        executor.execute {
            val ok = sendPayment(event)
            if (!ok) enqueueOutbox(event) // 上报失败入队，稍后重试
        }
    }

    private fun looksLikeIncome(text: String): Boolean {
        val negatives = listOf("退款", "付款成功", "支出", "提现", "转账给", "撤销", "失败", "消费")
        if (negatives.any { text.contains(it) }) return false
        val positives = listOf("收款", "到账", "入账", "收钱")
        return positives.any { text.contains(it) }
    }

    private fun parseAmountCents(text: String): Long? {
        val patterns = listOf(
            Regex("(?:收款|到账|入账|收钱)[^0-9]{0,12}[¥￥]?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s*元?"),
            Regex("[¥￥]\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)"),
            Regex("([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s*元")
        )
        for (p in patterns) {
            val m = p.find(text) ?: continue
            val s = m.groupValues[1].replace(",", "")
            try {
                return BigDecimal(s).movePointRight(2).longValueExact()
            } catch (_: Exception) { }
        }
        return null
    }

    private fun baseUrl(): String = prefs.getString("server_url", "")?.trim()?.trimEnd('/') ?: ""

    private fun sendPayment(event: JSONObject): Boolean {
        val base = baseUrl()
        val deviceId = prefs.getString("device_id", "") ?: ""
        val secret = prefs.getString("device_secret", "") ?: ""
        if (base.isEmpty() || deviceId.isEmpty() || secret.isEmpty()) return false

        val amount = event.optLong("amount_cents", 0)
        val postedAt = event.optLong("posted_at", 0)
        val rawText = event.optString("raw_text", "")
        val pkg = event.optString("package", "")
        if (amount <= 0) return false

        val ts = (System.currentTimeMillis() / 1000).toString()
        val nonce = NetSign.nonce()
        val canonical = listOf(ts, nonce, deviceId, amount.toString(), postedAt.toString(), rawText).joinToString("\n")
        val sign = NetSign.hmacHex(secret, canonical)

        val body = JSONObject()
            .put("device_id", deviceId)
            .put("amount_cents", amount)
            .put("posted_at", postedAt)
            .put("raw_text", rawText)
            .put("package", pkg)
            .toString()

        val headers = mapOf(
            "X-Device-Id" to deviceId,
            "X-Timestamp" to ts,
            "X-Nonce" to nonce,
            "X-Sign" to sign
        )
        return try {
            val (code, _) = NetSign.postJson("$base/api/listener/notify", headers, body)
            code in 200..299
        } catch (_: Exception) {
            false
        }
    }

    private fun sendHeartbeat() {
        val base = baseUrl()
        val deviceId = prefs.getString("device_id", "") ?: ""
        val secret = prefs.getString("device_secret", "") ?: ""
        if (base.isEmpty() || deviceId.isEmpty() || secret.isEmpty()) return
        val ts = (System.currentTimeMillis() / 1000).toString()
        val nonce = NetSign.nonce()
        val sign = NetSign.hmacHex(secret, listOf(ts, nonce, deviceId).joinToString("\n"))
        val body = JSONObject().put("device_id", deviceId).toString()
        val headers = mapOf(
            "X-Device-Id" to deviceId,
            "X-Timestamp" to ts,
            "X-Nonce" to nonce,
            "X-Sign" to sign
        )
        try {
            NetSign.postJson("$base/api/listener/heartbeat", headers, body)
        } catch (_: Exception) { }
    }

    // ----- 上报失败重试队列 -----

    private fun enqueueOutbox(event: JSONObject) {
        synchronized(prefs) {
            val arr = try {
                JSONArray(prefs.getString("outbox", "[]"))
            } catch (_: Exception) {
                JSONArray()
            }
            if (arr.length() >= 50) return // 队列封顶，丢弃最新（避免无限膨胀）
            arr.put(event)
            prefs.edit().putString("outbox", arr.toString()).apply()
        }
    }

    private fun flushOutbox() {
        val arr = try {
            JSONArray(prefs.getString("outbox", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        if (arr.length() == 0) return
        val remain = JSONArray()
        for (i in 0 until arr.length()) {
            val ev = arr.optJSONObject(i) ?: continue
            if (!sendPayment(ev)) remain.put(ev)
        }
        prefs.edit().putString("outbox", remain.toString()).apply()
    }
}
