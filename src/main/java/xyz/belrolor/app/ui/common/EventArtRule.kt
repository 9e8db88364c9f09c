package xyz.belrolor.app.ui.common

/**
 * 事件分类 → 插画键。只看后端给的 `event_type`，绝不解析标题文案。
 */
fun eventArtKey(eventType: String): EventArtKey = when (eventType) {
    "tge", "data_release", "etf", "market", "unlock", "onchain" -> EventArtKey.Market
    "bankruptcy", "regulatory_penalty", "lawsuit",
    "regulatory_policy" -> EventArtKey.Regulation
    "people" -> EventArtKey.People
    "ma", "partnership", "funding" -> EventArtKey.Funding
    "hack", "exploit", "depeg", "security" -> EventArtKey.Security
    "suspend_withdrawal", "listing", "vote", "fork", "product", "airdrop", "delist" -> EventArtKey.Listing
    else -> EventArtKey.Default
}
