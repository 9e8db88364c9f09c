/*
 * Shows the server-side notification feed. While the stored session token is empty it shows a
 * login prompt; otherwise it builds a view model whose four repository lambdas each read the
 * current token when called. The screen draws the view model's state: an unread header with a
 * mark-all action, an optional error line, then a spinner, an empty message, or a lazy list of
 * cards ending in a load-more footer. Tapping a card first calls vm.read and then onOpen with the
 * item's slug. Card helpers draw the read dot and a timestamp in the Shanghai zone.
 */
package xyz.belrolor.app.ui.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.first
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import xyz.belrolor.app.container
import xyz.belrolor.app.data.NotificationItem
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.theme.LocalCardTokens
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset

/** 站内「通知」分区：未登录时引导登录；登录后分页拉取、逐条标已读/全部已读。
 *  分页靠列表末尾的「查看更多」推进。 */
@Composable
fun ServerNotifications(
    onOpen: (String) -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalContext.current.container()
    // Starting from an empty initial value means the login prompt shows until the settings flow
    // emits a non-empty token.
    val token by c.settings.sessionToken.collectAsStateWithLifecycle(initialValue = "")
    // Returning here means the view model below is requested only once a token exists.
    if (token.isEmpty()) { NotLoggedIn(onLogin, modifier); return }
    // The fixed key ties this screen to one view model instance in the current owner. The factory
    // is remembered per container so recomposition does not rebuild it.
    val vm = viewModel<ServerNotificationsViewModel>(
        key = "server-notifs",
        factory = remember(c) {
            viewModelFactory {
                initializer {
                    // The lambdas are, in order: fetch a page by cursor, mark all read, mark one
                    // id read, and fetch the unread count. Each calls sessionToken.first() at call
                    // time instead of capturing token, so requests use whatever token is stored
                    // when they run.
                    ServerNotificationsViewModel(
                        { cursor -> c.repository.serverNotifications(cursor, c.settings.sessionToken.first()) },
                        { c.repository.markAllServerNotificationsRead(c.settings.sessionToken.first()) },
                        { id -> c.repository.markServerNotificationRead(id, c.settings.sessionToken.first()) },
                        { c.repository.serverNotificationsUnread(c.settings.sessionToken.first()) },
                    )
                }
            }
        },
    )
    // The UI reads unread, error, loaded, items, hasMore and loadingMore from this state.
    val ui by vm.state.collectAsStateWithLifecycle()
    Column(modifier = modifier.fillMaxSize()) {
        // 顶栏：未读计数 + 全部已读
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, unread = 3 renders "未读 3 条"; zero or less renders "没有未读".
            Text(
                if (ui.unread > 0) "未读 ${ui.unread} 条" else "没有未读",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.weight(1f))
            // The mark-all action is hidden when nothing is unread.
            if (ui.unread > 0) BelrolorTextButton(onClick = vm::markAll) { Text("全部已读") }
        }
        // The error line sits above whichever body branch follows, so an error does not hide items
        // that are already loaded.
        ui.error?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = Spacing.lg),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // loaded is checked before items, so an empty list during the first load shows the spinner
        // rather than the empty message.
        if (!ui.loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (ui.items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有收到通知", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(
                    start = Spacing.lg, top = Spacing.xs, end = Spacing.lg,
                    bottom = capsuleBarBottomInset(),                      // clear the floating capsule bar
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Keying by id keeps each row's composition across page appends; Compose requires
                // these keys to be unique in the list.
                items(ui.items, key = { it.id }) { item ->
                    ServerNotifCard(item, onClick = { vm.read(item.id, !item.read); onOpen(item.slug) })
                }
                // The footer appears only while hasMore is true. Its key "more" must not clash
                // with any item id.
                if (ui.hasMore) item(key = "more") {
                    BelrolorTextButton(onClick = vm::loadMore) {
                        // The label switches while a page is loading, but the button still uses
                        // the same loadMore handler.
                        Text(if (ui.loadingMore) "加载中…" else "查看更多")
                    }
                }
            }
        }
    }
}

@Composable
private fun NotLoggedIn(onLogin: () -> Unit, modifier: Modifier = Modifier) {
    val card = LocalCardTokens.current
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("登录后同步站内通知", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(Spacing.xs))
            Text(
                "未读跟人走：换一台设备也还在。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Spacing.md))
            BelrolorButton(onClick = onLogin) { Text("登录") }
        }
    }
}

@Composable
internal fun ServerNotifCard(item: NotificationItem, onClick: () -> Unit) {
    val card = LocalCardTokens.current
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(card.cornerRadius),
        colors = CardDefaults.cardColors(containerColor = card.container),
    ) {
        Column(
            Modifier.padding(Spacing.lg),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 未读实心点 / 已读空心环
                UnreadRing(item.read)
                Spacer(Modifier.width(Spacing.sm))
                // Only kind "major" gets the red badge; any other kind shows no badge.
                if (item.kind == "major") {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(MaterialTheme.colorScheme.errorContainer)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Text("重大", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.labelSmall) }
                    Spacer(Modifier.width(Spacing.sm))
                }
                // weight(1f) lets the title take the width left in the row, so the timestamp stays
                // at the right edge and a long title is cut to one line with an ellipsis.
                Text(
                    item.title,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (item.read) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.width(Spacing.sm))
                Text(
                    formatNotifTime(item.createdAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A blank body adds neither text nor the spacer above it, and a long body is cut to
            // three lines.
            if (item.body.isNotBlank()) {
                Spacer(Modifier.height(Spacing.xs))
                Text(
                    item.body,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun UnreadRing(read: Boolean) {
    val size = Modifier.size(10.dp)
    if (read) {
        Box(size.border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
    } else {
        Box(size.background(MaterialTheme.colorScheme.primary, CircleShape))
    }
}

// ISO-8601 → 北京时区 MM-dd HH:mm · 跨年带 yyyy；解析失败返回空串。
private fun formatNotifTime(iso: String): String {
    // The zone is fixed, so times look the same whatever the device zone is.
    val z = ZoneId.of("Asia/Shanghai")
    // Instant.parse needs a UTC instant such as "...T02:30:00Z", which is shown as 10:30 here. Any
    // text it rejects gives an empty label instead of throwing.
    val dt = runCatching { Instant.parse(iso).atZone(z) }.getOrNull() ?: return ""
    // Both years are taken in the same zone. An instant at 20:00 UTC on the last day of a year
    // falls in the next year in Shanghai, so it is compared as that next year.
    val pattern = if (dt.year == LocalDate.now(z).year) "MM-dd HH:mm" else "yyyy-MM-dd HH:mm"
    return dt.format(DateTimeFormatter.ofPattern(pattern))
}
