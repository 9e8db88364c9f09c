package xyz.belrolor.app.ui.flash

/** Feed column filter: [value] is the wire value, [label] the display label. */
enum class ColumnFilter(val value: String, val label: String) { Flash("flash", "快讯"), News("news,deep", "资讯") }
