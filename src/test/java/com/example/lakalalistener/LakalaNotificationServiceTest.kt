/*
 * Runs LakalaNotificationService under Robolectric against a local TestServer and checks the
 * reports and heartbeats it sends. Each test gets a new server, a "listener" prefs file pointing
 * at it with dev-1 and s3cret, and a created service. tearDown destroys the service and stops the
 * server. Requests are read in arrival order with server.next, so the tests expect the service to
 * send them in posting order.
 */
package com.example.lakalalistener

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.preference.EditTextPreference
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class LakalaNotificationServiceTest {
    private val server = TestServer()
    /**
     * commit() writes synchronously, so the values are stored before the service is created below.
     * Because of the trailing slash, the notify path assertion also checks that no double slash is
     * sent.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("listener", Context.MODE_PRIVATE)
        .apply { edit().putString("server_url", server.url + "/").putString("device_id", "dev-1")
            .putString("device_secret", "s3cret").commit() }
    /**
     * Field initializers run top to bottom, so the service is created only after the prefs are
     * written.
     */
    private val service = Robolectric.buildService(LakalaNotificationService::class.java).create().get()

    @After fun tearDown() {
        service.onDestroy()
        server.close()
    }

    /**
     * Uploads run off the test thread, so this polls the JSON array stored under "outbox" up to
     * 500 times at 20 ms, about 10 s, before the final assertion.
     */
    private fun assertOutbox(expected: Int) {
        fun size() = JSONArray(prefs.getString("outbox", "[]")).length()
        for (i in 1..500) if (size() != expected) Thread.sleep(20)
        assertEquals(expected, size())
    }

    @Test fun reportsSignedPayment() {
        service.onNotificationPosted(sbn("com.lakala.shoudan", 1, "收款到账", "¥1,234.50 元"))
        val r = server.next()
        assertEquals("/api/listener/notify", r.path)
        // The test expects "¥1,234.50 元" to become 123450 cents, raw_text to be title + "\n" +
        // text, and posted_at to be the post time set by sbn. The comparison is by string, so key
        // order matters too.
        assertEquals("{\"device_id\":\"dev-1\",\"amount_cents\":123450,\"posted_at\":1700000000000," +
            "\"raw_text\":\"收款到账\\n¥1,234.50 元\",\"package\":\"com.lakala.shoudan\"}", r.body.toString())
        assertEquals("dev-1", r.headers["X-device-id"])
        // The signature covers timestamp, nonce, device id, amount, posted_at and raw_text, joined
        // with newlines.
        assertEquals(hmac("s3cret", r.headers["X-timestamp"], r.headers["X-nonce"], "dev-1", 123450,
            1700000000000L, "收款到账\n¥1,234.50 元"), r.headers["X-sign"])
    }

    @Test fun filtersAndParsesAmounts() {
        // The same notification is posted twice to check that the repeat is not reported.
        val repeat = sbn("com.lakala.pos", 9, "收款通知", "到账 ¥88")
        listOf(
            sbn("com.other.app", 2, "收款通知", "收款到账 ¥10.00"),
            sbn("com.lakala.pos", 3, "退款通知", "退款到账 ¥10.00"),
            sbn("com.lakala.pos", 4, "收款通知", "提现到账 ¥10.00"),
            sbn("com.lakala.pos", 5, "收款通知", "收款成功"),
            repeat, repeat,
            sbn("com.lakala.pos", 6, "通知", "入账 5.5元")
        ).forEach { service.onNotificationPosted(it) }
        // 单线程按序上报：被滤掉或重复的任何一条都会排在这两条之前或之间
        assertEquals(8800L, server.next().body.getLong("amount_cents"))
        // "5.5元" without a currency sign still parses, giving 550 cents.
        assertEquals(550L, server.next().body.getLong("amount_cents"))
    }

    @Test fun queuesFailuresAndRetriesWithHeartbeat() {
        server.code = 500
        service.onListenerConnected()
        // Runs pending main-looper work so the heartbeat started on connect is sent.
        shadowOf(Looper.getMainLooper()).idle()
        val hb = server.next()
        assertEquals("/api/listener/heartbeat", hb.path)
        // The heartbeat signature covers only timestamp, nonce and device id.
        assertEquals(hmac("s3cret", hb.headers["X-timestamp"], hb.headers["X-nonce"], "dev-1"), hb.headers["X-sign"])

        service.onNotificationPosted(sbn("com.lakala.pos", 1, "收款", "收款 12元"))
        assertEquals(1200L, server.next().body.getLong("amount_cents"))
        // A report answered with 500 stays in the outbox as one entry.
        assertOutbox(1)

        // 60 秒后服务器已恢复：补传队列并清空
        server.code = 200
        // Advancing Robolectric's clock 60 s triggers the retry: the queued report is resent
        // before the next heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS)
        assertEquals(1200L, server.next().body.getLong("amount_cents"))
        assertEquals("/api/listener/heartbeat", server.next().path)
        assertOutbox(0)
    }

    @Test fun typedSettingsReachTheService() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val values = listOf("server_url" to server.url, "device_id" to "dev-9", "device_secret" to "k", "package_prefix" to "com.lakala.")
        values.forEachIndexed { i, (key, value) ->
            // 像用户一样：点条目、输入、点确定
            activity.listView.performItemClick(null, i, i.toLong())
            val pref = activity.findPreference(key) as EditTextPreference
            pref.editText.setText(value)
            (pref.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This shows the activity writes to the same "listener" file the service reads.
        values.forEach { (key, value) -> assertEquals(value, prefs.getString(key, null)) }
        service.onNotificationPosted(sbn("com.lakala.pos", 1, "收款", "收款 ¥2.00"))
        // The service was created with dev-1, so dev-9 here shows it reads settings for each
        // notification and does not cache them at creation.
        assertEquals("dev-9", server.next().body.getString("device_id"))
    }
}
