/*
 * Feed list texts in Chinese with English counterparts, plus two helpers. One reports whether any
 * filter is active. The other builds the empty-state title, chosen by which of coin and type are
 * set. Both helpers only read their arguments.
 */
package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.FlashCategory
import xyz.belrolor.app.i18n.AppLang

/**
 * 信息流列表规则:筛选是否激活、空状态标题与列表相关文案。
 */

/** 空状态默认标题。 */
const val FEED_EMPTY_TITLE = "暂时没有内容"

/** 列表尽头的一行字。 */
const val FEED_END_LINE = "没有更多了"

/** 引导用户去「筛选」调整条件的提示。 */
const val FEED_FILTER_HINT = "到「筛选」里可以调整币种与事件类型"

/**
 * English counterpart of FEED_EMPTY_TITLE; nothing in this file chooses between the two.
 */
const val FEED_EMPTY_TITLE_EN = "Nothing here yet"

const val FEED_END_LINE_EN = "No more items"

const val FEED_FILTER_HINT_EN = "Adjust coins and event types in Filters"

/** 筛选是否处于激活态(coin / type / topic 任一非空,或分类不是 All)。 */
fun feedFilterActive(
    coin: String,
    type: String,
    topic: String,
    category: FlashCategory,
): Boolean = coin.isNotEmpty() || type.isNotEmpty() || topic.isNotEmpty() || category != FlashCategory.All

/**
 * 空状态标题:按 coin / type 是否为空给出不同的「换个 X」引导。
 */
fun feedEmptyTitle(coin: String, type: String, lang: AppLang = AppLang.Zh): String =
    if (lang == AppLang.En) {
        // The both-set case must come first; a type set without a coin has no branch of its own
        // and gets the generic message. Topic and category are not consulted.
        when {
            coin.isNotEmpty() && type.isNotEmpty() -> "No content under “$coin” for this type — try another type or coin"
            coin.isNotEmpty() -> "No content under “$coin” — try another coin"
            else -> "No content under this filter — try another type"
        }
    } else {
        // The Chinese branches mirror the English ones in the same order.
        when {
            coin.isNotEmpty() && type.isNotEmpty() -> "「$coin」+ 这个类型下暂时没有内容，换个类型或币种试试"
            coin.isNotEmpty() -> "「$coin」名下暂时没有内容，换个币种试试"
            else -> "这个筛选条件下暂时没有内容，换个类型试试"
        }
    }
