/*
 * Checks the inbox tab with two local push entries and the signed-in user's server notifications,
 * opening one of each and then marking everything read. Local unread comes from the repository's
 * count. Server read state comes from `api.notifications` filtered to the uid u-google.
 */
package xyz.belrolor.app.search

import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import xyz.belrolor.app.auth.AuthManager
import xyz.belrolor.app.push.BelrolorMessagingService

/** J17: local push entries + server notifications in the inbox tab, open one, 全部已读. */
class InboxTest : RootTest() {
    /**
     * Each call creates a service and delivers a flash publish frame with slug push-<id>, stamped
     * with the current time.
     */
    private fun push(id: Long, title: String) = Robolectric.buildService(BelrolorMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(mapOf("frame" to
            """{"type":"publish","item":{"id":$id,"slug":"push-$id","col":"flash","title":"$title","published_at":"${Instant.now()}"}}""")))

    private fun mine() = api.notifications.filter { it.uid == "u-google" }
    private fun localUnread() = runBlocking { app.container.repository.unreadCount().first() }

    @Test
    fun inboxTab() {
        startRoot()
        // Settings (DataStore) outlive a test in this JVM: start signed out, through the app's own sign-out.
        runBlocking { AuthManager(app).signOut(app.container) }
        push(9001, "推送条目甲"); push(9002, "推送条目乙")
        click("消息")
        waitFor("推送条目乙"); waitFor("全部已读")
        // While signed out, the tab shows only local entries and a prompt to sign in.
        assertTrue(shows("推送条目甲") && shows("登录后同步站内通知"))

        click("登录"); click("使用 Google 继续")
        waitFor("你的评论有了新回复"); waitFor("欢迎使用")
        click("你的评论有了新回复")
        // Opening the reply notification loads content news-1041 and marks only that notification
        // read on the server.
        compose.waitUntil(10_000) { api.requests.any { it.path == "/v1/content/news-1041" } && mine()[0].read }
        assertFalse(mine()[1].read)
        back()

        click("推送条目甲")
        // Opening 推送条目甲 leaves one local unread: 推送条目乙.
        compose.waitUntil(5_000) { localUnread() == 1 }
        back()

        click("全部已读")
        // 全部已读 clears both the local and the server side, then disappears once nothing is unread.
        compose.waitUntil(10_000) { localUnread() == 0 && mine().all { it.read } && !shows("全部已读") }
    }
}
