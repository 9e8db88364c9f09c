package xyz.belrolor.app.data

/* =========================================================================
 *  Client-side feed filter predicates.
 * ========================================================================= */

const val AI_TOPIC_TAG = "k:ai"
const val FEED_PAGE_SIZE = 30
const val NEWS_TOPIC_TABS = 8
const val ThinViewMinItems = 8
const val TopUpMaxPages = 6

/** Event types counted as funding coverage (funding rounds and M&A). */
val FUNDING_EVENT_TYPES: Set<String> = setOf("funding", "ma")

/** Encode tokens to a comma-joined column string: tokens are trimmed and blanks
 * dropped, so `[" BTC ", ""]` → `"BTC"`. */
fun encodeTokens(tokens: Collection<String>): String =
  tokens.filter { it.isNotBlank() }.joinToString(",") { it.trim() }

/** Decode a comma-joined token column string into its trimmed non-empty tokens
 * (preserves order). */
fun decodeTokens(column: String): List<String> =
  column.split(',').map { it.trim() }.filter { it.isNotEmpty() }

/** Whether an event type counts as funding coverage. */
fun isFundingEvent(eventType: String): Boolean = eventType in FUNDING_EVENT_TYPES

/* =========================================================================
 *  The pure boolean predicates. An empty predicate is skipped (passes).
 * ========================================================================= */

/** Passes when `tag` is empty or present in [tags], and `notTag` is empty or absent
 * from [tags]. */
fun tagMatches(tags: List<String>, tag: String, notTag: String): Boolean {
  // Matching is exact and case-sensitive. If tag and notTag are the same non-empty token, every
  // row fails.
  if (tag.isNotEmpty() && tag !in tags) return false
  if (notTag.isNotEmpty() && notTag in tags) return false
  return true
}

/** All = no matcher; Funding = funding/M&A coverage; Ai = the `k:ai` tag;
 * Crypto = neither Ai nor Funding. */
fun flashCategoryMatches(cat: FlashCategory, eventType: String, tags: List<String>): Boolean =
  when (cat) {
    FlashCategory.All -> true
    FlashCategory.Ai -> tagMatches(tags, AI_TOPIC_TAG, "")
    FlashCategory.Funding -> isFundingEvent(eventType)
    // Crypto is the complement of the other two, so a funding row tagged k:ai counts as both Ai
    // and Funding but never as Crypto. The recursion stops after one level because Ai and Funding
    // never recurse.
    FlashCategory.Crypto -> !flashCategoryMatches(FlashCategory.Ai, eventType, tags) &&
      !flashCategoryMatches(FlashCategory.Funding, eventType, tags)
  }

/** News topic-tab match: the topic token is applied as the tag include. */
fun newsTopicMatches(tags: List<String>, topicToken: String): Boolean =
  tagMatches(tags, topicToken, "")

/** Build the News-topic tab's [ServerFilter]. The topic token goes in `tag` (include);
 * an empty topic passes an empty tag (no filter). */
fun newsServerFilter(topic: String): ServerFilter =
  ServerFilter(tag = topic, notTag = "", anyOfTypes = emptyList())

/** The [ServerFilter] for a flash category. Ai includes `k:ai`; Crypto excludes `k:ai`;
 * Funding filters to the funding event types. All ships no predicate. */
fun flashServerFilter(category: FlashCategory): ServerFilter = when (category) {
  FlashCategory.All -> ServerFilter(tag = "", notTag = "", anyOfTypes = emptyList())
  FlashCategory.Ai -> ServerFilter(tag = AI_TOPIC_TAG, notTag = "", anyOfTypes = emptyList())
  FlashCategory.Funding -> ServerFilter(tag = "", notTag = "", anyOfTypes = FUNDING_EVENT_TYPES.toList())
  FlashCategory.Crypto -> ServerFilter(tag = "", notTag = AI_TOPIC_TAG, anyOfTypes = emptyList())
}

/** Feed predicate for a content item; items carry no column filter, so it is empty. */
fun ContentItem.matchesFeed(
  coin: String = "",
  type: String = "",
  tag: String = "",
  notTag: String = "",
  anyOfTypes: Collection<String> = emptyList(),
  category: FlashCategory = FlashCategory.All,
): Boolean = rowPasses(col, coins, eventType, tags, "", coin, type, tag, notTag, anyOfTypes, category)

/* =========================================================================
 *  The combined predicate. An empty predicate passes (skipped). [colFilter] is a
 *  comma-joined list of allowed columns matched against the row's own [col].
 * ========================================================================= */

internal fun rowPasses(
  col: String,
  coins: List<String>,
  eventType: String,
  tags: List<String>,
  colFilter: String,
  coin: String,
  type: String,
  tag: String,
  notTag: String,
  anyOfTypes: Collection<String>,
  category: FlashCategory,
): Boolean {
  // Empty tokens are dropped when decoding, so a row whose col is empty never passes a non-empty
  // column filter.
  if (colFilter.isNotEmpty() && col !in decodeTokens(colFilter)) return false
  // The coin must equal one decoded token exactly, so "btc" does not match "BTC".
  if (coin.isNotEmpty() && coin !in coins) return false
  if (type.isNotEmpty() && eventType != type) return false
  // This check and the single type check both apply, so a type outside anyOfTypes makes every row
  // fail.
  if (anyOfTypes.isNotEmpty() && eventType !in anyOfTypes) return false
  if (!tagMatches(tags, tag, notTag)) return false
  // The category runs after the explicit tag checks on the same tags, so tag "k:ai" combined with
  // Crypto never passes.
  return flashCategoryMatches(category, eventType, tags)
}
