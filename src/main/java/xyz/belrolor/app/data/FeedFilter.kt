package xyz.belrolor.app.data

/**
 * Feed predicate for a cached row: a predicate the caller didn't supply is skipped
 * (passes). The row's comma-joined coin and tag columns are decoded before matching.
 */
fun ContentCacheRow.matchesFeed(
    col: String = "",
    coin: String = "",
    type: String = "",
    tag: String = "",
    notTag: String = "",
    anyOfTypes: Collection<String> = emptyList(),
    category: FlashCategory = FlashCategory.All,
): Boolean = rowPasses(
  this.col,
  decodeTokens(this.coins),
  this.eventType,
  decodeTokens(this.tags),
  col,
  coin,
  type,
  tag,
  notTag,
  anyOfTypes,
  category,
)
