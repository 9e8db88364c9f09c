/*
 * Holds the Chinese text shown on the settings screens and their sub-pages (push, appearance,
 * reading stats, data and offline, about and help, and the inbox) as top-level compile-time
 * constants, plus one numeric limit. Because each is a `const val`, the compiler copies its value
 * into every place that uses it, so a changed value takes effect only after those callers are
 * recompiled. Most names follow a Settings<Area><Kind> pattern: Group for section headers, Row for
 * row titles, Note for subtitles, and Confirm, Done or Fail for dialog buttons and result
 * messages.
 */
package xyz.belrolor.app.ui.settings

const val SettingsGroupContent = "内容与推送"
const val SettingsGroupDevice = "外观与设备"

// 内容与推送组
const val SettingsRowPushNote = "静默时段与提醒方式"
const val SettingsPushSystemTitle = "系统通知"
/**
 * The On and Off texts are the two states of the system-notification subtitle. The Off text tells
 * the user that content still reaches the in-app inbox, so that wording depends on the inbox
 * keeping what arrives.
 */
const val SettingsPushSystemOn = "已开启：推送会弹到锁屏"
const val SettingsPushSystemOff = "未开启：内容只进 App 内的消息中心"
const val SettingsPushSystemOpen = "去开启"
const val SettingsPushGroupQuiet = "静默时段"
const val SettingsPushQuietSwitch = "启用静默时段"
const val SettingsPushQuietSwitchNote = "不弹通知，内容照常进消息中心"
const val SettingsPushQuietStart = "开始"
const val SettingsPushQuietEnd = "结束"
const val SettingsPushGroupSound = "提醒方式"
const val SettingsPushSilentSwitch = "静音推送"
const val SettingsPushSilentSwitchNote = "通知照样弹出与亮屏，但不响也不振动"
const val SettingsPushGroupDevice = "这台设备"
const val SettingsPushDeregister = "注销这台设备"
const val SettingsPushDeregisterNote = "删掉服务端上这台设备的推送注册，通知栏不再弹出推送"
const val SettingsPushDeregisterConfirm = "确认注销"
const val SettingsPushDeregisterDone = "已注销这台设备，通知栏不再弹出推送"
/**
 * This replaces the Done message when notifications have stopped on the device but the server
 * still holds its registration, so the user can tell the two outcomes apart.
 */
const val SettingsPushDeregisterFail = "这台设备已停止弹通知，但服务端的注册没删掉。"
const val SettingsPushNoSystemSettings = "这台设备打不开系统通知设置，请到系统设置里找「应用通知」"
const val SettingsPushReregister = "重新注册这台设备"
/**
 * The text promises an automatic retry on the next cold start, so it has to stay true to whatever
 * startup code registers the device again.
 */
const val SettingsPushReregisterNote = "再把它报给服务端，推送恢复；下一次冷启动也会自动重试"
const val SettingsPushPickConfirm = "确定"
const val SettingsPushPickCancel = "取消"

// 外观与设备组
const val SettingsRowPreferencesNote = "主题、字号、触感"
const val SettingsPrefGroupTheme = "深色模式"
const val SettingsPrefGroupFont = "字体大小"
const val SettingsPrefGroupHaptics = "触感反馈"
const val SettingsPrefRowVibrate = "震动"
const val SettingsPrefRowVibrateNote = "切换标签、改动设置时轻微震一下"

const val SettingsGroupReading = "阅读"
const val SettingsRowBookmarkNote = "收藏与已读"

// 关于与支持
const val SettingsGroupAbout = "关于"
const val SettingsRowAboutNote = "版本与声明"

// 阅读节奏
const val SettingsReadingWeekLabel = "本周阅读"
const val SettingsReadingStreakLabel = "连续天数"
/**
 * The 7 is part of the text itself, so a chart that covers a different number of days needs this
 * string changed as well.
 */
