/*
 * Keeps one StateFlow of server notifications and updates it through injected suspend calls.
 * refresh loads the first page and the unread count and replaces the list; loadMore appends later
 * pages by cursor, skipping ids already present. read and markAll change the state at once and
 * then call the server, reporting a failure only through error while the local change stays. Every
 * catch rethrows CancellationException so cancelled coroutines end normally.
 */
package xyz.belrolor.app.ui.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.NotificationEnvelope
import xyz.belrolor.app.data.NotificationItem

/** 站内通知的界面状态：已载入的条目、服务端未读数、分页与错误。 */
data class ServerNotifUiState(
    val items: List<NotificationItem> = emptyList(),
    /** Unread count as the server reports it (all pages, not only the loaded ones). */
    val unread: Int = 0,
    /** True once the first page has arrived. */
    val loaded: Boolean = false,
    val error: String? = null,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
)

/**
 * 站内通知（/v1/me/notifications*）：分页拉取、逐条标已读、全部已读。
 * The calls are passed in, so the view model holds no token: each call reads the current session.
 */
class ServerNotificationsViewModel(
    private val page: suspend (cursor: String?) -> NotificationEnvelope,
    private val markAllRead: suspend () -> Unit,
    private val markRead: suspend (id: Long) -> Unit,
    private val unreadCount: suspend () -> Int,
) : ViewModel() {

    /**
     * Only this class writes the state; callers get the read-only view below.
     */
    private val _state = MutableStateFlow(ServerNotifUiState())
    val state: StateFlow<ServerNotifUiState> = _state.asStateFlow()

    /**
     * The first page starts loading as soon as the view model is created.
     */
    init { refresh() }

    /** Loads the first page and the unread count again. */
    fun refresh() {
        viewModelScope.launch {
            // Clears a previous error but keeps the items, so the old list stays on screen while
            // reloading.
            _state.value = _state.value.copy(error = null)
            try {
                val first = page(null)
                // Duplicate ids within the first page keep only their first occurrence.
                val items = first.data.distinctBy { it.id }
                // A failed count falls back to the unread items on screen.
                val count = runCatching { unreadCount() }.getOrElse { e ->
                    if (e is CancellationException) throw e
                    // Counts unread items on screen; for example 20 loaded items with 3 unread
                    // give 3.
                    items.count { !it.read }
                }
                // Replaces the whole list, dropping pages appended by loadMore; loaded is only
                // ever set to true, so a later failed refresh leaves it true.
                _state.value = _state.value.copy(
                    items = items, unread = count, loaded = true,
                    nextCursor = first.nextCursor, hasMore = first.hasMore,
                )
            } catch (e: Throwable) {
                // Rethrowing cancellation lets viewModelScope end the coroutine normally instead
                // of showing it as an error.
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(error = e.message ?: LOAD_FAILED)
            }
        }
    }

    /** Appends the next page. */
    fun loadMore() {
        val st = _state.value
        // loadingMore is set synchronously before launching, so a second call before the page
        // arrives returns here instead of requesting the same cursor again.
        if (!st.hasMore || st.loadingMore) return
        _state.value = st.copy(loadingMore = true, error = null)
        viewModelScope.launch {
            try {
                // Uses the cursor captured before launch, while the merge below reads the latest
                // state.
                val next = page(st.nextCursor)
                // Re-reading the state after the await keeps any read or markAll changes made
                // meanwhile.
                val cur = _state.value
                // Ids are list keys, so an id already shown is not added twice.
                val known = cur.items.map { it.id }.toSet()
                _state.value = cur.copy(
                    items = cur.items + next.data.filter { it.id !in known },
                    nextCursor = next.nextCursor, hasMore = next.hasMore, loadingMore = false,
                )
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // hasMore and nextCursor stay as they were, so the next loadMore asks for the same
                // page again.
                _state.value = _state.value.copy(loadingMore = false, error = e.message ?: LOAD_FAILED)
            }
        }
    }

    /** Marks one notification read; [unread] tells whether it still was unread. */
    fun read(id: Long, unread: Boolean) {
        // An item already read makes no server call and leaves the count alone.
        if (!unread) return
        val cur = _state.value
        // coerceAtLeast stops the count going below 0, for example when it is already 0 before
        // this read.
        _state.value = cur.copy(
            items = cur.items.map { if (it.id == id) it.copy(read = true) else it },
            unread = (cur.unread - 1).coerceAtLeast(0),
        )
        viewModelScope.launch {
            try {
                markRead(id)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // A failed call only sets error; the item stays marked read in the state.
                _state.value = _state.value.copy(error = e.message ?: MARK_FAILED)
            }
        }
    }

    /** Marks every notification of the account read. */
    fun markAll() {
        val cur = _state.value
        // Marks every loaded item read and zeroes the count before the server replies.
        _state.value = cur.copy(items = cur.items.map { it.copy(read = true) }, unread = 0)
        viewModelScope.launch {
            try {
                markAllRead()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(error = e.message ?: MARK_FAILED)
            }
        }
    }

    /**
     * Fallback messages used when an exception carries no message.
     */
    private companion object {
        const val LOAD_FAILED = "站内通知加载失败"
        const val MARK_FAILED = "标记已读失败"
    }
}
