/*
 * Runs the whole app and feeds it push messages through a freshly created
 * BelrolorMessagingService. It then checks the stored inbox rows, the shadow NotificationManager,
 * and where tapping a notification leads. Device registration, the primer and sign-in are driven
 * through the settings screens and checked against the server's maps in `api` and the stored
 * settings flows. `deliver` hands an intent to the running MainActivity as a new intent, both for
 * notification taps and for email sign-in links.
 */
package xyz.belrolor.app.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import xyz.belrolor.app.settings.SettingsAppTest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.belrolor.app.MainActivity
import xyz.belrolor.app.settings.QuietHours

/** J18-J21: push messages, device registration, the notification primer, sign in/out. */
class PushTest : SettingsAppTest() {
    /**
     * Looked up on every use, so it reflects the notifications posted so far.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun root(primer: Boolean = false) {
        // With primer, the ignored update is set to Int.MAX_VALUE instead of calling quiet().
        // Either way the test then waits for the root tab.
        if (primer) now { settings.setIgnoredUpdate(Int.MAX_VALUE) } else quiet()
        waitFor("快讯", timeout = 20_000)
    }

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(BelrolorMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * A publish frame for a deep-column item with slug deep-<id> and title 推送标题<id>, sent under
     * the frame key.
     */
    private fun frame(id: Int) = "frame" to """{"type":"publish","item":{"id":$id,"slug":"deep-$id","col":"deep","title":"推送标题$id","summary":"正文"}}"""

    /**
     * Reads the 50 most recent inbox rows once.
     */
    private fun stored(slug: String) = runBlocking { app.container.db.inboxDao().observeRecent(50).first().any { it.slug == slug } }

