/*
 * Handles push notifications: the data payload keys, the topic list, reporting this device to the
 * server by its FCM token, trimming a leading source name from the notification body, parsing
 * daily-push payloads and creating the two notification channels. Registration is asynchronous:
 * ensureFcmRegistered waits for the token, then launches reportRegistration in appScope. That
 * function reads the pushDeregistered flag through pushTopics and lets deviceReportFor choose
 * between registering and deleting. Deregister and reregister set or clear that flag before
 * touching the server, so any later report follows the new state.
 */
package xyz.belrolor.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.time.LocalTime
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlin.coroutines.resume
import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.R
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.settings.DeviceReport
import xyz.belrolor.app.settings.deviceReportFor
import xyz.belrolor.app.settings.pushTopicList
import xyz.belrolor.app.ui.flash.ColumnFilter
import xyz.belrolor.app.ui.flash.dailySlotLabel

/** 推送 data 载荷里的键名与取值 */
const val PushSlotKey = "slot"
const val PushDayKey = "day"
const val PushTitleKey = "title"
const val PushTextKey = "text"
const val PushKindKey = "kind"
const val PushKindDaily = "daily"
const val PushTitleEnKey = "title_en"

// 推送通知的分组名，以及分组汇总通知的 id 与 tag
const val PushGroupName = "belrolor-alerts"
const val PushSummaryId = 0
const val PushSummaryTag = "belrolor-group"

// 注销时等 FCM token 的上限
private const val DEREGISTER_WAIT_MS = 10_000L

/**
 * 这台设备要订阅的推送话题；已注销推送时为空列表。
 */
suspend fun AppContainer.pushTopics(): List<String> {
    // The flag is read once with first(); when it is set, an empty list is passed on instead of
    // pushTopicList.
    if (settings.pushDeregistered.first()) return emptyList()
    return pushTopicList
}

/** 按推送话题向服务端注册或注销这台设备 */
internal suspend fun AppContainer.reportRegistration(token: String) {
    val topics = pushTopics()
    // The choice is made from the topics alone; a failed delete is only logged here and not
    // retried.
    when (deviceReportFor(topics)) {
        DeviceReport.Register ->
            http.registerDevice(token, "android", topics)
        DeviceReport.Unregister -> {
            Log.i("BelrolorFCM", "这台设备已注销：向服务端删掉注册行，它不再被选中")
            if (!http.deleteDevice(token)) {
                Log.w("BelrolorFCM", "注销这台设备没成功，服务端那行还在（下次冷启动会再试）")
            }
        }
    }
}

/**
 * For example, 13:05 gives 13*60+5 = 785, so values fall in 0..1439.
 */
fun minuteOfDayNow(): Int = LocalTime.now().let { it.hour * 60 + it.minute }

// ── 推送正文：剪掉开头的来源名 ──

private const val MaxLeadChars = 64

private val LeadPunct = charArrayOf('，', ',', '：', ':', '、', '。', '｜', '|', '；', ';')

// 来源名之后可出现的报道标记。只认这几个已知写法，不泛化到任意前缀（那会吞掉正文里的普通句子）。
private val LeadMarkers = listOf("现场报道", "独家报道", "阅读完整报道", "消息", "获悉", "报道", "快讯", "讯", "电")

/**
 * 通知 body：正文开头若是来源名（可带括号、日期、报道标记与标点），剪掉这段前缀；
 * 认不出就原样返回（宁可啰嗦不可错剪）。
 */
fun pushBody(sourceName: String, summary: String): String {
    if (summary.isBlank() || sourceName.isBlank()) return summary
    // 去掉空白并转小写的匹配视图；origin 记下每个字符在原文中的位置，命中后按原文切分
    val mapped = StringBuilder(summary.length)
    val origin = ArrayList<Int>(summary.length)
    for ((i, ch) in summary.withIndex()) {
        if (!ch.isWhitespace()) {
            mapped.append(ch.lowercaseChar())
            origin.add(i)
        }
    }
    val atStart = leadEnd(mapped.toString(), sourceName.squeezeKey()) ?: return summary
    // If the prefix covers every non-whitespace character, the summary is kept whole rather than
    // emptied.
    return if (atStart >= origin.size) summary else summary.substring(origin[atStart])
}

private fun String.squeezeKey(): String = lowercase().filterNot { it.isWhitespace() }

