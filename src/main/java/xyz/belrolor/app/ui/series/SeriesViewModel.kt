/*
 * Loads one series by slug through loader at construction and again on retry, publishing progress,
 * detail or error through a single state flow.
 */
package xyz.belrolor.app.ui.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.SeriesDetail

/**
 * ViewModel for the Series detail screen. Loads the [SeriesDetail]
 * for [slug] through [loader] and exposes it as [SeriesUiState].
 */
class SeriesViewModel(
    private val slug: String,
    private val loader: suspend (String) -> Result<SeriesDetail>,
) : ViewModel() {
    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        // Clears the previous error but keeps any detail already shown while the request runs.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Success replaces the whole state, dropping any old error; failure keeps the previous
            // detail and falls back to a fixed message when the exception has none.
            loader(slug).fold(
                onSuccess = { detail ->
                    _state.value = SeriesUiState(detail = detail, loading = false, error = null)
                },
                onFailure = { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = e.message ?: "加载失败",
                    )
                },
            )
        }
    }
}
