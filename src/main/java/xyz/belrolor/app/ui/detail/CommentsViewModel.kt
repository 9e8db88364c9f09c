/*
 * Holds a single CommentsUiState flow and drives it from five injected suspend functions: page
 * loading, sending, deleting, reaction loading and reaction toggling. Construction starts the
 * first-page load and the reaction load as separate coroutines. Page loads share the cursor field:
 * refresh clears it, each successful load stores the returned nextCursor, and loadMore continues
 * only from a non-empty cursor. Each coroutine writes back a copy of the current state value, so
 * fields set by other operations are kept.
 */
package xyz.belrolor.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.ApiError
import xyz.belrolor.app.data.Comment
import xyz.belrolor.app.data.CommentPage
import xyz.belrolor.app.data.ReactionSummary

/**
 * 评论 ViewModel：首屏 + 游标续页。
 *
 * - [refresh]：游标清空重拉首屏；
 * - [loadMore]：沿 `nextCursor` 续页并追加到列表末尾；已加载且未在续页时才续页；
 * - [send]：提交；成功后将新评论插入列表头部；失败经 [CommentsUiState.error] 提示。
 *
 * 旁路：头部反应摘要（并发加载，失败静默）。
 */
class CommentsViewModel(
    private val loader: suspend (String) -> CommentPage,
    private val sender: suspend (String) -> Comment,
    private val deleter: suspend (Long) -> Unit,
    private val reactionLoader: suspend () -> ReactionSummary,
    private val reactionToggler: suspend (String) -> ReactionSummary,
) : ViewModel() {

    private val _state = MutableStateFlow(CommentsUiState())
    val state: StateFlow<CommentsUiState> = _state.asStateFlow()

    /**
     * Empty means no continuation point; loader receives "" for the first page, and loadMore
     * refuses to run while it is empty.
     */
    private var cursor = ""

    init {
        refresh()
        loadReactions()
    }

    fun refresh() {
        cursor = ""
        load(append = false)
    }

    fun loadMore() {
        val s = _state.value
        // Ignores calls while a continuation is in flight or before any page has loaded
        // successfully.
        if (cursor.isEmpty() || s.loadingMore || !s.loaded) return
        load(append = true)
    }

    private fun load(append: Boolean) {
        // Captures the cursor before launching, so the request uses the value at call time even if
        // another load overwrites the field first.
        val at = cursor
        // For a refresh, loadingMore is set to false; the previous error is cleared either way.
        _state.value = _state.value.copy(loadingMore = append, error = null)
        viewModelScope.launch {
            runCatching { loader(at) }
                .onSuccess { page ->
                    cursor = page.nextCursor
                    // Appending concatenates, while a refresh replaces the list: 20 loaded items
                    // followed by a refresh returning 10 leaves 10.
                    _state.value = _state.value.copy(
                        items = if (append) _state.value.items + page.data else page.data,
                        loaded = true,
                        loadingMore = false,
                        hasMore = page.hasMore,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(loadingMore = false, error = e.message ?: "评论加载失败")
                }
        }
    }

    private fun loadReactions() {
        viewModelScope.launch {
            // Failures are swallowed, so reactions keeps its previous value.
            runCatching { reactionLoader() }
                .onSuccess { _state.value = _state.value.copy(reactions = it) }
        }
    }

    /**
     * 提交评论。成功后将新评论插入列表头部（不重拉首屏），并调用 [onSent]；
     * 草稿清空由调用方负责。
     */
    fun send(body: String, onSent: () -> Unit) {
        val text = body.trim()
        // Whitespace-only bodies and a send while another is pending are ignored; "  hi " is sent
        // as "hi".
        if (text.isEmpty() || _state.value.sending) return
        _state.value = _state.value.copy(sending = true, error = null)
        viewModelScope.launch {
            runCatching { sender(text) }
                .onSuccess { created ->
                    _state.value = _state.value.copy(
                        items = listOf(created) + _state.value.items,
                        loaded = true,
                        sending = false,
                    )
                    // Called only on success, after the new item is already in state; on failure
                    // the caller is not notified.
                    onSent()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(sending = false, error = e.message ?: "发送失败")
                }
        }
    }

    /**
     * 删除评论：成功后本地移除该条目；失败保留并经 [CommentsUiState.error] 提示。
     */
    fun delete(id: Long) {
        viewModelScope.launch {
            runCatching { deleter(id) }
                .onSuccess {
                    // Drops every item with that id; the list is unchanged if none match.
                    _state.value = _state.value.copy(items = _state.value.items.filterNot { it.id == id })
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = e.message ?: "删除失败")
                }
        }
    }

    /** 切换反应；成功后以返回的摘要替换；进行中时忽略新的切换。 */
    fun toggleReaction(kind: String) {
        val s = _state.value
        // A non-empty busyReaction marks a toggle in flight; both outcomes restore the empty idle
        // value.
        if (s.busyReaction.isNotEmpty()) return
        _state.value = s.copy(busyReaction = kind)
        viewModelScope.launch {
            runCatching { reactionToggler(kind) }
                .onSuccess { merged ->
                    _state.value = _state.value.copy(reactions = merged, busyReaction = "")
                }
                .onFailure { e ->
                    // 未登录时直接展示原始消息，不套用通用失败文案
                    val msg = if (e is ApiError.Unauthorized) e.message else (e.message ?: "操作失败")
                    _state.value = _state.value.copy(busyReaction = "", error = msg)
                }
        }
    }
}
