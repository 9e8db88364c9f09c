/*
 * Builds the chip lists for the feed screens, where each FeedTab pairs a key with a display label.
 * Keys are the same in both languages and only labels switch: AppLang.En picks the English text,
 * and every other language gets the Chinese text. The flash and discover lists are fixed. The news
 * and calendar lists add a leading empty-key tab in front of server or caller data, after dropping
 * empty entries. English labels for tag tokens come from tagTokenLabel. English calendar types
 * come from CALENDAR_TYPE_LABEL_EN, and the raw value is used when the table has no entry.
 */
package xyz.belrolor.app.ui.common

import java.util.Locale
import xyz.belrolor.app.data.FlashCategory
import xyz.belrolor.app.data.PopularTag
import xyz.belrolor.app.i18n.AppLang

/** 统一分页规则：各列表页的分类/分页 chips 都在这里算，调用方只"消费"这份规则。 */

// ── 全市场速览（flash）─────────────────────────────────────────────

/** 顶部固定第一格「全部」：key 与 [FlashCategory] 的枚举名一致。 */
val FlashFeedTabs = listOf(
    FeedTab("All", "全部"),
    FeedTab("Crypto", "加密货币"),
    FeedTab("Ai", "AI"),
    FeedTab("Funding", "投融资"),
)

/** 当前选中分类 → key。 */
fun flashTabOf(category: FlashCategory): String = category.name

/** key → 分类；未知 key 回落到 [FlashCategory.All]。 */
fun flashCategoryOf(key: String): FlashCategory =
    FlashCategory.values().firstOrNull { it.name == key } ?: FlashCategory.All

// ── 热点追踪（news）─────────────────────────────────────
// 「精选」= 空 tag；其余 tab = 服务端热门标签。

/** 精选 tab 的 key：空串。 */
const val NEWS_TAB_ALL = ""

/** 头部标签。 */
const val NEWS_TAB_ALL_LABEL = "精选"

// ── 日历·活动 ─────────────────────────────────────

/** 首格"全部"。 */
const val CALENDAR_TAB_ALL = ""
/**
 * This is the Chinese label for the empty-key first calendar tab. In English, calendarTabsOf uses
 * a literal "All" in its place.
 */
const val CALENDAR_TAB_ALL_LABEL = "全部"

// ── 投资热点（discover）─────────────────────────────

/** discover 第一个 tab：会议活动。 */
const val DISCOVER_TAB_EVENT = "event"

/** discover 第二个 tab：近期融资。 */
const val DISCOVER_TAB_FINANCING = "financing"

/** 投资热点 chips：会议活动 / 近期融资（顺序即展示顺序）。 */
val DiscoverFeedTabs = listOf(
    FeedTab(DISCOVER_TAB_EVENT, "会议活动"),
    FeedTab(DISCOVER_TAB_FINANCING, "近期融资"),
)

// ── 语言化 ────────────────────────────────────────────────────────
// zh → 上面的中文；en → 下面的英文镜像。key 不变，只换展示名。

/** 全市场速览 chips（中文 = [FlashFeedTabs]）。 */
val FlashFeedTabsEn = listOf(
    FeedTab("All", "All"),
    FeedTab("Crypto", "Crypto"),
    FeedTab("Ai", "AI"),
    FeedTab("Funding", "Funding"),
)

/**
 * Both lists have the same keys in the same order, so a key from flashTabOf still matches after
 * the language changes.
 */
fun flashTabs(lang: AppLang): List<FeedTab> =
    if (lang == AppLang.En) FlashFeedTabsEn else FlashFeedTabs

/** 精选标签的英文（中文 = [NEWS_TAB_ALL_LABEL]「精选」）。 */
const val NEWS_PICK_LABEL_EN = "Featured"

/** 🔥 热度徽标（中英共用）。 */
const val NEWS_PICK_FLAME = "🔥"

/** 专名的固定大小写写法（按小写词查）。 */
private val TAG_TOKEN_CASE = mapOf(
    "defi" to "DeFi", "cefi" to "CeFi", "gamefi" to "GameFi", "web3" to "Web3",
    "rwa" to "RWA", "usdt" to "USDT", "usdc" to "USDC", "btc" to "BTC", "eth" to "ETH",
    "sol" to "SOL", "nft" to "NFT", "ai" to "AI", "dao" to "DAO", "dex" to "DEX",
    "cex" to "CEX", "l2" to "L2", "l1" to "L1", "etf" to "ETF",
)

/** 标签 token（如 `topic:defi`）的英文展示名。
 *  规则：剥小写前缀（如 "t:"）→ 按 - / _ 拆词 → 专名查表 → 1~3 位小写字母数字全大写 → 其余首字母大写，以空格拼接。 */
