/*
 * Checks pure rules of the flash feed and news modules: day labels on the time rail, category tabs
 * and their filters, banner rows and carousel steps, and the daily report module. Day labels are
 * checked around the current Shanghai midnight and at fixed dates with other offsets. The category
 * test runs four items through the server filter of each tab and the local feed match, using
 * passes, and checks which items each tab keeps. Both languages are checked, since labels and
 * weekdays differ.
 */
package xyz.belrolor.app.flash

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.DailyReport
import xyz.belrolor.app.data.OpsBanner
import xyz.belrolor.app.data.FlashCategory
import xyz.belrolor.app.data.flashServerFilter
import xyz.belrolor.app.data.matchesFeed
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.flashCategoryOf
import xyz.belrolor.app.ui.common.flashTabs
import xyz.belrolor.app.ui.flash.BannerRow
import xyz.belrolor.app.ui.flash.BannerStep
import xyz.belrolor.app.ui.flash.bannerFallbackRows
import xyz.belrolor.app.ui.flash.bannerRows
import xyz.belrolor.app.ui.flash.bannerStep
import xyz.belrolor.app.ui.flash.dailyRows
import xyz.belrolor.app.ui.flash.flashDayLabel

/**
 * Pure rules of the flash feed (J2: day labels of the time rail, category tabs and their filters) and the news modules (J4).
 * Under Robolectric because kotlin.time.Clock probes android.os.Build on a class path holding android-all.
 */
@RunWith(RobolectricTestRunner::class)
class FlashRulesTest {
    @Test
    fun dayLabelsFollowShanghaiDays() {
        // Today's midnight in Shanghai, the boundary the labels turn on.
        val midnight = ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).toLocalDate().atStartOfDay(ZoneId.of("Asia/Shanghai"))
        assertEquals("今天", flashDayLabel(midnight.toOffsetDateTime().toString(), AppLang.Zh))
        // One second before midnight is 昨天.
        assertEquals("昨天", flashDayLabel(midnight.minusSeconds(1).toOffsetDateTime().toString(), AppLang.Zh))
        // The same instant written in UTC still falls on the Shanghai day.
        assertEquals("Yesterday", flashDayLabel(midnight.minusSeconds(1).toInstant().toString(), AppLang.En))
        assertEquals("Today", flashDayLabel(midnight.toInstant().toString(), AppLang.En))
        // 16:30Z is 00:30 the next day in Shanghai; -01:00 late evening is the next Shanghai morning.
        assertEquals("3 月 5 日 · 周二", flashDayLabel("2024-03-04T16:30:00Z", AppLang.Zh))
        assertEquals("Mar 6 · Wed", flashDayLabel("2024-03-05T23:59:59-01:00", AppLang.En))
        // A date that does not exist is shown as given.
        assertEquals("2024-02-30T10:00:00Z", flashDayLabel("2024-02-30T10:00:00Z", AppLang.Zh))
    }

    @Test
    fun categoryTabsAndTheirFilters() {
        // Tab keys are the category names in both languages; an unknown key falls back to All.
        assertEquals(flashTabs(AppLang.Zh).map { it.key }, flashTabs(AppLang.En).map { it.key })
        // Each tab key maps back to the category with that name.
        flashTabs(AppLang.Zh).forEach { assertEquals(it.key, flashCategoryOf(it.key).name) }
        assertEquals(FlashCategory.All, flashCategoryOf("nope"))

        val ai = item("market", "k:ai")
        val fundingAi = item("funding", "k:ai")
        val ma = item("ma", "k:defi")
        val plain = item("market", "k:defi")
        // A funding row tagged k:ai is both AI and funding; Crypto is what is neither.
        val all = listOf(ai, fundingAi, ma, plain)
        // The AI tab keeps both items tagged k:ai, whatever their event type.
        assertEquals(listOf(ai, fundingAi), all.filter { it.passes(FlashCategory.Ai) })
        // The funding tab keeps the funding and ma event types.
        assertEquals(listOf(fundingAi, ma), all.filter { it.passes(FlashCategory.Funding) })
        assertEquals(listOf(plain), all.filter { it.passes(FlashCategory.Crypto) })
        // What goes to the server for each tab.
        assertEquals("k:ai", flashServerFilter(FlashCategory.Ai).tag)
        assertEquals("k:ai", flashServerFilter(FlashCategory.Crypto).notTag)
    }

    @Test
    fun newsModuleRules() {
        // Banners without an image give way to the built-in slides; kept ones are trimmed, backdrops cycle.
        assertEquals(bannerFallbackRows, bannerRows(listOf(OpsBanner("t", "", "https://x.example/"))))
        // Titles, images and links are trimmed, and the backdrop index runs 0, 1, 0.
        assertEquals(listOf(BannerRow("t", "i", "l", 0), BannerRow("t", "i", "l", 1), BannerRow("t", "i", "l", 0)),
            bannerRows(List(3) { OpsBanner(" t ", " i ", " l ") }))
        // The carousel wraps to the start (a jump) and holds while dragged or with one slide.
        assertEquals(listOf(BannerStep(2, false), BannerStep(0, true), null, null),
            listOf(bannerStep(1, 3, false), bannerStep(2, 3, false), bannerStep(0, 3, true), bannerStep(0, 1, false)))
        // 哈希日报 module: untitled issues skipped, one per (day, slot), at most two.
        val d = { day: String, slot: String, title: String -> DailyReport(day = day, slot = slot, title = title) }
        // The blank-titled issue is skipped, b is kept for (2, pm) over x, c follows for (2, am),
        // and e falls past the limit of 2.
        assertEquals(listOf(d("2", "pm", "b"), d("2", "am", "c")),
            dailyRows(listOf(d("2", "pm", " "), d("2", "pm", "b"), d("2", "pm", "x"), d("2", "am", "c"), d("1", "pm", "e")), 2))
    }

    /**
     * Sends the item through the tab's server filter and then the local match for that category.
     */
    private fun ContentItem.passes(c: FlashCategory) =
        flashServerFilter(c).let { f -> matchesFeed(tag = f.tag, notTag = f.notTag, anyOfTypes = f.anyOfTypes, category = c) }

    /**
     * A flash item with one event type and one tag, and a slug built from both.
     */
    private fun item(type: String, tag: String) = ContentItem(id = 0, slug = "$type-$tag", col = "flash", eventType = type, tags = listOf(tag))
}
