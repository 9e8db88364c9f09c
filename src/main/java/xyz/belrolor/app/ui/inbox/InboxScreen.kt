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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.first
import xyz.belrolor.app.container
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.EmptyState
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.theme.LocalCardTokens
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.topBarInset

/**
 * 通知 Tab：本地推送铃铛条目 + 服务端站内通知，合并展示。
 * - 全部已读同时作用于铃铛条目与站内通知双源。
 * - 已登录：加载「站内通知」。
 * - 未登录：只展示铃铛条目 + 登录兜底行。
 */
@Composable
fun InboxScreen(
    onOpen: (String) -> Unit,
    header: InboxHeaderSlot,
    modifier: Modifier = Modifier,
    onLogin: () -> Unit = {},
) {
    val deps = LocalContext.current.container()
    val vm: InboxViewModel = viewModel(factory = viewModelFactory { initializer { InboxViewModel(deps.repository, deps.realtime) } })
    val rows by vm.rows.collectAsStateWithLifecycle(emptyList())
    val localUnread by vm.unread.collectAsStateWithLifecycle(0)
    val linkState by vm.linkState.collectAsStateWithLifecycle()
    // An empty token counts as signed out, and the initial "" means the first frame renders signed
    // out until the stored token arrives.
    val token by deps.settings.sessionToken.collectAsStateWithLifecycle("")
    val signedIn = token.isNotEmpty()

    // 站内通知只在已登录时挂载。
    val serverVm: ServerNotificationsViewModel? = if (signedIn) viewModel(key = "server-notifs", factory = remember(deps) {
        viewModelFactory {
            initializer {
                ServerNotificationsViewModel(
                    // Each call reads the session token of the moment.
                    { cursor -> deps.repository.serverNotifications(cursor, deps.settings.sessionToken.first()) },
                    { deps.repository.markAllServerNotificationsRead(deps.settings.sessionToken.first()) },
                    { id -> deps.repository.markServerNotificationRead(id, deps.settings.sessionToken.first()) },
                    { deps.repository.serverNotificationsUnread(deps.settings.sessionToken.first()) },
                )
            }
        }
    }) else null
    // When signed out there is no server view model, so `server` falls back to an empty default
    // state and the rows come from the bell entries only.
    val serverState = serverVm?.state?.collectAsStateWithLifecycle()
    val server = serverState?.value ?: ServerNotifUiState()

    // 铃铛条目与服务端站内通知合并成统一列表。
    val unifiedRows = remember(rows, server.items) { mergeInbox(rows, server.items) }
    val serverUnreadOnScreen = serverUnreadOnScreen(server.items)
    // 胶囊栏展示的未读总数。
    val realUnread = inboxUnread(unifiedRows, server.unread, serverUnreadOnScreen)
    // Loading ends on either the first loaded page or an error, so an error shows its message
    // instead of a shimmer that never ends.
    val loading = signedIn && !server.loaded && server.error == null

    // 全部已读按 markAllTargets 的结果分别落到本地与服务端数据源。
    fun markAllBothSides() {
        // The plan reads the unread counts captured by the composition that published this
        // function, and SideEffect republishes after every recomposition, so the shell always
        // holds the latest counts.
        val plan = markAllTargets(localUnread, server.unread, serverUnreadOnScreen)
        if (plan.local) vm.allSeen()
        // When signed out there is no server view model, so the server half is skipped even if the
        // plan asks for it.
        if (plan.server && serverVm != null) serverVm.markAll()
    }

    // 胶囊栏状态经 SideEffect 发给外壳。
    SideEffect {
        header.publish(realUnread) { markAllBothSides() }
    }
    // Clears the published count and action when the header changes or the screen leaves, so the
    // shell keeps no stale callback.
    DisposableEffect(header) { onDispose { header.reset() } }

    Column(modifier.fillMaxSize().padding(top = topBarInset())) {
        server.error?.let {
            Text(
                it,
                Modifier.padding(horizontal = Spacing.pageSide),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        LazyColumn(
            contentPadding = PaddingValues(start = Spacing.pageSide, top = Spacing.xs, end = Spacing.pageSide, bottom = capsuleBarBottomInset()),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Keys must be unique across bell and server entries, and must not equal "empty",
            // "loading", "login" or "more"; LazyColumn rejects duplicate keys.
            items(unifiedRows, key = { it.key }) { entry ->
                InboxRowCard(entry) {
                    // 打开条目：先标记已读再进详情。
                    entry.local?.let { vm.seen(it) }
                    entry.server?.let { serverVm?.read(it.id, !it.read) }
                    // A server notice without an article only gets marked read.
                    if (entry.slug.isNotEmpty()) onOpen(entry.slug)
                }
            }
            // Hidden while the first page loads, so "nothing here" does not flash before server
            // items arrive.
            if (unifiedRows.isEmpty() && !loading) item("empty") {
                EmptyState(
                    icon = Icons.Filled.MailOutline,
                    title = pick("还没有收到内容", "Nothing here yet"),
                    hint = linkHint(linkState, currentLang),
                )
            }
            if (loading) item("loading") {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    repeat(3) { ShimmerInboxRow() }
                }
            }
            // Signed-out users get the login row after any bell entries.
            if (!signedIn) item("login") { LoginRow(onLogin) }
            // 底部「查看更多」：加载下一页站内通知。
            if (server.hasMore) item("more") {
                // When signed out there is no server view model, so the click does nothing.
                BelrolorTextButton(onClick = { serverVm?.loadMore() }) {
                    Text(if (server.loadingMore) "加载中…" else "查看更多站内通知")
                }
            }
        }
    }
}

@Composable
private fun InboxRowCard(entry: InboxEntry, onClick: () -> Unit) {
    val tokens = LocalCardTokens.current
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(tokens.cornerRadius),
        colors = CardDefaults.cardColors(containerColor = tokens.container),
    ) {
        Column(Modifier.padding(Spacing.lg)) {
            Row(verticalAlignment = Alignment.Top) {
                UnreadDot(entry.unread)
                Spacer(Modifier.width(Spacing.sm))
                Text(entry.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = if (entry.unread) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(Spacing.xs))
            Row(verticalAlignment = Alignment.CenterVertically) {
                val stamp = formatEpoch(entry.epoch)
                // formatEpoch may return an empty string, so the stamp and its spacer are skipped
                // together and the tail line has no leading gap.
                if (stamp.isNotEmpty()) {
                    Text(stamp, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(Spacing.sm))
                }
                Text(tailLineOf(entry.source, entry.detail), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun LoginRow(onLogin: () -> Unit) {
    val tokens = LocalCardTokens.current
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(tokens.cornerRadius),
        colors = CardDefaults.cardColors(containerColor = tokens.container),
    ) {
        Row(Modifier.padding(Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(pick("登录后同步站内通知", "Sign in to sync notifications"), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(Spacing.xs))
                Text(pick("未读跟人走：换一台设备也还在。", "Unread state follows your account across devices."),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.width(Spacing.md))
            BelrolorButton(onClick = onLogin) { Text(pick("登录", "Sign in")) }
        }
    }
}

/** 未读小圆点：未读 = primary 实心，已读 = outline 空心。 */
@Composable
private fun UnreadDot(unread: Boolean) {
    val color = if (unread) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    // The top padding lowers the dot toward the first title line, because the row aligns to Top
    // and the title can wrap to two lines.
    val base = Modifier.padding(top = Spacing.sm).size(InboxDotSize)
    Box(
        if (unread) base.background(color, CircleShape)
        else base.border(1.dp, color, CircleShape),
    )
}

private val InboxDotSize = 10.dp
