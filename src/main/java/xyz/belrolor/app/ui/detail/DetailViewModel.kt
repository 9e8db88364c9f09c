/*
 * Holds the detail-screen state for one slug as a single state flow. On creation it marks the item
 * read, subscribes to the bookmark and cached-detail streams, and starts separate loads for the
 * body, related items, series, AI summary and recent flash items. Each load merges only its own
 * fields by copying the current state. Only the body load ever sets an error, and it holds it back
 * once a cached copy exists. Every loader can be injected and defaults to a repository call.
 */
package xyz.belrolor.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.ApiError
import xyz.belrolor.app.data.ContentDetail
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.ContentRepository
import xyz.belrolor.app.data.Series
import xyz.belrolor.app.data.toItem

class DetailViewModel(
    private val repo: ContentRepository,
    private val slug: String,
    private val loader: suspend (String) -> Result<ContentDetail> = repo::loadDetail,
    private val relatedLoader: suspend (String, Int) -> Result<List<ContentItem>> = repo::loadRelated,
    private val seriesLoader: suspend (String) -> Result<List<Series>> = repo::loadSeriesForContent,
    private val summaryLoader: suspend (String) -> Result<String?> = repo::loadAiSummary,
    private val flashLoader: suspend (Int) -> Result<List<ContentItem>> = { repo.latestFlash(it) },
) : ViewModel() {

    private val _state = MutableStateFlow(DetailUiState())
    val state: StateFlow<DetailUiState> = _state.asStateFlow()

    init {
        // Mark read on open
        viewModelScope.launch { repo.markRead(slug) }

        viewModelScope.launch {
            repo.bookmarked(slug).collect { b ->
                _state.value = _state.value.copy(bookmarked = b)
            }
        }
        // A null emission keeps the existing detail and cached values, so an empty cache never
        // wipes a body already fetched from the network.
        viewModelScope.launch {
            repo.detailStream(slug).collect { cached ->
                _state.value = _state.value.copy(
                    detail = cached ?: _state.value.detail,
                    cached = cached ?: _state.value.cached,
                )
            }
        }
        // These five loads run concurrently and may finish in any order; since each writes through
        // copy of the latest state, none overwrites another's fields.
        load()
        loadRelated()
        loadSeries()
        loadSummary()
        loadFlash()
    }

    fun retry() = load()

    fun toggleBookmark() {
        // Falls back to the cached copy; with neither loaded yet the tap does nothing.
        val d = _state.value.detail ?: _state.value.cached ?: return
        viewModelScope.launch { repo.toggleBookmark(d.toItem()) }
    }

    /** AI 摘要属于可选辅助信息：失败绝不展示错误、不挡住正文，拿到才上屏。 */
    private fun loadSummary() {
        viewModelScope.launch {
            val s = summaryLoader(slug).getOrNull()
            if (!s.isNullOrBlank()) {
                _state.value = _state.value.copy(aiSummary = s)
            }
        }
    }

    /** "同时段流讯"：取最近 5 条 Flash 供详情页展示；失败静默，不挡正文。 */
    private fun loadFlash() {
        viewModelScope.launch {
            flashLoader(5)
                .onSuccess { flash -> _state.value = _state.value.copy(flash = flash) }
        }
    }

    /** Series context — failures are ignored (never blocks the body). */
    private fun loadSeries() {
        viewModelScope.launch {
            seriesLoader(slug)
                .onSuccess { s -> _state.value = _state.value.copy(series = s) }
        }
    }

    // Related reading; marked as loaded whether the request succeeds or fails.
    private fun loadRelated() {
        viewModelScope.launch {
            // Requests up to 6 items; relatedSettled lets the UI tell "still loading" apart from
            // "finished with nothing".
            relatedLoader(slug, 6)
                .onSuccess { r -> _state.value = _state.value.copy(related = r, relatedSettled = true) }
                .onFailure { _state.value = _state.value.copy(relatedSettled = true) }
        }
    }

    private fun load() {
        // Clears any previous error before the request starts, so a retry leaves the error state
        // at once.
        _state.value = _state.value.copy(error = null)
        viewModelScope.launch {
            loader(slug)
                .onSuccess { d ->
                    _state.value = _state.value.copy(detail = d, cached = d, error = null)
                }
                .onFailure { e ->
                    if (_state.value.cached == null) {
                        // Reached only with no cached copy; uses a fallback text when the
                        // exception has no message. With a cached copy, an Offline failure leaves
                        // error untouched and any other failure sets it to null.
                        _state.value = _state.value.copy(error = e.message ?: "加载失败")
                    } else if (e !is ApiError.Offline) {
                        // A cached copy is shown, so the error is not surfaced
                        _state.value = _state.value.copy(error = null)
                    }
                }
        }
    }
}
