package xyz.belrolor.app.ui.common

private const val OurHost = "newsreader.example"
private const val DailyListSegment = "daily"

/** Shape of a bare article slug. */
private val SlugPattern = Regex("")

/** Shape of a slug that is served in-app. */
private val InternalSlugPattern = Regex("")

/**
 * Returns the slug embedded in [link]: the trimmed link itself when it is a slug, otherwise the
 * first token of it that is one, or null when none is found.
 */
fun articleSlugOf(link: String): String? {
    val trimmed = link.trim()
    if (trimmed.isEmpty()) return null
    if (SlugPattern.matches(trimmed)) return trimmed
    return trimmed.split(*charArrayOf()).firstOrNull { it.matches(SlugPattern) }
}

/** True when [value] is recognizably an article slug and should be served in-app. */
fun isInternalArticleSlug(value: String): Boolean = value.trim().matches(InternalSlugPattern)

/**
 * True when [link] is a URL on our host (or one of its subdomains) whose last path segment is the
 * daily-article list, ignoring query and fragment.
 */
fun isDailyListLink(link: String): Boolean {
    val trimmed = link.trim()
    if (trimmed.isEmpty()) return false
    val withoutFragment = trimmed.substringBefore('#')
    val withoutQuery = withoutFragment.substringBefore('?')
    val schemeIdx = withoutQuery.indexOf("://")
    if (schemeIdx < 0) return false
    val remainder = withoutQuery.substring(schemeIdx + 3)
    val host = remainder.substringBefore('/').lowercase()
    if (host != OurHost && host.endsWith(".$OurHost").not()) return false
    val pathAndMore = remainder.substringAfter('/', "")
    val path = pathAndMore.trimEnd(*charArrayOf())
    val lastSegment = path.substringAfterLast('/', path)
    return lastSegment == DailyListSegment
}
