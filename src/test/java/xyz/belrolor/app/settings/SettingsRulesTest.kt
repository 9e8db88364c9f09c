/*
 * Checks pure rules without any UI: quiet-hour ranges, author-application stages and submit rules,
 * update-manifest promotion, hash comparison, recheck timing, update-dialog buttons, and reading
 * statistics built from read marks. Each assertion pins a boundary with concrete numbers, so any
 * shift at an edge fails here.
 */
package xyz.belrolor.app.settings

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.belrolor.app.data.AuthorApplicationRow
import xyz.belrolor.app.data.AuthorItemRow
import xyz.belrolor.app.data.MyAuthorState
import xyz.belrolor.app.data.ReadMarkSnapshot
import xyz.belrolor.app.data.VersionManifest
import xyz.belrolor.app.ui.settings.*
import xyz.belrolor.app.ui.update.UpdateAction
import xyz.belrolor.app.ui.update.updateButtonsOf
import xyz.belrolor.app.update.UpdatePhase
import xyz.belrolor.app.update.sha256Matches
import xyz.belrolor.app.update.shouldRecheck

/** Pure rules behind J23, J24, J26 and J28. */
class SettingsRulesTest {
    @Test
    fun quietHourEdges() {
        val night = QuietHours(true, 22 * 60, 8 * 60)
        // A 22:00–08:00 window wraps midnight. Its start 1320 is inside and 1319 is outside, 479
        // is inside and its end 480 is outside, and midnight 0 is inside.
        assertEquals(listOf(true, false, true, false, true), listOf(1320, 1319, 479, 480, 0).map(night::covers))
        val day = QuietHours(true, 60, 120)
        // Through blocks, a 01:00–02:00 window includes 60 but excludes 120 and 59.
        assertEquals(listOf(true, false, false), listOf(60, 120, 59).map(day::blocks))
        // Equal start and end times cover no minute, not even the start itself.
        assertFalse(QuietHours(true, 600, 600).covers(600))
        assertFalse(night.copy(enabled = false).covers(0))
    }

    @Test
    fun applyStagesAndValidation() {
        fun app(status: String, note: String = "", at: String = "") = AuthorApplicationRow(penName = "链上老王", status = status, reviewNote = note, createdAt = at)
        val author = MyAuthorState(isAuthor = true, application = app("pending"), author = AuthorItemRow(name = "老王"))
        // A blank session token gives SignedOut even for an author.
        assertEquals(ApplyStage.SignedOut, applyStageOf("", author))
        // With a token, being an author outranks the pending application.
        assertEquals(ApplyStage.Author, applyStageOf("t", author))
        assertEquals(ApplyStage.Pending, applyStageOf("t", MyAuthorState(application = app("pending"))))
        assertEquals(ApplyStage.Rejected, applyStageOf("t", MyAuthorState(application = app("rejected"))))
        // An approved application without isAuthor falls back to None.
        assertEquals(ApplyStage.None, applyStageOf("t", MyAuthorState(application = app("approved"))))
        // Rejected may apply again; pending may not; blank pen names and double sends are refused.
        assertTrue(applySubmittable(ApplyStage.Rejected, "x", sending = false))
        assertFalse(applySubmittable(ApplyStage.Pending, "x", sending = false))
        // A pen name made only of spaces counts as blank.
        assertFalse(applySubmittable(ApplyStage.None, "  ", sending = false))
        assertFalse(applySubmittable(ApplyStage.None, "x", sending = true))
        // A review note of a single space still gives the no-reason subtitle.
        assertEquals(ApplyStatusNoReason, applyStatusOf(ApplyStage.Rejected, MyAuthorState(application = app("rejected", " ")))!!.subtitle)
        assertEquals("链上老王", applyStatusOf(ApplyStage.Pending, MyAuthorState(application = app("pending")))!!.subtitle)
        // The date part of createdAt follows the pen name after " · ".
        assertEquals("链上老王 · 2024-05-15",
            applyStatusOf(ApplyStage.Pending, MyAuthorState(application = app("pending", at = "2024-05-15T10:00:00+08:00")))!!.subtitle)
        assertEquals("老王", applyStatusOf(ApplyStage.Author, author)!!.subtitle)
    }

