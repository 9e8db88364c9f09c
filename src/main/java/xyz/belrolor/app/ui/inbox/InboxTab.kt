/*
 * Declares four inbox tabs, each with its display label.
 */
package xyz.belrolor.app.ui.inbox

/** inbox tab 及其展示名. */
private enum class InboxTab(val label: String) {
    All("全部"),
    Major("重大"),
    System("系统"),
    Notification("通知"),
}
