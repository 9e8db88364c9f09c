/*
 * Checks pure rule functions with fixed inputs: quiet-hour windows given in minutes of the day,
 * the reason a push is kept out of the notification bar, parsing of daily push payloads, sign-in
 * error texts by HTTP status, and the gate for the notification primer. The file-level suppression
 * lets these tests call members that the compiler would otherwise hide from them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package xyz.belrolor.app.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.belrolor.app.auth.authFailureText
import xyz.belrolor.app.settings.PushPrefs
import xyz.belrolor.app.settings.QuietHours
import xyz.belrolor.app.settings.blockReason
import xyz.belrolor.app.settings.shouldAskNotificationPermission

/** The pure rules under J18-J21: quiet hours, push suppression, sign-in error texts, the primer gate. */
class PushRulesTest {
    @Test
    fun quietHoursWindows() {
        // Start 1320 (22:00) and end 480 (08:00). A start later than the end makes the window wrap
        // past midnight.
        val night = QuietHours(enabled = true, startMin = 22 * 60, endMin = 8 * 60) // across midnight
        // Minute 479 is inside and 480 is not: the start is included and the end is excluded.
        assertTrue(night.blocks(23 * 60) && night.blocks(0) && night.blocks(8 * 60 - 1))
        assertFalse(night.blocks(8 * 60) || night.blocks(12 * 60) || night.blocks(22 * 60 - 1))
        val noon = QuietHours(enabled = true, startMin = 12 * 60, endMin = 14 * 60)
        assertTrue(noon.blocks(12 * 60) && noon.blocks(14 * 60 - 1))
        assertFalse(noon.blocks(14 * 60) || noon.blocks(23 * 60))
        // Equal start and end give an empty window, not a whole day.
        assertFalse(QuietHours(enabled = true, startMin = 600, endMin = 600).blocks(600)) // empty window
        assertFalse(night.copy(enabled = false).blocks(23 * 60))
    }

    @Test
    fun suppressionReasons() {
        val quiet = QuietHours(enabled = true, startMin = 22 * 60, endMin = 8 * 60)
        // Outside quiet hours the reason is empty even with silent on, so silent alone does not
        // suppress.
        assertEquals("", blockReason(PushPrefs(quiet, silent = true, deregistered = false), 12 * 60))
        assertEquals("静默时段", blockReason(PushPrefs(quiet, silent = false, deregistered = false), 23 * 60))
        // Deregistration is the reason whenever it is set: it wins over an active quiet window,
        // and it still applies with default QuietHours.
        assertEquals("这台设备已注销", blockReason(PushPrefs(quiet, silent = false, deregistered = true), 23 * 60))
        assertEquals("这台设备已注销", blockReason(PushPrefs(QuietHours(), silent = false, deregistered = true), 12 * 60))
        // A daily payload needs day + title and a known slot; anything else is not a daily push.
        assertEquals(DailyPush("2026-01-02", "am", "早报", "", ""),
            dailyPushOf(mapOf("kind" to "daily", "day" to " 2026-01-02", "slot" to "am", "title" to "早报")))
        // noon is not a known slot, so the payload does not parse.
        assertNull(dailyPushOf(mapOf("kind" to "daily", "day" to "2026-01-02", "slot" to "noon", "title" to "t")))
        // A blank title and a missing slot both give null.
        assertNull(dailyPushOf(mapOf("kind" to "daily", "day" to "2026-01-02", "title" to " ")))
        // Without kind=daily, the payload is not a daily push.
        assertNull(dailyPushOf(mapOf("day" to "2026-01-02", "title" to "t")))
    }

    @Test
    fun signInFailureTexts() {
        // 401, 429 and 501 each have their own text. Any other status, such as 503, shows the code
        // in brackets.
        assertEquals("登录凭据无效，请重试", authFailureText(401))
        assertEquals("登录太频繁，请稍后再试", authFailureText(429))
        assertEquals("登录未配置，请联系管理员", authFailureText(501))
        assertEquals("登录失败（503）", authFailureText(503))
    }

    @Test
    fun notificationPrimerGate() {
        // Only this case asks: the first flag is true, permission is not granted, the user was
        // never asked and the device is not deregistered. Each assertion below changes one of
        // these inputs.
        assertTrue(shouldAskNotificationPermission(true, granted = false, askedBefore = false, deregistered = false))
        assertFalse(shouldAskNotificationPermission(false, granted = false, askedBefore = false, deregistered = false))
        assertFalse(shouldAskNotificationPermission(true, granted = true, askedBefore = false, deregistered = false))
        assertFalse(shouldAskNotificationPermission(true, granted = false, askedBefore = true, deregistered = false))
        assertFalse(shouldAskNotificationPermission(true, granted = false, askedBefore = false, deregistered = true))
    }
}