    /** Checks what [n] shows and where its intent leads, then taps it: the intent reaches the running MainActivity (singleTop). */
    private fun open(n: Notification, channel: String, title: String, route: String, parent: String) {
        assertEquals(channel, n.channelId)
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE))
        // The shadow exposes the intent stored in the PendingIntent, which is the one a tap would
        // send.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(route, intent.getStringExtra(MainActivity.extraRoute))
        assertEquals(parent, intent.getStringExtra(MainActivity.extraParent))
        deliver(intent)
    }

    private fun deliver(intent: Intent) {
        compose.runOnUiThread {
            val launch = compose.activity.intent
            // onNewIntent is protected on Activity, so it is called by reflection after opening
            // access.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(compose.activity, intent)
            // ActivityScenario finds its activity by the launch intent when the test closes it.
            compose.activity.intent = launch
        }
        compose.waitForIdle()
    }

    @Test
    fun contentPushIsStoredNotifiedAndOpensDetail() {
        root()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        push(frame(1058), "title_en" to "Ripple security")
        assertTrue(stored("deep-1058"))
        // The notification id is the slug's hashCode.
        val n = nm.getNotification("deep-1058".hashCode())
        // A deep item uses the belrolor_major channel and routes to its detail page with news as
        // the parent.
        open(n, "belrolor_major", "推送标题1058", "detail/deep-1058", "news")
        waitFor("相关阅读")
        assertTrue(shows("瑞波安全动态：ETF板块第4条消息"))
    }

    @Test
    fun dailyPushOnSilentChannelOpensTheIssue() {
        root()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        runBlocking { settings.setSilentNotify(true) }
        // Yesterday in the Asia/Shanghai zone is used as the issue day.
        val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).minusDays(1).toString()
        push("kind" to "daily", "day" to day, "slot" to "pm", "title" to "哈希日报 · 晚报", "text" to "今晚看点", "title_en" to "Evening")
        // The daily notification is found by its text rather than by an id.
        val n = nm.allNotifications.first { it.extras.getString(Notification.EXTRA_TEXT) == "今晚看点" }
        // With silent on, the push goes to the _silent channel. The route carries the day and the
        // slot.
        open(n, "belrolor_major_silent", "哈希日报 · 晚报", "daily/$day?slot=pm", "dailies")
        waitFor("今日要闻")
    }

    @Test
    fun suppressedPushesAreStillStored() {
        root()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // The current minute of the day in the JVM's default zone.
        val now = java.time.LocalTime.now().let { it.hour * 60 + it.minute }
        // The window runs from now−10 to now+10. For example, at minute 600 it is 1030 % 1440 =
        // 590 to 610, so now is inside; the mod keeps this right near midnight.
        runBlocking { settings.setQuietHours(QuietHours(true, (now + 1430) % 1440, (now + 10) % 1440)) }
        push(frame(1059))
        // Quiet hours are cleared and the device is deregistered, which is the second reason to
        // suppress.
        runBlocking { settings.setQuietHours(QuietHours()); settings.setPushDeregistered(true) }
        push(frame(1060))
        runBlocking { settings.setPushDeregistered(false) }
        // The third reason is that the system permission is denied.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        push(frame(1061))
        assertTrue(stored("deep-1059") && stored("deep-1060") && stored("deep-1061"))
        // All three frames were stored, yet none of them posted a notification.
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun deviceRegistrationFollowsStartTokenAndSettings() {
        root()
        // The token task's result is read directly, without awaiting the task.
        val token = FirebaseMessaging.getInstance().token.result
        until { token in api.devices }
        val body = api.devices[token].toString()
        // The registration body must include both severities, and the body is used as the failure
        // message.
        assertTrue(body, "\"sev_L2\"" in body && "\"sev_daily\"" in body)
        val service = Robolectric.buildService(BelrolorMessagingService::class.java).create().get()
        // While the device is registered, a new token is registered under its own key.
        service.onNewToken("tok-new-1")
        until { "tok-new-1" in api.devices }

        openSettings("推送与通知")
        tap("注销这台设备")
        tap("确认注销")
        // Deregistering removes the device from the server.
        until { token !in api.devices }
        waitFor("重新注册这台设备")
        assertTrue(now { settings.pushDeregistered.first() })
        until { ShadowToast.getTextOfLatestToast() == "已注销这台设备，通知栏不再弹出推送" }
        // A new token while deregistered is not registered.
        service.onNewToken("tok-new-2")
        // While deregistered, a new token is sent as a DELETE instead of being registered.
        until { api.requests.any { it.path == "/v1/devices/tok-new-2" && it.method == "DELETE" } }
        assertFalse("tok-new-2" in api.devices)

        tap("重新注册这台设备")
        until { token in api.devices }
        assertFalse(now { settings.pushDeregistered.first() })
    }

    @Test
    fun primerConfirmAsksTheSystemOnce() {
        root(primer = true)
        click("去开启")
        // single() fails unless exactly one permission was requested.
        assertEquals(POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        until { !shows("要不要开推送通知") }
        // Confirming also records that the user was asked, which closes the primer gate from then
        // on.
        assertTrue(runBlocking { settings.notifAsked.first() })
    }

    @Test
    fun primerNotNowEndsItWithoutAsking() {
        root(primer = true)
        waitFor("要不要开推送通知")
        click("以后再说")
        until { !shows("要不要开推送通知") }
        // Declining requests no permission but still records that the user was asked.
        assertNull(shadowOf(compose.activity).lastRequestedPermission)
        assertTrue(runBlocking { settings.notifAsked.first() })
    }

    @Test
    fun googleSignInThenSignOut() {
        root()
        compose.onNodeWithContentDescription("设置").performClick()
        click("登录")
        click("使用 Google 继续")
        waitFor("Reader")
        // The locally stored uid matches the uid of the server session for the stored token.
        assertEquals("u-google", runBlocking { settings.sessionInfo.first() }.uid)
        val session = runBlocking { settings.sessionToken.first() }
        assertEquals("u-google", api.sessions[session]?.uid)
        click("退出")
        // The toast comes once the server has answered the logout.
        until { ShadowToast.getTextOfLatestToast() != null }
        // Signing out empties the stored token and removes the session on the server.
        assertEquals("", runBlocking { settings.sessionToken.first() })
        assertNull(api.sessions[session])
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailLinkSignIn() {
        root()
        compose.onNodeWithContentDescription("设置").performClick()
        click("登录")
        click("使用邮箱继续")
        compose.onNodeWithText("邮箱").performTextInput("ada@mail.example")
        click("发送")
        waitFor("已发送到 ada@mail.example", substring = true)
        // An email-link intent carrying an oobCode query, delivered as a tapped link would be.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/auth/email-link?oobCode=abc"))
        deliver(link)
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("邮箱登录成功", ShadowToast.getTextOfLatestToast())
        val info = runBlocking { settings.sessionInfo.first() }
        assertEquals("ada@mail.example", info.email)
        assertEquals("ada@mail.example", api.sessions[info.token]?.email)
        // Sign-in finishes with a call to /v1/auth/firebase.
        assertTrue(api.requests.any { it.path == "/v1/auth/firebase" })
    }
}
