/*
 * Turns local push rows and server notifications into one sorted list of InboxEntry values and
 * computes what the inbox header and its empty state show. mergeInbox builds the entries;
 * inboxUnread and markAllTargets combine the local unread count with the larger of the server's
 * count and the unread items loaded so far, so a lagging server count never hides unread items on
 * screen. linkHint, formatEpoch and tailLineOf produce the empty hint, the time stamp and the
 * second line of each row.
 */
package xyz.belrolor.app.ui.inbox

import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import xyz.belrolor.app.data.InboxRow
import xyz.belrolor.app.data.NotificationItem
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.i18n.pickWith
import xyz.belrolor.app.push.LinkState

/**
 * One row of the inbox list: a local push entry ([local]) or a server notification ([server]).
 * [key] is unique across both sources (a local slug, or "notif:<id>"); [slug] is what a tap opens
 * and may be empty for a server notice without an article. [source] is the column of a local entry
 * or the kind of a server notification; [epoch] is in milliseconds.
 */
data class InboxEntry(
    val key: String,
    val slug: String,
    val title: String,
    val unread: Boolean,
    val epoch: Long,
    val source: String,
    val detail: String,
    val local: InboxRow? = null,
    val server: NotificationItem? = null,
)

/** What 全部已读 has to clear. */
data class MarkAllPlan(val local: Boolean, val server: Boolean)

/** Local push entries and server notifications in one list, newest first. */
fun mergeInbox(rows: List<InboxRow>, items: List<NotificationItem>): List<InboxEntry> {
    /**
     * Local rows use their slug as both key and target; their column becomes source and the seen
     * flag is inverted into unread.
     */
    val local = rows.map { row ->
        InboxEntry(
            key = row.slug,
            slug = row.slug,
            title = row.title,
            unread = !row.seen,
            epoch = row.receivedAtEpoch,
            source = row.col,
            detail = row.summary,
            local = row,
        )
    }
    /**
     * The notif: prefix keeps server keys apart from local slugs; a createdAt that Instant.parse
     * rejects becomes epoch 0, which sorts the entry last and makes formatEpoch print nothing.
     */
    val server = items.map { item ->
        InboxEntry(
            key = "notif:${item.id}",
            slug = item.slug,
            title = item.title,
            unread = !item.read,
            epoch = runCatching { Instant.parse(item.createdAt).toEpochMilli() }.getOrDefault(0L),
            source = item.kind,
            detail = item.body,
            server = item,
        )
    }
    /**
     * sortedByDescending is stable, so entries with equal epochs keep local-before-server order.
     */
    return (local + server).sortedByDescending { it.epoch }
}

/** Unread server notifications among the loaded ones. */
fun serverUnreadOnScreen(items: List<NotificationItem>): Int = items.count { !it.read }

/**
 * Unread total for the header: unread local entries plus the server's unread count (at least the
 * unread ones already on screen, in case the count lags behind).
 */
fun inboxUnread(entries: List<InboxEntry>, serverUnread: Int, serverUnreadOnScreen: Int): Int =
    entries.count { it.local != null && it.unread } + maxOf(serverUnread, serverUnreadOnScreen)

/** 全部已读 goes to a side only when that side has something unread. */
fun markAllTargets(localUnread: Int, serverUnread: Int, serverUnreadOnScreen: Int): MarkAllPlan =
    MarkAllPlan(local = localUnread > 0, server = serverUnread > 0 || serverUnreadOnScreen > 0)

/** The empty inbox's hint, after the state of the realtime link. */
fun linkHint(state: LinkState, lang: AppLang): String = when (state) {
    LinkState.Live -> pickWith(lang, "实时推送已连接，新内容到达后会出现在这里。", "Live updates are on; new items will show up here.")
    LinkState.Connecting -> pickWith(lang, "正在连接实时推送…", "Connecting to live updates…")
    LinkState.Retry -> pickWith(lang, "实时推送已断开，正在重连。", "Live updates dropped; reconnecting.")
    LinkState.Idle -> pickWith(lang, "推送的内容会出现在这里。", "Pushed items will show up here.")
}

/** Epoch milliseconds → MM-dd HH:mm (with the year when not this year), Beijing time; 0 → "". */
fun formatEpoch(epoch: Long): String {
    // Zero or negative epochs, such as the 0 from an unparsable createdAt, give an empty string
    // rather than a 1970 time.
    if (epoch <= 0L) return ""
    val z = ZoneId.of("Asia/Shanghai")
    val dt = Instant.ofEpochMilli(epoch).atZone(z)
    // The year is compared in the same Beijing zone, so only entries from the current Beijing-time
    // year drop the year from the pattern.
    val pattern = if (dt.year == LocalDate.now(z).year) "MM-dd HH:mm" else "yyyy-MM-dd HH:mm"
    return dt.format(DateTimeFormatter.ofPattern(pattern))
}

/** The line under the title: where the entry comes from · its text (either may be missing). */
@Composable
fun tailLineOf(source: String, detail: String): String {
    // An empty source gives no label; news and deep share one label, and any unknown source falls
    // back to the notice label.
    val label = when (source) {
        "" -> ""
        "flash" -> pick("快讯", "Flash")
        "news", "deep" -> pick("资讯", "News")
        "major" -> pick("重大", "Major")
        "system" -> pick("系统", "System")
        else -> pick("通知", "Notice")
    }
    // Empty parts are dropped before joining, so a missing label or detail leaves no stray
    // separator, and both missing give an empty string.
    return listOf(label, detail.trim()).filter { it.isNotEmpty() }.joinToString(" · ")
}
