/*
 * Exposes the local push inbox from the repository as flows, together with the realtime link
 * state, and writes seen marks back through the repository.
 */
package xyz.belrolor.app.ui.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.ContentRepository
import xyz.belrolor.app.data.InboxRow
import xyz.belrolor.app.push.LinkState
import xyz.belrolor.app.push.RealtimePush

/**
 * 铃铛条目（Room push_inbox）：列表、未读数、实时连接状态，标记已读。
 */
class InboxViewModel(
    private val repository: ContentRepository,
    realtime: RealtimePush,
) : ViewModel() {

    /** Local push entries, newest received first. */
    val rows: Flow<List<InboxRow>> = repository.inboxStream()

    /** Count of local entries not yet seen. */
    val unread: Flow<Int> = repository.unreadCount()

    /** State of the realtime link; the empty inbox tells it. */
    val linkState: StateFlow<LinkState> = realtime.state

    /** Marks one local entry as seen. */
    fun seen(row: InboxRow) {
        // Launched in viewModelScope, so a write still running is cancelled when the view model is
        // cleared; the caller gets no result or error back.
        viewModelScope.launch { repository.markInboxSeen(row.slug) }
    }

    /** Marks every local entry as seen. */
    fun allSeen() {
        // Same scope rule as seen; the rows and unread flows change only through what the
        // repository emits afterwards.
        viewModelScope.launch { repository.markInboxAllSeen() }
    }
}
