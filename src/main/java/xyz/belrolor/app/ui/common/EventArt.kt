/*
 * Maps a backend event type to an illustration drawable: eventArtKey reduces the type to an
 * EventArtKey, then the key picks the light or dark variant.
 */
package xyz.belrolor.app.ui.common

import androidx.annotation.DrawableRes
import xyz.belrolor.app.R

/**
 * 事件分类插画：资讯卡片的静态缩略图。
 *
 * 键只取自后端给出的 `event_type`，不解析标题文案；视觉层一律通过键查表。
 *
 * 明暗各一组：`dark` 为真时取 `_dark` 变体。
 */
object EventArt {
    /**
     * The when covers every EventArtKey, so a new key needs a branch here; unrecognised event
     * types arrive as Default.
     */
    @DrawableRes
    fun of(eventType: String, dark: Boolean): Int =
        when (eventArtKey(eventType)) {
            EventArtKey.Listing -> if (dark) R.drawable.illu_listing_dark else R.drawable.illu_listing
            EventArtKey.Market -> if (dark) R.drawable.illu_market_dark else R.drawable.illu_market
            EventArtKey.Security -> if (dark) R.drawable.illu_security_dark else R.drawable.illu_security
            EventArtKey.Regulation -> if (dark) R.drawable.illu_regulation_dark else R.drawable.illu_regulation
            EventArtKey.People -> if (dark) R.drawable.illu_people_dark else R.drawable.illu_people
            EventArtKey.Funding -> if (dark) R.drawable.illu_funding_dark else R.drawable.illu_funding
            EventArtKey.Default -> if (dark) R.drawable.illu_default_dark else R.drawable.illu_default
        }
}