// 「原创」开头按署名格式找，否则按「名字 + 标记」格式；其后的标点一并剪掉，前缀超过 MaxLeadChars 就不剪。
private fun leadEnd(head: String, key: String): Int? {
    var end = (if (head.startsWith("原创")) {
        // "原创" is two characters, which is why bylineEnd starts scanning at index 2.
        bylineEnd(head, key)
    } else {
        markerLeadEnd(head, key)
    }) ?: return null
    // The MaxLeadChars limit is checked after this trailing punctuation is counted.
    while (end < head.length && head[end] in LeadPunct) end++
    return if (end > MaxLeadChars) null else end
}

// 名字 + [（括号）] + [日期] + [阅读完整] + 报道标记。
private fun markerLeadEnd(head: String, key: String): Int? {
    // A partial name match counts; for the key "foonews", a head starting with "foo" matches with
    // length 3.
    var end = nameEnd(head, key) ?: return null
    end = skipParens(head, end)
    end = skipDate(head, end)
    if (head.startsWith("阅读完整", end)) end += 4
    // Without a marker right here the whole lead is rejected, even though the name matched.
    val marker = LeadMarkers.firstOrNull { head.startsWith(it, end) } ?: return null
    return end + marker.length
}

// 署名格式：原创 + [标点] + 名字 + [（括号）] + 作者 + [标点] + 作者名 + [（括号）]。
private fun bylineEnd(head: String, key: String): Int? {
    var start = 2
    while (start < head.length && head[start] in LeadPunct) start++
    // 来源名至少要对上两个字符
    val matched = commonPrefix(head.substring(start), key)
    if (matched < 2) return null
    var end = skipParens(head, start + matched)
    if (!head.startsWith("作者", end)) return null
    end += 2
    while (end < head.length && head[end] in LeadPunct) end++
    // 作者名之后遇到括号就连括号一起剪，遇到标点即停，最多走 MaxLeadChars 个字符
    var steps = 0
    while (end < head.length && steps < MaxLeadChars) {
        // Returns straight after the closing bracket; leadEnd then eats any punctuation that
        // follows.
        if (head[end] == '（' || head[end] == '(') return skipParens(head, end)
        if (head[end] in LeadPunct) break
        end++
        steps++
    }
    // If the step cap is reached, end is past MaxLeadChars and leadEnd rejects the prefix.
    return end
}

private fun nameEnd(head: String, key: String): Int? {
    // 开头能对上的来源名最长前缀（至少两个字符）的长度
    var len = key.length
    // Stopping at len > 1 means a one-character key never matches.
    while (len > 1) {
        if (head.startsWith(key.substring(0, len))) return len
        len--
    }
    return null
}

private fun commonPrefix(a: String, b: String): Int {
    var i = 0
    val n = minOf(a.length, b.length)
    while (i < n && a[i] == b[i]) i++
    return i
}

private fun skipParens(head: String, from: Int): Int {
    // Acts only on an opening bracket at from; an unclosed bracket consumes the rest of head.
    if (from >= head.length || (head[from] != '（' && head[from] != '(')) return from
    var end = from
    while (end < head.length && head[end] != '）' && head[end] != ')') end++
    return if (end < head.length) end + 1 else end
}

// 跳过以「日」结尾的日期（可带年、月）；不是完整日期就原地不动
private fun skipDate(head: String, from: Int): Int {
    fun digits(at: Int): Int {
        var end = at
        // Only ASCII digits count; full-width digits end the number.
        while (end < head.length && head[end] in "0123456789") end++
        return end
    }
    var end = digits(from)
    if (end == from) return from
    var start = from
    if (end < head.length && head[end] == '年') {
        start = end + 1
        end = digits(start)
    }
    if (end == start) return from
    if (end < head.length && head[end] == '月') {
        start = end + 1
        end = digits(start)
    }
    // Only a number ending in 日 is skipped: "5日" and "3月5日" are consumed, but "3月" alone returns
    // from.
    return if (end != start && end < head.length && head[end] == '日') end + 1 else from
}

/**
 * 把日报推送的 data 载荷解析成 DailyPush；kind 不是日报、缺 day/title 或 slot 认不出时返回 null。
 */
fun dailyPushOf(data: Map<String, String>): DailyPush? {
    // kind must equal "daily" exactly; a missing key also yields null.
    if (data[PushKindKey] != PushKindDaily) return null
    val day = data[PushDayKey]?.trim().orEmpty()
    val slot = data[PushSlotKey]?.trim().orEmpty()
    val title = data[PushTitleKey]?.trim().orEmpty()
    if (day.isEmpty() || title.isEmpty()) return null
    // 非空 slot 必须是认得的档位；空 slot 放行
    if (slot.isNotEmpty() && dailySlotLabel(slot).isEmpty()) return null
    return DailyPush(
        day = day,
        slot = slot,
        title = title,
        text = data[PushTextKey]?.trim().orEmpty(),
        titleEn = data[PushTitleEnKey]?.trim().orEmpty(),
    )
}

