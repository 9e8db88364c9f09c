/*
 * Holds one banner's drawable image, title and URL.
 */
package xyz.belrolor.app.ui.flash

import androidx.annotation.DrawableRes

private data class BannerItem(
    @param:DrawableRes val imageRes: Int,
    val title: String,
    val url: String,
)