fun tagTokenLabel(token: String): String =
    token.replace(Regex("^[a-z]+:"), "").split('-', '_').filter { it.isNotEmpty() }
        .joinToString(" ") { w ->
            val lower = w.lowercase(Locale.ROOT)
            // The word is looked up by its lowercase form, so "topic:defi-lending" becomes "DeFi
            // Lending": "topic:" is stripped, "defi" is found in the table, and "lending" is
            // capitalised.
            TAG_TOKEN_CASE[lower] ?: when {
                // The match runs on the original word, so only already-lowercase words are
                // upper-cased here: "op" becomes "OP", but "Op" goes on to the next branch and
                // stays "Op".
                w.matches(Regex("^[a-z0-9]{1,3}$")) -> w.uppercase(Locale.ROOT)
                // Only the first character is upper-cased and the rest is kept, so "layer2s"
                // becomes "Layer2s".
                w.isNotEmpty() -> w.substring(0, 1).uppercase(Locale.ROOT) + w.substring(1)
                else -> w
            }
        }

/**
 * Any language other than En falls back to the Chinese "精选" label.
 */
fun newsPickLabel(lang: AppLang): String =
    if (lang == AppLang.En) NEWS_PICK_LABEL_EN else NEWS_TAB_ALL_LABEL

/** 「精选」固定第一格 + 服务端热门标签（只取有 tag、有标签且有命中的）。en 下标签名由 token 英文化。 */
fun newsTabsOf(popular: List<PopularTag>, lang: AppLang = AppLang.Zh): List<FeedTab> =
    listOf(FeedTab(NEWS_TAB_ALL, newsPickLabel(lang))) +
        popular.filter { it.tag.isNotEmpty() && it.label.isNotEmpty() && it.hits > 0 }
            .map { FeedTab(it.tag, if (lang == AppLang.En) tagTokenLabel(it.tag) else it.label) }

/** 日历分类 chips：首格"全部" + 调用方给的非空类型（顺序照给）。
 *  zh 用调用方回调标签；en 查英文类型表，查不到用原值。 */
fun calendarTabsOf(types: List<String>, labelOf: (String) -> String, lang: AppLang = AppLang.Zh): List<FeedTab> =
    listOf(FeedTab(CALENDAR_TAB_ALL, if (lang == AppLang.En) "All" else CALENDAR_TAB_ALL_LABEL)) +
        types.filter { it.isNotEmpty() }.map {
            // In English the type is looked up exactly as given, with no lowercasing, unlike
            // calendarTypeLabel. So "Unlock" shows as "Unlock", while "unlock" shows as "Token
            // Unlock".
            FeedTab(it, if (lang == AppLang.En) (CALENDAR_TYPE_LABEL_EN[it] ?: it) else labelOf(it))
        }

/** 单个日历事件类型的展示名：en 按小写查英文表，其余情况原样返回。 */
fun calendarTypeLabel(category: String, lang: AppLang): String =
    if (lang == AppLang.En) CALENDAR_TYPE_LABEL_EN[category.lowercase(Locale.ROOT)] ?: category else category

/** 时间线卡类型标签：空值 → 空串；zh 用后端展示名 [zhLabel]（缺则原值）；
 *  en 先按小写查日历类型表，查不到按话题 token 规则（[tagTokenLabel]）英文化。 */
fun eventTypeLabel(value: String, zhLabel: String?, lang: AppLang): String {
    // A whitespace-only value also counts as blank and yields an empty string in both languages.
    if (value.isBlank()) return ""
    // A null zhLabel falls back to the raw value, but an empty zhLabel is returned as it is.
    if (lang != AppLang.En) return zhLabel ?: value
    // Adding "t:" means tagTokenLabel strips only that prefix, so a value like "token-burn"
    // becomes "Token Burn" and any prefix inside the value itself is kept.
    return CALENDAR_TYPE_LABEL_EN[value.lowercase(Locale.ROOT)] ?: tagTokenLabel("t:$value")
}

/** 日历类型的英文展示名。 */
private val CALENDAR_TYPE_LABEL_EN = mapOf(
    "unlock" to "Token Unlock", "listing" to "Listing", "tge" to "TGE", "delist" to "Delisting",
    "upgrade" to "Upgrade", "governance" to "Governance", "vote" to "Governance Vote",
    "fork" to "Fork", "conference" to "Conference", "earnings" to "Earnings", "macro" to "Macro",
    "airdrop" to "Airdrop", "halving" to "Halving", "mainnet" to "Mainnet Launch", "other" to "Other",
)

/** discover 投资热点 chips（中文 = [DiscoverFeedTabs]）。 */
val DiscoverFeedTabsEn = listOf(
    FeedTab(DISCOVER_TAB_EVENT, "Events"),
    FeedTab(DISCOVER_TAB_FINANCING, "Funding"),
)

/**
 * Both lists share the DISCOVER_TAB_* keys, so the selected key stays valid when the language
 * changes.
 */
fun discoverTabs(lang: AppLang): List<FeedTab> =
    if (lang == AppLang.En) DiscoverFeedTabsEn else DiscoverFeedTabs