const val SettingsReadingChartTitle = "近 7 日"
const val SettingsReadingTagTitle = "读得最多的标签"
const val SettingsReadingFinishTitle = "本周读完"
const val SettingsReadingBookmarkLabel = "新增收藏"
const val SettingsReadingEmpty = "这周还没有读完一条。读满一条，这里就会长出你的第一根柱子。"
const val SettingsNotLive = "即将上线"

const val SettingsRowReadingNote = "条数与连续天数"

// 我的文章
const val SettingsRowApplyNote = "申请开设专栏"

// 数据与离线入口行
const val SettingsRowDataNote = "离线与清理"

// 关于与支持
const val SettingsRowHelpNote = "协议与反馈"
const val SettingsAboutNoteDisclaimer = "本站不提供交易、返佣、存款引导或收益承诺，信息仅供查阅参考，不构成投资建议。"
const val SettingsAboutNoteIcp = "ICP 备案：不适用（境外主体、境外部署）。"

// 数据与离线子页
const val SettingsDataGroupStorage = "占用空间"
const val SettingsDataGroupClear = "清理"
const val SettingsDataGroupLocal = "本机数据"
const val SettingsDataRowNetwork = "网络与图片缓存"
const val SettingsDataRowLocalFiles = "本机数据文件"
const val SettingsDataRowOffline = "离线正文"
const val SettingsDataRowRead = "已读标记"
const val SettingsDataRowInbox = "消息中心"
const val SettingsDataReading = "读取中"
const val SettingsDataCountUnit = "条"
const val SettingsDataClearLabel = "清除网络与图片缓存"
const val SettingsDataClearOfflineLabel = "清除离线正文"
const val SettingsDataClearOfflineBody = "只删联网浏览时顺手存下的正文，下次刷到同一批会自动补回来。收藏、已读标记与消息中心都不动。"
const val SettingsDataClearConfirm = "清除缓存"
const val SettingsDataClearConfirmBody = "下次浏览时按需重新下载，收藏与已读都不动。"
const val SettingsDataClearDone = "已清除网络与图片缓存"
const val SettingsDataClearOfflineDone = "已清除离线正文"

// 离线正文缓存上限
const val OFFLINE_KEEP = 500

// 关于与支持 行
const val SettingsAboutRowVersion = "当前版本"
const val SettingsAboutRowOperator = "运营主体"
const val SettingsAboutRowCorrection = "纠错与下架请求"
const val SettingsAboutOperatorName = "Example Operator Company"
const val SettingsAboutGroupVersion = "版本"
const val SettingsAboutGroupOperator = "运营与联系"
const val SettingsAboutNoteContent = "在信息流之外，团队产出深度研报与深度访谈，服务区块链从业者、投资者与爱好者。内容来自公开资讯源与交易所公告，经自动化管线处理后呈现，均署名并附原文链接；未核实项不对外发布。"

const val SettingsHelpGroupTerms = "条款与反馈"
const val SettingsHelpGroupContact = "联系与外部"
const val SettingsHelpRowTerms = "用户协议"
const val SettingsHelpRowPrivacy = "隐私政策"
const val SettingsHelpRowFeedback = "问题反馈"
const val SettingsHelpRowShare = "分享 App"
const val SettingsHelpRowMail = "邮箱"
const val SettingsHelpRowWebsite = "官网"
const val SettingsHelpSiteValue = "portal.example"
const val SettingsHelpRowNewsSite = "资讯站"
const val SettingsHelpNewsValue = "feed.portal.example"

// 消息中心
const val InboxTitle = "消息中心"
const val InboxMarkAll = "全部已读"
const val InboxEmptyTitle = "还没有收到内容"
/**
 * The 300-message cap is typed into this text rather than read from a constant, so it must be kept
 * in line by hand with the inbox's real limit.
 */
const val InboxEmptyHint = "推送到达后写在这里，最多留 300 条；静默时段里不弹的那些也在这里。"
