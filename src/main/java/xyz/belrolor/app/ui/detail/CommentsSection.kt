/*
 * Renders an article's reaction bar, comment list and composer from a CommentsViewModel created
 * for each slug. That view model is built from closures that call the container to load comment
 * pages, send, delete, and load or toggle reactions. Its state flow drives every part: reaction
 * counts and the reader's own picks, the skeleton, empty text or list, paging, the error line and
 * the sending flag. The settings' session token decides whether reaction taps and the composer
 * slot act or call onLogin. Each comment row keeps its own delete-confirmation flag, and the
 * composer keeps its own draft text.
 */
package xyz.belrolor.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Comment
import xyz.belrolor.app.data.reactionKinds
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.theme.Spacing

/**
 * The comments block below an article: an emoji reaction bar (own reactions
 * highlighted), the comment list with "load more" paging, and a composer at the
 * foot. Contributing requires a session token; a signed-out reader sees a login
 * button in the composer slot instead.
 */
@Composable
fun CommentsSection(slug: String, onLogin: () -> Unit, modifier: Modifier = Modifier) {
    val container = LocalContext.current.container()
    // The key includes the slug, so each article gets its own view model in the store. The factory
    // only runs when no instance exists yet for that key, so opening the same slug again reuses
    // the existing state.
    val vm: CommentsViewModel = viewModel(
        key = "comments-$slug",
        factory = remember(slug, container) {
            viewModelFactory {
                initializer {
                    CommentsViewModel(
                        loader = { cursor -> loadCommentPage(container, slug, cursor) },
                        sender = { body -> sendComment(container, slug, body) },
                        deleter = { id -> removeComment(container, id) },
                        reactionLoader = { loadReactions(container, slug) },
                        reactionToggler = { kind -> toggleReaction(container, slug, kind) },
                    )
                }
            }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    // Until the settings flow emits, the empty initial value makes the first frames render as
    // signed out: the login button shows and reaction taps call onLogin.
    val sessionToken by container.settings.sessionToken.collectAsStateWithLifecycle(initialValue = "")
    val loggedIn = sessionToken.isNotEmpty()

    Column(modifier = modifier) {
        Spacer(Modifier.height(Spacing.xl))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(Spacing.md))
        Text(pick("读完想说点什么", "What do you think?"), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Spacing.sm))
        // Signed-out taps never reach the view model; they are turned into a login request
        // instead.
        ReactionBar(state, onPick = { kind -> if (loggedIn) vm.toggleReaction(kind) else onLogin() })

        Spacer(Modifier.height(Spacing.lg))
        Text(pick("评论", "Comments"), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Spacing.sm))
        when {
            // The skeleton shows only before the first load finishes with nothing to show. Once
            // the state is loaded and still empty, the empty-state text replaces it. Any items
            // present are listed whether or not loading has finished.
            !state.loaded && state.items.isEmpty() -> ListSkeleton(SkeletonRowKind.Plain, rows = 3)
            state.items.isEmpty() -> Text(
                "还没有评论，来写第一条。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> state.items.forEach { comment ->
                CommentRow(comment, onDelete = { vm.delete(comment.id) }.takeIf { comment.mine })
            }
        }
        // The button stays clickable while a page is loading; only its label changes to show
        // progress.
        if (state.hasMore) {
            BelrolorTextButton(onClick = vm::loadMore) {
                Text(if (state.loadingMore) "加载中…" else "查看更多评论")
            }
        }
        // Any error text from the state is shown under the list, whichever action produced it.
        state.error?.let {
            Spacer(Modifier.height(Spacing.xs))
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(Spacing.lg))
        if (loggedIn) {
            // onSend gets the draft text plus a callback that clears the field. The draft survives
            // unless that callback is called.
            CommentComposer(sending = state.sending, onSend = vm::send)
        } else {
            BelrolorButton(onClick = onLogin) { Text(pick("登录后参与评论", "Sign in to comment")) }
        }
    }
}

