package xyz.belrolor.app.ui.common

/**
 * 设置类屏幕共用的文案规则，抽到顶层纯函数 —— 不依赖 Android framework。
 */

/** 设备上没有邮件应用时的 toast 文案：附上收件地址。 */
fun noMailToastText(to: String): String = "这台设备没有可用的邮件应用，请写信到 $to"

/** 推荐 App 的分享文案：站点地址拼上下载页路径。 */
fun appShareTextOf(webBase: String): String = "哈希视野 - 中文区块链快讯 $webBase/download/"

/** 版本行：名称 (版本号)。 */
fun versionLineOf(name: String, code: Int): String = "$name ($code)"
