/*
 * Keeps each navigation pattern, whose braces name its arguments, beside a builder that fills them
 * into a concrete path; tokenOf reverses the split that tag makes.
 */
package xyz.belrolor.app.ui

/** Route table — paths + arg helpers. */
object Route {
    const val FLASH = "flash"
    const val NEWS = "news"
    const val DAILIES = "dailies"
    const val DISCOVER = "discover"
    const val INBOX = "inbox"
    const val DETAIL = "detail/{slug}"
    const val TAG = "tag/{dim}/{key}"
    const val SERIES = "series/{slug}"
    const val DAILY = "daily/{day}?slot={slot}"
    const val EVENT = "event/{eventId}"
    const val SETTINGS = "settings"
    const val LOGIN = "login"
    const val POSTER = "poster/{slug}"
    const val REPORT = "report/{slug}"
    const val CALENDAR = "calendar"

    fun detail(slug: String) = "detail/$slug"
    /**
     * Splits at the first colon only, so "topic:ai:x" gives "tag/topic/ai:x". With no colon, or
     * with one at index 0, the whole token goes under the other dimension, so ":x" gives
     * "tag/other/:x".
     */
    fun tag(token: String) = token.indexOf(':').let { i ->
        if (i <= 0) "tag/other/$token" else "tag/${token.substring(0, i)}/${token.substring(i + 1)}"
    }
    fun series(slug: String) = "series/$slug"
    /**
     * An empty slot leaves out the query, which matches the optional slot in DAILY.
     */
    fun daily(day: String, slot: String = "") =
        if (slot.isEmpty()) "daily/$day" else "daily/$day?slot=$slot"
    fun event(eventId: Long) = "event/$eventId"
    fun poster(slug: String) = "poster/$slug"
    fun report(slug: String) = "report/$slug"

    /** Rebuild the `<dim>:<key>` tag token from a route's args (other dim drops the prefix). */
    fun tokenOf(dim: String, key: String) = if (dim == "other") key else "$dim:$key"
}
