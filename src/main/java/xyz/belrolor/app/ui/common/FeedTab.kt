package xyz.belrolor.app.ui.common

/**
 * One chip of a [FeedTabRow]: the [key] sent back on selection and the [label] shown.
 */
data class FeedTab(val key: String, val label: String)
