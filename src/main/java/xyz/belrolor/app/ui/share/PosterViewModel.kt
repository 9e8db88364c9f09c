/*
 * Fetches the detail for one slug, renders it into a poster bitmap off the main thread, and
 * publishes loading, result and failure through a single state flow. Construction starts the first
 * draw, and calling draw again retries with the same inputs. The bitmap stays in state until the
 * ViewModel is cleared.
 */
package xyz.belrolor.app.ui.share

import android.content.Context
import android.graphics.Bitmap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull

import xyz.belrolor.app.data.ContentRepository
import xyz.belrolor.app.i18n.AppLang

/**
 * 海报 ViewModel：拉取详情 → 后台线程渲染位图。
 * 位图仅在 ViewModel 清理时回收。
 */
class PosterViewModel(
    private val repo: ContentRepository,
    private val slug: String,
    private val appContext: Context,
    private val typeLabel: (String) -> String,
    private val lang: AppLang = AppLang.Zh,
) : ViewModel() {

    /**
     * Every update copies the current value, so fields a step does not touch keep their earlier
     * contents.
     */
    private val _state = MutableStateFlow(PosterUiState())
    val state: StateFlow<PosterUiState> = _state.asStateFlow()

    init {
        draw()
    }

    fun draw() {
        // Clearing failed lets a retry show loading instead of the old error, while the previous
        // image and detail stay until replaced.
        _state.value = _state.value.copy(loading = true, failed = false)
        viewModelScope.launch {
            // 先取详情流中已有的数据；没有再兜底加载。
            val detail = repo.detailStream(slug).firstOrNull()
                ?: repo.loadDetail(slug).getOrNull()
            // Both sources gave nothing, so rendering is skipped.
            if (detail == null) {
                _state.value = _state.value.copy(loading = false, failed = true)
                return@launch
            }
            val bitmap: Bitmap? = withContext(Dispatchers.Default) {
                // Any exception while rendering becomes a null bitmap, which the final update
                // reports as failed while still storing detail.
                runCatching {
                    renderPoster(
                        context = appContext,
                        d = detail,
                        typeLabel = typeLabel(detail.eventType),
                        webBase = "https://poster-site.example",
                        lang = lang,
                    )
                }.getOrNull()
            }
            _state.value = _state.value.copy(
                loading = false,
                image = bitmap,
                detail = detail,
                failed = bitmap == null,
            )
        }
    }

    override fun onCleared() {
        // 页面销毁才回收（旋转屏不销毁，位图跨配置保留）。
        _state.value.image?.takeIf { !it.isRecycled }?.recycle()
        super.onCleared()
    }
}
