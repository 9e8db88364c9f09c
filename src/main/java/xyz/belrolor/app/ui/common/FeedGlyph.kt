package xyz.belrolor.app.ui.common

/**
 * A `when` expression over this enum must handle both Bolt and Flame.
 */
enum class FeedGlyph { Bolt, Flame }
