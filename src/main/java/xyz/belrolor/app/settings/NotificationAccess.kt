package xyz.belrolor.app.settings

import android.content.Intent

/** Whether the device should be registered for push: true while it has a topic subscribed. */
fun shouldRegisterDevice(topics: List<String>): Boolean = topics.isNotEmpty()

/** What to report for a given subscription. */
fun deviceReportFor(topics: List<String>): DeviceReport =
    if (shouldRegisterDevice(topics)) DeviceReport.Register else DeviceReport.Unregister

/** Opens the app's own notification settings page for [packageName]. */
fun notificationSettingsIntent(packageName: String): Intent =
    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)

/**
 * Whether the in-app notification permission primer may be shown: only on SDK 33+, while the
 * permission is not granted, it has not been asked before and the device is not deregistered.
 */
fun shouldAskNotificationPermission(
    sdkAtLeast33: Boolean,
    granted: Boolean,
    askedBefore: Boolean,
    deregistered: Boolean,
): Boolean = sdkAtLeast33 && !granted && !askedBefore && !deregistered

/** First-run notification primer. */
const val NOTIF_PRIMER_TITLE = "要不要开推送通知"
/**
 * The body says not every flash item raises a notification and that other content still goes to
 * the in-app message center, so declining loses no content.
 */
const val NOTIF_PRIMER_BODY = "快讯按节奏抽着弹通知，不是每条都弹；每天还有两期哈希日报。其余内容照常进 App 内的消息中心。"
const val NOTIF_PRIMER_ALLOW = "去开启"
const val NOTIF_PRIMER_LATER = "以后再说"

/** Toast shown when the system notification settings page cannot be opened. */
const val NO_SETTINGS_TOAST = "这台设备打不开系统通知设置，请到系统设置里找「应用通知」"

/** Confirm dialog body and outcome toasts for deregistering a device. */
const val DEREGISTER_BODY = "这会删掉服务端上这台设备的推送注册，通知栏不再弹出推送。内容照常进 App 内的消息中心；想恢复就在同一屏点「重新注册这台设备」。"
/**
 * Success and failure toasts differ because notifications stop either way; only the server-side
 * registration removal can fail.
 */
const val DEREGISTER_DONE_TOAST = "已注销这台设备，通知栏不再弹出推送"
const val DEREGISTER_FAIL_TOAST = "这台设备已停止弹通知，但服务端的注册没删掉。"
