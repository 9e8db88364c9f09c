package xyz.belrolor.app.settings

/** Recent search queries, stored newline-separated in one pref key. */
const val HISTORY_SEP = "\n"
const val MAX_SEARCH_HISTORY = 10

/** Stored prefs value -> ordered queries, newest first. Empty lines are dropped. */
fun decodeHistory(raw: String?): List<String> =
    raw?.split(HISTORY_SEP)?.filter { it.isNotEmpty() } ?: emptyList()

fun encodeHistory(items: List<String>): String = items.joinToString(HISTORY_SEP)

/**
 * Records a query, trimmed and with whitespace runs collapsed to one space; a blank query leaves
 * the history unchanged. A query that starts with the newest entry (case-insensitive) replaces it
 * in place; any other query is put in front, with case-insensitive duplicates removed and the
 * list cut to [cap].
 */
fun nextHistory(old: List<String>, raw: String, cap: Int): List<String> {
    // Collapsing whitespace first makes "a  b" and "a b" count as duplicates and keeps newlines
    // out of the stored entries.
    val q = raw.trim().replace(Regex("\\s+"), " ")
    if (q.isEmpty()) return old
    // Extends the newest entry: replace it in place.
    old.firstOrNull()?.let { n0 ->
        if (q.startsWith(n0, ignoreCase = true)) {
            // Typing "btc" then "btc price" keeps one entry. This path skips the cap, so the list
            // length is unchanged.
            return listOf(q) + old.drop(1)
        }
    }
    // Otherwise prepend, dropping any existing copy of the same text.
    val rest = old.filterNot { it.equals(q, ignoreCase = true) }
    // The cap applies after prepending, so the oldest entry is dropped.
    return (listOf(q) + rest).take(cap)
}
