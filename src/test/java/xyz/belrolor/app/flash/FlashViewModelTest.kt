/*
 * Unit-tests FlashViewModel against an in-memory Room database, with a page loader that is a
 * lambda recording every cursor it is asked for. A single StandardTestDispatcher replaces Main and
 * also carries Room queries and the repository, so nothing runs until `idle()` advances its
 * scheduler. Each test builds the view model through `vm`, drives it, then compares the recorded
 * cursor list and the state flow.
 */
package xyz.belrolor.app.flash

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.belrolor.app.data.BelrolorDb
import xyz.belrolor.app.data.BelrolorHttp
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.ContentRepository
import xyz.belrolor.app.data.FlashCategory
import xyz.belrolor.app.data.RefreshOutcome
import xyz.belrolor.app.ui.flash.ColumnFilter
import xyz.belrolor.app.ui.flash.FlashViewModel

/** FlashViewModel rules (J2/J3): cursor paging and has_more, stale pages, top-up, stale subscriptions, live-item counting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlashViewModelTest {
    /**
     * Main is swapped for this dispatcher when the class is built, before the fields below use it.
     * tearDown puts the original back.
     */
    private val main = StandardTestDispatcher().also { Dispatchers.setMain(it) }
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Main-thread queries are allowed because the tests run on the test thread. The query context
     * puts Room's coroutines on the same scheduler as everything else.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, BelrolorDb::class.java).allowMainThreadQueries().setQueryCoroutineContext(main).build()
    private val repo = ContentRepository(db.contentDao(), db.inboxDao(), db.bookmarkDao(), db.readDao(), BelrolorHttp("http://127.0.0.1:9", ctx.cacheDir), main)
    /**
     * Cursors in the order the loader received them. Every fresh load asks with an empty cursor.
     */
    private val cursors = mutableListOf<String>()

    @After
    fun tearDown() { db.close(); Dispatchers.resetMain() }

    /**
     * Only the page loader and the column vary between tests. The loader lambda ignores its other
     * five arguments, the other loaders return empty results, and the flow never emits.
     */
    private fun vm(column: ColumnFilter = ColumnFilter.Flash, page: suspend (String) -> Result<RefreshOutcome>) =
        FlashViewModel(repo, column, { _, cursor, _, _, _, _ -> cursors += cursor; page(cursor) }, { Result.success(emptyList()) },
            { emptyList() }, { Result.success(emptyList()) }, emptyFlow())

    /**
     * Runs every queued task, including tasks queued while it runs, so a whole chain of loads
     * finishes.
     */
    private fun idle() = main.scheduler.advanceUntilIdle()
    /** Room runs on the test dispatcher too, so writes are launched there and run to the end. */
    private fun io(block: suspend () -> Unit) { CoroutineScope(main).launch { block() }; idle() }
    /**
     * Builds a successful RefreshOutcome with 30 as its first field, followed by the next cursor
     * and the has-more flag. An empty next cursor with false marks the end.
     */
    private fun ok(next: String, more: Boolean) = Result.success(RefreshOutcome(30, next, more))

    @Test
    fun cursorPagingFollowsNextCursorAndHasMore() {
        // The answers are used in order: the first load, a load-more that fails, its retry that
        // returns the last page, and then the refresh.
        val pages = ArrayDeque(listOf(ok("30", true), Result.failure(IOException("down")), ok("", false), ok("30", true)))
        val vm = vm { pages.removeFirst() }
        idle()
        assertFalse(vm.state.value.atEnd)
        vm.loadMore(); idle()   // fails: the error shows, the cursor stays
        assertEquals("down", vm.state.value.lastError)
        vm.loadMore(); idle()   // the same cursor again; the last page
        assertTrue(vm.state.value.atEnd)
        // atEnd is set, so loadMore returns without calling the loader and no answer is consumed.
        vm.loadMore(); idle()   // no next cursor: nothing is asked
        vm.refresh()
        // refresh clears atEnd right away, before its loader has run.
        assertFalse(vm.state.value.atEnd)
        idle()
        // The trace is: the initial load "", the failed "30", the retried "30", then the refresh
        // "". The skipped loadMore adds nothing.
        assertEquals(listOf("", "30", "30", ""), cursors)
        // After the successful refresh the spinner is off and the earlier error has been cleared.
        assertEquals(false to null, vm.state.value.refreshing to vm.state.value.lastError)
    }

    @Test
    fun stalePagesAreDroppedAndTopUpIsCapped() {
        // The first page is still in flight when the category changes: its cursor must not be used.
        val first = CompletableDeferred<Result<RefreshOutcome>>()
        var n = 0
        // Call 0 hangs on `first`. A later call with an empty cursor returns c1, and any other
        // call returns c<n>, where n has already been incremented.
        val vm = vm { c -> if (n++ == 0) first.await() else if (c == "") ok("c1", true) else ok("c${n}", true) }
        idle()
        vm.setCategory(FlashCategory.Ai)
        // The stale page completes after the category switch, and its "stale" cursor must never be
        // used.
        first.complete(ok("stale", true))
        idle()
        // The narrow (empty) view tops up with the new cursors, at most 6 pages.
        assertEquals(listOf("", "", "c1", "c3", "c4", "c5", "c6", "c7"), cursors)
        // The cap ends the top-up with loadingMore cleared.
        assertFalse(vm.state.value.loadingMore)
    }

    @Test
    fun onlyTheNewestSubscriptionWritesAndLiveItemsCountForTheirFeed() {
        val ai = item("flash-1", "market", "k:ai")
        val funding = item("flash-2", "funding", "k:defi")
        // Same tag as funding but a market event, so the category filter and the event type can be
        // told apart.
        val crypto = item("flash-3", "market", "k:defi")
        // Run through `io` so that the Room writes finish on the test scheduler before the view
        // model reads.
        io { listOf(ai, funding, crypto).forEach { repo.ingest(it) } }
        val vm = vm { ok("", false) }
        idle()
        // The unfiltered feed shows all three stored rows, since the loader adds no page.
        assertEquals(3, vm.state.value.items.size)
        // Quick switches: only the last filter's rows may stay.
        vm.setCategory(FlashCategory.Ai)
        vm.setCategory(FlashCategory.Funding)
        idle()
        // The Funding filter matches on the funding event type, so only flash-2 qualifies.
        assertEquals(listOf("flash-2"), vm.state.value.items.map { it.slug })
        // Read marks reach the feed.
        io { repo.markRead("flash-2") }
        assertEquals(setOf("flash-2"), vm.state.value.readSlugs)
        // Live items count only for the column and filter on screen.
        assertTrue(vm.onRealtimeItem(funding))
        assertFalse(vm.onRealtimeItem(crypto))
        val news = vm(ColumnFilter.News) { ok("", false) }
        // A News-column view model counts an item from the deep column but not a flash-column
        // item.
        assertTrue(news.onRealtimeItem(item("deep-1", "market", "k:ai").copy(col = "deep")))
        assertFalse(news.onRealtimeItem(crypto))
    }

    /**
     * The slug is used as the title and, hashed, as the id. Every item is in the flash column and
     * has the same publish time.
     */
    private fun item(slug: String, type: String, tag: String) =
        ContentItem(id = slug.hashCode().toLong(), slug = slug, col = "flash", eventType = type, title = slug, tags = listOf(tag),
            publishedAt = "2026-01-01T08:00:00+08:00")
}
