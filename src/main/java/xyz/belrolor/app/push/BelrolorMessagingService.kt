/*
 * Handles Firebase data messages in two branches: payloads recognised by dailyPushOf become a
 * notification straight away and are never stored, while any other message must carry a JSON frame
 * under the "frame" key, whose item is ingested into the repository before a notification is
 * considered. Both branches read push preferences and language, stop when blockReason returns a
 * non-empty reason or notification permission is missing, then post a child notification and
 * re-post one shared group summary. Token refreshes are reported on the application scope.
 */
package xyz.belrolor.app.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import xyz.belrolor.app.BelrolorApplication
import xyz.belrolor.app.MainActivity
import xyz.belrolor.app.R
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.WsFrame
import xyz.belrolor.app.data.belrolorJson
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.settings.PushPrefs
import xyz.belrolor.app.settings.blockReason
import xyz.belrolor.app.ui.Route

/**
 * FCM 推来数据消息时拉起 app 进程：收到 frame 落库并按偏好弹通知栏，日报推送另走一路。
 */
class BelrolorMessagingService : FirebaseMessagingService() {

    /**
     * Read on every access, so it always reaches the container owned by the running Application.
     */
    private val container get() = (application as BelrolorApplication).container

    // 通道 id 跟着系统语言的资源走，用到时再取
    private val channelId get() = getString(R.string.notif_channel_major)
    private val silentChannelId get() = getString(R.string.notif_channel_major_silent)

    /**
     * Launched on appScope rather than awaited, so this callback returns before the registration
     * report finishes.
     */
    override fun onNewToken(token: String) {
        Log.i(tag, "FCM token 已刷新，重新注册")
        container.appScope.launch { container.reportRegistration(token) }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val data = msg.data

        // 日报推送不走 frame 管线，不落收件箱
        val daily = dailyPushOf(data)
        // Daily pushes are checked first, so a message that also has a frame key goes down the
        // daily branch only.
        if (daily != null) { notifyDaily(daily); return }

        val raw = data[frameKey]
        if (raw.isNullOrBlank()) {
            Log.w(tag, "收到不含 frame 的数据消息，忽略 keys=${data.keys}")
            return
        }
        // Malformed JSON and a frame without an item both end as null here, so a bad payload is
        // logged and dropped instead of throwing.
        val item = runCatching { belrolorJson.decodeFromString<WsFrame>(raw) }.getOrNull()?.item
        if (item == null) {
            Log.w(tag, "frame 解不出内容，忽略（多半是后端加了本版本还不认的结构）")
            return
        }
        // Ingest finishes before any notification is built, so the item is already in the inbox
        // when the user taps it; it is stored even if the notification is then suppressed.
        runBlocking { container.repository.ingest(item) }
        notifyContent(item, data)
    }

