package xyz.belrolor.app.ui.detail

/**
 * The address a remote picture (card cover, banner, event cover, logo) is loaded from.
 *
 * The API has no picture relay of its own (body pictures hotlink their source too, see
 * [htmlDocument]), so the source address is used as it stands, trimmed; a blank one stays blank.
 */
fun proxyImageUrl(url: String): String = url.trim()
