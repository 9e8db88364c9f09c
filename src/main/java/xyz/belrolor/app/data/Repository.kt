/*
 * Holds the size caps for lightweight lists, a banner position key, and a mapper that turns a
 * ContentDetail into a ContentCacheRow.
 */
package xyz.belrolor.app.data

// 轻量列表限数
const val FLASH_RAIL_LIMIT = 5
const val HOT_RANK_LIMIT = 6
const val DAILY_LIMIT = 2
const val RELATED_LIMIT = 6
const val BANNER_POSITION_NEWS_TOP = "news_top"

/**
 * Coins and tags are packed with encodeTokens, publishedAt is kept both as given and as its
 * parseEpoch value, and the caller's detailJson is stored next to the flattened fields.
 */
fun ContentDetail.toCacheRowFromDetail(detailJson: String): ContentCacheRow = ContentCacheRow(
    slug = slug, contentId = id, col = col, eventType = eventType, title = title, summary = summary,
    coins = encodeTokens(coins), tags = encodeTokens(tags), gate = gate,
    sourceName = sourceName, sourceUrl = sourceUrl, coverUrl = coverUrl, imageUrl = imageUrl,
    publishedAt = publishedAt, publishedAtEpoch = parseEpoch(publishedAt),
    contentVersion = contentVersion, detailJson = detailJson,
)