    private fun notifyContent(item: ContentItem, data: Map<String, String>) {
        val prefs = runBlocking { container.settings.pushPrefs() }
        val lang = runBlocking { container.settings.lang.first() }

        // 被推送偏好拦下时只进收件箱不弹
        val blocked = blockReason(prefs, minuteOfDayNow())
        // Any non-empty reason suppresses only the notification, since the item was already
        // ingested.
        if (blocked.isNotEmpty()) {
            Log.i(tag, "按推送偏好不弹通知（$blocked），只进消息中心：${item.slug}")
            return
        }
        // Below Android 13 this check always passes, because POST_NOTIFICATIONS is a runtime
        // permission only from that version on.
        if (!canPostNotification()) {
            Log.i(tag, "通知权限未授予，这条只进消息中心：${item.slug}")
            return
        }

        val mgr = getSystemService(NotificationManager::class.java)!!
        ensurePushChannels(this)

        val intent = Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("xyz.belrolor.app.route", Route.detail(item.slug))
            .putExtra("xyz.belrolor.app.parent", pushParentOf(item.col))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The slug hash is used as the request code so each item keeps its own PendingIntent; with
        // one shared code, FLAG_UPDATE_CURRENT would overwrite earlier notifications' route
        // extras.
        val pendingIntent = PendingIntent.getActivity(
            this, item.slug.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val displayText = pushBody(item.sourceName, item.summary)
        // Reusing the slug hash as the id means a second push for the same slug replaces its
        // notification instead of adding one.
        mgr.notify(
            item.slug.hashCode(),
            NotificationCompat.Builder(this, channelFor(prefs))
                .setSmallIcon(R.drawable.ic_stat_belrolor)
                .setContentTitle(notificationTitle(item.title, data["title_en"] ?: "", lang))
                .setContentText(displayText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(displayText))
                .setContentIntent(pendingIntent)
                .setGroup("belrolor-alerts").setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .build(),
        )
        // Posted after every child so the group collapses; GROUP_ALERT_CHILDREN keeps the summary
        // itself from alerting.
        postGroupSummary(mgr, prefs)
    }

    /** 几条一起到时折叠，别刷屏；setGroup 是必要条件，摘要才会出来 */
    private fun postGroupSummary(mgr: NotificationManager, prefs: PushPrefs) {
        // Language is read again here because this method only receives the preferences.
        val lang = runBlocking { container.settings.lang.first() }
        val en = lang == AppLang.En
        val intent = Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("xyz.belrolor.app.route", "inbox")
            .putExtra("xyz.belrolor.app.parent", "news")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A fixed tag and id 0 make each call replace the same summary rather than stack new ones.
        mgr.notify(
            "belrolor-group", 0,
            NotificationCompat.Builder(this, channelFor(prefs))
                .setSmallIcon(R.drawable.ic_stat_belrolor)
                .setContentTitle(if (en) "Newsflash" else "快讯通知")
                .setContentText(if (en) "Open the inbox" else "点开看消息中心")
                .setGroup("belrolor-alerts").setGroupSummary(true).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .build(),
        )
    }

    /**
     * Silent preference picks the second channel; both ids come from string resources.
     */
    private fun channelFor(prefs: PushPrefs): String = if (prefs.silent) silentChannelId else channelId

    private fun canPostNotification(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** 日报推送：弹通知，点开进对应那一期 */
    private fun notifyDaily(push: DailyPush) {
        val prefs = runBlocking { container.settings.pushPrefs() }
        val lang = runBlocking { container.settings.lang.first() }

        val blocked = blockReason(prefs, minuteOfDayNow())
        if (blocked.isNotEmpty()) {
            Log.i(tag, "按推送偏好不弹日报通知（$blocked）：$push")
            return
        }
        // 日报不进收件箱，没通知权限就只能不弹
        if (!canPostNotification()) {
            Log.i(tag, "通知权限未授予，日报不进通知栏：${push.day} ${push.slot}")
            return
        }

        val mgr = getSystemService(NotificationManager::class.java)!!
        ensurePushChannels(this)

        // The route string serves as request code and notification id, so the same day and slot
        // replace an earlier daily notification.
        val route = Route.daily(push.day, push.slot)
        // 父栈放日报库，返回箭头有去处
        val intent = Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("xyz.belrolor.app.route", route)
            .putExtra("xyz.belrolor.app.parent", "dailies")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this, route.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        mgr.notify(
            route.hashCode(),
            NotificationCompat.Builder(this, channelFor(prefs))
                .setSmallIcon(R.drawable.ic_stat_belrolor)
                .setContentTitle(notificationTitle(push.title, push.titleEn, lang))
                .setContentText(push.text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(push.text))
                .setContentIntent(pendingIntent)
                .setGroup("belrolor-alerts").setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .build(),
        )
        postGroupSummary(mgr, prefs)
    }

    /**
     * frameKey must match the data key the server uses for the serialized frame.
     */
    private companion object {
        const val tag = "BelrolorFCM"
        const val frameKey = "frame"
    }
}