/** Aggregation bar: emoji counts; the signed-in account's own reactions are highlighted. */
@Composable
private fun ReactionBar(state: CommentsUiState, onPick: (String) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Every kind in reactionKinds gets a chip, even with no count. A kind missing from counts
        // shows 0.
        reactionKinds.forEach { (kind, emoji) ->
            val count = state.reactions.counts[kind] ?: 0
            val mine = kind in state.reactions.mine
            // While this kind's toggle is in flight, the count is replaced by an ellipsis. The
            // chip stays clickable meanwhile.
            val pending = state.busyReaction == kind
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (mine) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceContainerHigh,
                    )
                    .border(
                        1.dp,
                        if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(50),
                    )
                    .clickable { onPick(kind) }
                    .padding(horizontal = Spacing.md, vertical = Spacing.chipPadVLg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(emoji, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(Spacing.xs))
                Text(
                    text = if (pending) "…" else count.toString(),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (mine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (mine) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

/** One comment: nickname + Asia/Shanghai time, body, and a confirmed delete on your own rows. */
@Composable
private fun CommentRow(comment: Comment, onDelete: (() -> Unit)?) {
    // This flag lives in the row's own composition state, so each row confirms independently of
    // the others.
    var confirming by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(comment.author, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.width(Spacing.sm))
            Text(
                formatCommentTime(comment.createdAt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The weighted spacer takes up the free width, pushing the delete button to the
            // trailing edge.
            Spacer(Modifier.weight(1f))
            if (onDelete != null) {
                BelrolorTextButton(onClick = { confirming = true }) { Text("删除") }
            }
        }
        Text(comment.body, style = MaterialTheme.typography.bodyMedium)
    }
    // The onDelete check keeps the dialog from opening for rows that have no delete action.
    if (confirming && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                BelrolorTextButton(onClick = { confirming = false; onDelete() }) { Text("删除") }
            },
            dismissButton = {
                BelrolorTextButton(onClick = { confirming = false }) { Text("取消") }
            },
            title = { Text("删除评论？") },
            text = { Text("删除后无法恢复。") },
        )
    }
}

/**
 * Text field with a send button. The draft is held locally, and both are disabled while sending is
 * true.
 */
@Composable
private fun CommentComposer(sending: Boolean, onSend: (String, () -> Unit) -> Unit) {
    var text by remember { mutableStateOf("") }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        OutlinedTextField(
            value = text,
            onValueChange = { if (it.length <= 600) text = it },
            modifier = Modifier.weight(1f),
            enabled = !sending,
            placeholder = { Text("写下你的评论…") },
            maxLines = 4,
        )
        Spacer(Modifier.width(Spacing.sm))
        // Sending needs a non-blank draft, so text made only of spaces keeps the button disabled.
        // The draft is sent as typed, without trimming.
        BelrolorButton(onClick = { onSend(text) { text = "" } }, enabled = !sending && text.isNotBlank()) {
            Text(if (sending) pick("发送中…", "Sending…") else pick("发送", "Send"))
        }
    }
}

/** ISO instant → "MM-dd HH:mm" in Asia/Shanghai (year shown only when it differs from the current one). Empty on parse failure. */
private fun formatCommentTime(iso: String): String {
    val zone = ZoneId.of("Asia/Shanghai")
    // Any text that Instant.parse rejects, such as a time without an offset or zone marker, makes
    // runCatching yield null. The function then returns an empty string.
    val instant = runCatching { Instant.parse(iso).atZone(zone) }.getOrNull() ?: return ""
    // Both years are taken in the same zone. An instant late on the last evening of a year in UTC
    // already falls in the next year at UTC+8, and is compared as such.
    val sameYear = instant.year == LocalDate.now(zone).year
    val pattern = if (sameYear) "MM-dd HH:mm" else "yyyy-MM-dd HH:mm"
    return instant.format(DateTimeFormatter.ofPattern(pattern))
}
