package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.i18n.AppLang

/** English strings for the Discover and funding feeds, keyed by the Chinese text. */
private val DISCOVER_EN = mapOf(
    "往期回顾" to "Past events",
    "到这里就是全部活动了" to "That's all the events",
    "暂时没有活动" to "No events yet",
    "下拉可以重新拉一次清单" to "Pull down to refresh the list",
    "网络不可用，显示的是已拉到的清单" to "Offline — showing the list fetched earlier",
    "活动加载失败" to "Couldn't load events",
    // Financing funding feed — same contract as the discover entries above.
    "暂时没有融资数据" to "No funding data yet",
    "下拉可以重新拉一次" to "Pull down to refresh",
    "到这里就是全部融资了" to "That's all the funding rounds",
    "融资加载失败" to "Couldn't load funding data",
    "网络不可用，显示的是已拉到的数据" to "Offline — showing data fetched earlier",
    "线上活动" to "Online event",
    "免费" to "Free",
    "去报名" to "Register",
)

/**
 * Keys must match the Chinese constants exactly. If a constant such as DISCOVER_PAST_SECTION
 * changes without its entry, the Chinese text is shown in English mode.
 */
fun discoverCopyEn(zh: String): String = DISCOVER_EN[zh] ?: zh

/** Lang-dispatch convenience for the feed-self-owned strings. */
fun discoverCopy(zh: String, lang: AppLang): String =
    if (lang == AppLang.En) discoverCopyEn(zh) else zh
