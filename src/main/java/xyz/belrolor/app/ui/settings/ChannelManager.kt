/*
 * Lets the user pick which coin symbols are pinned, choosing from the coin list in `bootstrap`.
 * Each row tap runs under a mutex. It reads the latest stored `pinnedCoins` list, computes the new
 * list with `togglePinnedCoin`, and writes it back. An empty stored list means "not customised",
 * and the first 8 bootstrap coins are shown in its place. The reset button stores that empty list
 * again. New picks are appended, so the stored order follows the order of taps.
 */
package xyz.belrolor.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset

/** 自定义币种的上限，由 [togglePinnedCoin] 强制执行。 */
const val MaxPinnedCoins = 12

/**
 * 计算切换一个币后的新列表：已有则移除，未满 [max] 则追加（去空白、转大写）。
 * UI 另外禁用已满状态的非选中项，此处再挡一道。
 */
internal fun togglePinnedCoin(
    current: List<String>,
    coin: String,
    max: Int = MaxPinnedCoins,
): List<String> {
    // Normalising here makes " btc" and "BTC" count as the same entry when checking membership.
    val symbol = coin.trim().uppercase()
    // Blank input leaves the list unchanged rather than storing an empty symbol.
    if (symbol.isEmpty()) return current
    // Removal is always allowed; the cap only blocks additions. With 12 entries, tapping a new
    // coin returns the same 12, while tapping a listed one returns 11.
    return if (symbol in current) current - symbol
    else if (current.size >= max) current
    else current + symbol
}

/**
 * 币种选择入口。
 * 单列列表，点选即增补/取消到 pinnedCoins。未自定义时以 bootstrap.coins
 * 的前 8 个为准。
 */
@Composable
fun ChannelManager(bootstrap: Bootstrap?) {
    val container = LocalContext.current.container()
    // Before the settings flow emits, the list is empty, so the screen briefly shows the default
    // top-8 state.
    val pinned by container.settings.pinnedCoins
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    // One toggle at a time: each reads the list the one before it wrote.
    val toggling = remember { Mutex() }

    val allCoins = bootstrap?.coins.orEmpty()
    // With 20 bootstrap coins and nothing pinned, this is coins 1–8; with only 5 bootstrap coins
    // it is all 5.
    val effectivePinned = if (pinned.isEmpty()) allCoins.take(8) else pinned

    Column(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm)) {
            // In default mode the count shown is `effectivePinned.size`, which can be below 8 when
            // the bootstrap list is short.
            Text(
                text = if (pinned.isEmpty()) {
                    "当前用服务端热门前 ${effectivePinned.size} 个。点选的币种会替换这份清单，顺序即点选顺序。"
                } else {
                    "已自定义 ${pinned.size} 个（最多 12 个）。再点一次取消，顺序即点选顺序。"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only shown once a custom list exists; storing an empty list switches the screen back
            // to the default top 8.
            if (pinned.isNotEmpty()) {
                BelrolorTextButton(
                    onClick = {
                        scope.launch {
                            container.settings.setPinnedCoins(emptyList())
                        }
                    },
                ) {
                    Text("恢复服务端热门前 8", color = MaterialTheme.colorScheme.primary)
                }
            }
        }

        // With no bootstrap coins there is nothing to choose, so `return@Column` ends the column
        // content before the list is built.
        if (allCoins.isEmpty()) {
            Text(
                text = "币种清单还没从服务端下发（bootstrap 未到）。稍后再进这一屏看看。",
                modifier = Modifier.padding(Spacing.lg),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return@Column
        }
        LazyColumn(
            contentPadding = PaddingValues(
                start = Spacing.lg,
                end = Spacing.lg,
                bottom = capsuleBarBottomInset(),
            ),
        ) {
            // Rows are keyed by symbol, so a row keeps its identity when the selection changes.
            items(allCoins, key = { it }) { coin ->
                val selected = coin in effectivePinned
                // 已选的项可点击取消，不置灰。
                val capReached = !selected && pinned.size >= MaxPinnedCoins
                // `capReached` counts only the stored `pinned` list, so in default mode (`pinned`
                // empty) no row is disabled.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !capReached) {
                            scope.launch {
                                // The lock makes read, toggle and write one step per tap, so
                                // queued taps each start from the previous write.
                                toggling.withLock {
                                    // 用设置里的最新值，别闭包陈旧的 `pinned`：快速连点排队执行，
                                    // 从陈旧值起算会丢增补或把已取消的币种加回。
                                    val latest = container.settings.pinnedCoins.first()
                                    // The first tap in default mode turns the top 8 into an
                                    // explicit list. Tapping a ninth coin stores 9 entries;
                                    // tapping one of the 8 stores 7.
                                    val base = latest.ifEmpty { allCoins.take(8) }
                                    // If the toggle removes the last remaining coin, the stored
                                    // list becomes empty, which puts the screen back in default
                                    // top-8 mode.
                                    container.settings.setPinnedCoins(togglePinnedCoin(base, coin))
                                }
                            }
                        }
                        .padding(vertical = Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = coin,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (capReached) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onSurface,
                    )
                    // The weighted spacer fills the row's free width, pushing the check icon to
                    // the trailing edge.
                    Spacer(Modifier.weight(1f))
                    // The check follows `effectivePinned`, so the default top-8 coins are shown as
                    // selected before any customisation.
                    if (selected) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = "已选",
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
    }
}