// 推送所属栏目的父页面：快讯栏归 flash，其余归 news。
fun pushParentOf(col: String): String = if (col == ColumnFilter.Flash.value) "flash" else "news"

// ── 通知渠道 ──

/** 建好两条推送渠道（响／静音），已存在的不重建。 */
fun ensurePushChannels(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // Channel ids are gathered once, so a channel that already exists is left with its current
    // settings.
    val existing = manager.notificationChannels.mapTo(HashSet()) { it.id }
    val major = context.getString(R.string.notif_channel_major)
    val silent = context.getString(R.string.notif_channel_major_silent)
    if (major !in existing) {
        manager.createNotificationChannel(
            // 渠道名与描述固定为中文，已建好的渠道不随应用语言更新
            NotificationChannel(major, "快讯通知", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "快讯与研报的锁屏提醒，按节奏抽发；每天两期的哈希日报也走这一档"
            },
        )
    }
    if (silent !in existing) {
        manager.createNotificationChannel(
            // 同为 HIGH 以弹出并亮屏，只去掉声音、振动与指示灯
            NotificationChannel(silent, "快讯通知（静音）", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "同样弹出与亮屏，但不响也不振动"
                // Passing null as the sound removes the channel's sound altogether.
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
            },
        )
    }
}

// ── 注册上报 ──

/** 取 FCM token，并在 appScope 里上报注册 */
fun ensureFcmRegistered(container: AppContainer) {
    val messaging = try {
        // Any throwable from getInstance skips registration; only a log line remains.
        FirebaseMessaging.getInstance()
    } catch (throwable: Throwable) {
        Log.w("BelrolorFCM", "Firebase Messaging 不可用，跳过 token 注册", throwable)
        return
    }
    // The listener runs later, so this function returns before any report is made; a null token is
    // dropped silently.
    messaging.token.addOnCompleteListener { result ->
        if (!result.isSuccessful) {
            Log.w("BelrolorFCM", "拿不到 FCM token，离线推送不可用", result.exception)
            return@addOnCompleteListener
        }
        val token = result.result ?: return@addOnCompleteListener
        Log.i("BelrolorFCM", "上报 FCM token 注册（长度 ${token.length}）")
        // appScope outlives the caller, and reportRegistration reads the deregistered flag at the
        // time it runs.
        container.appScope.launch { container.reportRegistration(token) }
    }
}

/** 取当前 FCM token；Firebase 不可用或获取失败时为 null */
suspend fun fcmTokenOrNull(): String? = suspendCancellableCoroutine { cont ->
    val messaging = try {
        FirebaseMessaging.getInstance()
    } catch (_: Throwable) {
        cont.resume(null)
        return@suspendCancellableCoroutine
    }
    messaging.token.addOnCompleteListener { task ->
        if (!cont.isActive) return@addOnCompleteListener
        cont.resume(if (task.isSuccessful) task.result else null)
    }
}

/**
 * 关推送：记下已注销，再用当前 token 从服务端删掉这台设备；等不到 token 时返回 false。
 */
suspend fun deregisterDevice(container: AppContainer): Boolean {
    // The flag is set before waiting for the token, so it stays set even after a timeout and later
    // reports see an empty topic list.
    container.settings.setPushDeregistered(true)
    // Gives up after 10 s and returns false; otherwise the result is whatever deleteDevice
    // reports.
    val token = withTimeoutOrNull(DEREGISTER_WAIT_MS) { fcmTokenOrNull() } ?: return false
    return container.http.deleteDevice(token)
}

/** 开推送：清掉注销标记并立即重新注册。 */
suspend fun reregisterDevice(container: AppContainer) {
    // Cleared first so the report that ensureFcmRegistered launches sees pushTopicList; it
    // completes after this function returns.
    container.settings.setPushDeregistered(false)
    ensureFcmRegistered(container)
}

/** 通知标题：英文档取英文标题，缺了退回中文 */
fun notificationTitle(zhTitle: String, titleEn: String, lang: AppLang): String = if (lang == AppLang.En) titleEn.trim().ifEmpty { zhTitle } else zhTitle
