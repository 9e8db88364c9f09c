/*
 * Builds a flash timeline card by handing ContentCard a rail, a language-aware tag labeler and an
 * open action bound to the item.
 */
package xyz.belrolor.app.ui.flash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.ContentCard

/**
 * 快讯时间轴卡片：带 rail 圆点的 [ContentCard]；标签按 bootstrap 与语言取词，点卡片打开详情，点标签打开标签页。
 */
@Composable
fun FlashCard(
    item: ContentItem,
    bootstrap: Bootstrap?,
    lang: AppLang,
    onOpen: (String) -> Unit,
    onOpenTag: (String) -> Unit,
    modifier: Modifier = Modifier,
    read: Boolean = false,
    first: Boolean = false,
    accent: Boolean = false,
) {
    // The labeler is rebuilt only when bootstrap or language changes, so tag text follows both
    // without a new object per recomposition.
    val tagLabel = remember(bootstrap, lang) { FlashTagLabeler(bootstrap, lang) }
    // Keyed on both callback and item, so the action always opens the item currently shown.
    val open = remember(onOpen, item) { FlashContentOpenAction(onOpen, item) }
    ContentCard(item, tagLabel, onOpenTag, true, open, modifier, rail = true, read = read, first = first, accent = accent)
}
