package xyz.belrolor.app.settings

/**
 * 推送等级. 提醒是体验而非信息:
 * "内容照常进 App 内信息中心, 只是是否打断你的区别" — 关推送 ≠ 漏掉内容.
 */
enum class PushTier(
    /** 设置页/引导页展示名 */
    val label: String,
    /** 说明句(灰字小号). */
    val hint: String,
) {
    /**
     * Only tier here that interrupts; content still reaches the in-app center under either tier.
     */
    MajorOnly("仅重大事件", "上币、被盗、监管处罚这类才打断你"),
    Off("关闭推送", "内容照常进 App 内的消息中心，只是不弹通知");
}
