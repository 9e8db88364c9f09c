/*
 * Defaults start in the loading state with no bitmap, no detail and no failure.
 */
package xyz.belrolor.app.ui.share

import android.graphics.Bitmap
import xyz.belrolor.app.data.ContentDetail

public data class PosterUiState(
    val loading: Boolean = true,
    val image: Bitmap? = null,
    val detail: ContentDetail? = null,
    val failed: Boolean = false,
)
