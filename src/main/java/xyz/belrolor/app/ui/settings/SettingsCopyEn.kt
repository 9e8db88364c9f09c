/*
 * Turns Chinese settings-screen text into English by exact lookup in a private map whose keys are
 * the Chinese strings themselves, so callers pass the Chinese literal they already show.
 * settingsCopy is the language switch: it reaches the map only for AppLang.En, and every other
 * language gets the input back. Section titles are keyed by the SettingsSection title values
 * rather than literals, so those entries match only the exact strings that SettingsSection holds.
 * Because the map is a top-level private val, it is built once on first use of this file and
 * shared by both functions; nothing mutates it afterwards.
 */
package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.i18n.AppLang

// 设置页英文词表：键是中文原文，值是对应英文。查表未命中时回退原文。
// 表中同一个键出现多次时，以后出现的一条为准。
private val SETTINGS_EN: Map<String, String> = mapOf(
    SettingsSection.Push.title to "Push & Notifications",
    SettingsSection.ApplyColumn.title to "Write for BELROLOR",
    SettingsSection.Bookmark.title to "Bookmarks",
    SettingsSection.Reading.title to "My Reading",
    SettingsSection.Preferences.title to "Preferences",
    SettingsSection.Data.title to "Data & Storage",
    SettingsSection.Help.title to "Help & Feedback",
    SettingsSection.About.title to "About BELROLOR",
    "内容与推送" to "Content & Push",
    "阅读" to "Reading",
    "外观与设备" to "Appearance & Device",
    "关于" to "About",
    "语言" to "Language",
    "跟随系统" to "System",
    "浅色" to "Light",
    "深色" to "Dark",
    "小" to "Small",
    "标准" to "Default",
    "大" to "Large",
    "特大" to "Extra large",
    "深色模式" to "Dark mode",
    "字体大小" to "Text size",
    "触感反馈" to "Haptics",
    "震动" to "Vibration",
    "切换标签、改动设置时轻微震一下" to "A light tap when switching tabs or changing settings",
    "即将上线" to "Coming soon",
    "本机数据" to "On this device",
    "占用空间" to "Storage",
    "清理" to "Clear",
    "已读标记" to "Read marks",
    "本机数据文件" to "Local data files",
    "网络与图片缓存" to "Network & image cache",
    "离线正文" to "Offline articles",
    "消息中心" to "Notification inbox",
    "清除网络与图片缓存" to "Clear network & image cache",
    "下次浏览时按需重新下载，收藏与已读都不动。" to "Downloads again on demand. Bookmarks and read marks are untouched.",
    "清除缓存" to "Clear cache",
    "已清除网络与图片缓存" to "Network & image cache cleared",
    "读取中" to "Reading",
    "清除离线正文" to "Clear offline articles",
    "只删联网浏览时顺手存下的正文，下次刷到同一批会自动补回来。收藏、已读标记与消息中心都不动。" to "Removes only articles saved while browsing online; they come back next time you read them. Bookmarks, read marks and the inbox are untouched.",
    "已清除离线正文" to "Offline articles cleared",
    "条款与反馈" to "Terms & feedback",
    "联系与外部" to "Contact & elsewhere",
    "用户协议" to "Terms of Service",
    "隐私政策" to "Privacy Policy",
    "问题反馈" to "Feedback",
    "邮箱" to "Email",
    "分享 App" to "Share the app",
    "官网" to "Website",
    "资讯站" to "News site",
    "版本" to "Version",
    "运营与联系" to "Operator & contact",
    "当前版本" to "Current version",
    "运营主体" to "Operator",
    "纠错与下架请求" to "Corrections & takedowns",
    "在信息流之外，团队产出深度研报与深度访谈，服务区块链从业者、投资者与爱好者。内容来自公开资讯源与交易所公告，经自动化管线处理后呈现，均署名并附原文链接；未核实项不对外发布。" to "Beyond the feed, our team produces in-depth research and interviews for blockchain practitioners, investors and enthusiasts. Content comes from public sources and exchange announcements, goes through an automated pipeline, and is always credited with a link to the original; unverified items are not published.",
    "本站不提供交易、返佣、存款引导或收益承诺，信息仅供查阅参考，不构成投资建议。" to "This site does not offer trading, rebates, deposit incentives or return promises. All information is for reference only and is not investment advice.",
    "ICP 备案：不适用（境外主体、境外部署）。" to "ICP filing: not applicable (offshore entity, offshore hosting).",
    "本周阅读" to "Read this week",
    "新增收藏" to "New bookmarks",
    "连续天数" to "Day streak",
    "近 7 日" to "Last 7 days",
    "读得最多的标签" to "Most-read tags",
    "本周读完" to "Finished this week",
    "这周还没有读完一条。读满一条，这里就会长出你的第一根柱子。" to "Nothing finished this week yet. Finish one article and your first bar appears here.",
    "还没有收藏" to "No bookmarks yet",
    "在正文页底部的操作条点「收藏」，读到的好内容就会存到这一屏。" to "Tap Bookmark on the bar at the bottom of an article and it lands here.",
    "消息中心" to "Notifications",
    "全部已读" to "Mark all read",
    "还没有收到内容" to "Nothing here yet",
    "推送到达后写在这里，最多留 300 条；静默时段里不弹的那些也在这里。" to "Push notifications land here, up to 300; quiet-hour pushes that stayed silent are here too.",
    "静默时段与提醒方式" to "Quiet hours and alerts",
    "收藏与已读" to "Bookmarks and read marks",
    "条数与连续天数" to "Counts and streak",
    "申请开设专栏" to "Apply to write a column",
    "主题、字号、触感" to "Theme, text size, haptics",
    "离线与清理" to "Offline and cleanup",
    "协议与反馈" to "Terms and feedback",
    "版本与声明" to "Version and notices",
    "更新" to "Update",
    "检查更新" to "Check for updates",
    "数据库" to "Database",
)

/**
 * The lookup is an exact, case- and whitespace-sensitive key match with no normalisation. For
 * example, "近 7 日" with its spaces yields "Last 7 days", but the same text without spaces misses
 * and comes back as Chinese. Under the duplicate-key rule, "消息中心" yields "Notifications", not the
 * earlier "Notification inbox", so both screens that use that key read the same. Different keys
 * may share one English value, such as "阅读" and "读取中" both giving "Reading", so the mapping cannot
 * be reversed. A miss is silent: untranslated text shows up in Chinese rather than failing.
 */
fun settingsCopyEn(zh: String): String = SETTINGS_EN[zh] ?: zh

/** 调用点按当前语言选用；zh 分支返回原串，零额外分配。 */
fun settingsCopy(zh: String, lang: AppLang): String =
    if (lang == AppLang.En) settingsCopyEn(zh) else zh