    @Test
    fun updatePhasesAndChecks() {
        val m = VersionManifest(versionCode = 94, channel = "release")
        // Promotion needs a versionCode above the installed 93 on the "release" channel; the equal
        // 94 and a beta channel both fail.
        assertTrue(m.promotableAgainst(93))
        assertFalse(m.promotableAgainst(94))
        assertFalse(m.copy(channel = "beta").promotableAgainst(93))
        // Case and surrounding spaces are ignored, but an empty value never matches.
        assertTrue(sha256Matches("ab12", " AB12 "))
        assertFalse(sha256Matches("", " "))
        assertTrue(shouldRecheck(5, 0))
        // At a third argument of 1000, a gap of 1499 − 500 = 999 between the first two gives
        // false, and a gap of exactly 1000 gives true.
        assertFalse(shouldRecheck(1_499, 500, 1_000))
        assertTrue(shouldRecheck(1_500, 500, 1_000))
        // 以后再说 only before a download starts; a running download can't be restarted, only cancelled.
        assertEquals(UpdateAction.Later, updateButtonsOf(UpdatePhase.Idle).secondary)
        updateButtonsOf(UpdatePhase.Downloading(40)).run {
            // While downloading, the primary button shows the percent and is disabled, and the
            // secondary action cancels.
            assertEquals("下载中 40%", primaryLabel); assertFalse(primaryEnabled); assertEquals(UpdateAction.Cancel, secondary)
        }
        updateButtonsOf(UpdatePhase.Failed("x")).run { assertEquals(UpdateAction.Retry, primary); assertEquals(UpdateAction.Browser, secondary) }
    }

    @Test
    fun readingStatsRules() {
        // Wednesday 2024-05-15 12:00 +08:00; the week starts Monday 05-13.
        val now = ZonedDateTime.of(2024, 5, 15, 12, 0, 0, 0, ZoneOffset.ofHours(8)).toInstant().toEpochMilli()
        val day = READING_DAY_MS
        // Read marks are placed 1 hour, 1, 2 and 4 days before now. The last falls on the Saturday
        // of the previous week, and tag lists may contain spaces after commas.
        val today = ReadMarkSnapshot("a", now - 3_600_000, "A", "k:ai, c:btc")
        val yesterday = ReadMarkSnapshot("b", now - day, "", "k:ai")
        val monday = ReadMarkSnapshot("d", now - 2 * day, "D", "c:btc")
        val saturday = ReadMarkSnapshot("c", now - 4 * day, "C", "t:old,t:old,t:old")
        // The list order is shuffled, so the stats must not depend on input order. The 2 passed in
        // comes back as weekBookmarks.
        val s = readingStatsOf(listOf(saturday, today, monday, yesterday), 2, now)
        assertEquals(3, s.weekRead) // the untitled read counts, last week's does not
        assertEquals(2, s.weekBookmarks)
        assertEquals(3, s.streakDays) // Saturday is cut off by the empty Sunday
        // The list runs oldest to newest, from Thursday 05-09 to Wednesday 05-15: only Saturday,
        // Monday, Tuesday and Wednesday have reads.
        assertEquals(listOf(0, 0, 1, 0, 1, 1, 1), s.last7)
        // c:btc comes from today and Monday, k:ai from today and yesterday. The t:old tags, found
        // only in last week's read, are absent.
        assertEquals(listOf(ReadingTagCount("c:btc", 2), ReadingTagCount("k:ai", 2)), s.topTags)
        // Only titled reads from this week appear, newest first, with MM-dd dates; the untitled
        // Tuesday read is left out.
        assertEquals(listOf(ReadingFinishRow("A", "05-15"), ReadingFinishRow("D", "05-13")), s.weekFinished)
        // Nothing read yet today: the streak ends yesterday.
        assertEquals(2, readingStatsOf(listOf(yesterday, monday), 0, now).streakDays)
        // Monday alone, with Tuesday empty, gives no streak.
        assertEquals(0, readingStatsOf(listOf(monday), 0, now).streakDays)
    }
}
