/*
 * Lists the settings page sections in declaration order, each with its display title.
 */
package xyz.belrolor.app.ui.settings

/** 设置页的各个分区及其标题。 */
enum class SettingsSection(val title: String) {
    Push("推送与通知"),
    ApplyColumn("申请专栏"),
    Bookmark("我的收藏"),
    Reading("我的阅读"),
    Preferences("偏好设置"),
    Data("数据与存储"),
    Help("帮助与反馈"),
    About("关于哈希视野"),
}
