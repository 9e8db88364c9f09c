package xyz.belrolor.app.ui.settings

/**
 * Push preference options for the settings screen.
 */
enum class PushPreferenceOption(val label: String, val hint: String) {
    /**
     * Entries are in declaration order, so reordering them changes their ordinal values.
     */
    All("全部推送", "所有快讯和事件"),
    MajorOnly("仅重大", "只推送 L2 重大事件"),
    Off("关闭", "不接收推送"),
}
