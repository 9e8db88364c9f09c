/*
 * Lets the user choose one coin and one event type as the list filter, using the coin and type
 * lists carried by the bootstrap. An empty string in either setting means that dimension is not
 * filtered. The current choices are read from the settings flows. Tapping any choice goes through
 * pick, which writes the settings and then calls onBack. The page has a status row with a reset
 * button, then a lazy column with one section per dimension. Each section has an "all" row, a
 * search field that appears only for long lists, and a ChoiceGrid of ChoiceCell tiles.
 */
package xyz.belrolor.app.ui.filter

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.Labelled
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.systemBarBottomInset
import xyz.belrolor.app.ui.theme.topBarGlassInset
import kotlinx.coroutines.launch

/**
 * 筛选页：从 bootstrap 读币种 / 类型清单，选「一个币种 + 一个事件类型」作为筛选条件，
 * 任一为空 = 该维度不筛选。选好即写入设置并返回列表。
 */
@Composable
fun FilterScreen(
    bootstrap: Bootstrap?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val container = context.container()
    // A null bootstrap gives empty lists, so each section shows its "list unavailable" hint
    // instead of choices.
    val coins = bootstrap?.coins.orEmpty()
    val types = bootstrap?.eventTypes.orEmpty()

    // Both settings start as "", so until the flows emit, the screen shows the unfiltered state
    // with the "all" rows selected.
    val coin by container.settings.focusCoin.collectAsStateWithLifecycle(initialValue = "")
    val type by container.settings.focusType.collectAsStateWithLifecycle(initialValue = "")
    val scope = rememberCoroutineScope()
    // A null argument leaves that setting untouched and "" clears it, so pick("", null) clears
    // only the coin. The writes run in order inside one coroutine, and onBack runs only after both
    // suspend calls have returned.
    fun pick(c: String?, t: String?) {
        scope.launch {
            c?.let { container.settings.setFocusCoin(it) }
            t?.let { container.settings.setFocusType(it) }
            onBack()
        }
    }

    // Search text lives only in composition state and is never written to settings; it narrows
    // what is shown, not what is stored.
    var coinQuery by remember { mutableStateOf("") }
    var typeQuery by remember { mutableStateOf("") }

    Column(
        modifier
            .fillMaxSize()
            .padding(top = topBarGlassInset())
            .padding(horizontal = Spacing.lg),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Empty values are dropped before joining, and the type value is shown through its
            // label. A coin "X" with a type labelled "Y" gives "X · Y"; with both empty the result
            // is "" and the fallback text is shown.
            val current = listOfNotNull(
                coin.ifEmpty { null },
                type.ifEmpty { null }?.let { labelOfType(types, it) },
            ).joinToString(" · ")
            Text(
                "当前：" + current.ifEmpty { "未筛选（显示全部内容）" },
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // 有任一条件时显示复位按钮，同时清空币种和类型。
            if (coin.isNotEmpty() || type.isNotEmpty()) {
                // Passing "" for both dimensions clears the coin and the type, then leaves the
                // screen.
                BelrolorTextButton(onClick = { pick("", "") }) { Text("退出净化") }
            }
        }

        Spacer(Modifier.height(Spacing.lg))

        // 整页可滚：币种、类型各一块，各自超 10 条才露查询框；币种 4 列、类型 3 列。
        LazyColumn(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(bottom = Spacing.lg + systemBarBottomInset()),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            item {
                SectionTitle("币种")
                if (coins.isEmpty()) {
                    Text("暂时取不到币种清单，回到列表下拉刷新后重试。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else {
                    // This row counts as selected when no coin is stored, and picking it keeps the
                    // type setting as it is.
                    ChoiceRow("全部币种", coin.isEmpty()) { pick("", null) }
                    Spacer(Modifier.height(Spacing.sm))
                    val q = coinQuery.trim()
                    // The threshold is strict: 11 coins show the field, 10 do not.
                    if (coins.size > 10) {
                        QueryField(coinQuery, { coinQuery = it }, "搜索币种")
                        Spacer(Modifier.height(Spacing.sm))
                    }
                    // Matching is a case-insensitive substring test against the trimmed query; a
                    // blank query keeps every coin, and each coin serves as both key and label.
                    val list = coins.filter { q.isEmpty() || it.contains(q, ignoreCase = true) }
                    if (list.isEmpty()) EmptyLine("没有匹配的币种")
                    else ChoiceGrid(list.map { it to it }, coin, columns = CoinColumns) { pick(it, null) }
                }
            }
            // 区块之间插水平分隔线。
            item { HorizontalDivider(Modifier.padding(vertical = Spacing.sm)) }
            item {
                SectionTitle("事件类型")
                if (types.isEmpty()) {
                    Text("暂时取不到类型清单，回到列表下拉刷新后重试。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else {
                    // This row mirrors the coin "all" row: it is selected when no type is stored,
                    // and picking it leaves the coin setting unchanged.
                    ChoiceRow("全部类型", type.isEmpty()) { pick(null, "") }
                    Spacer(Modifier.height(Spacing.sm))
                    val q = typeQuery.trim()
                    if (types.size > 10) {
                        QueryField(typeQuery, { typeQuery = it }, "搜索类型")
                        Spacer(Modifier.height(Spacing.sm))
                    }
                    // A type matches if the query appears in either its label or its stored value,
                    // both compared case-insensitively.
                    val list = types.filter {
                        q.isEmpty() || it.label.contains(q, true) || it.value.contains(q, true)
                    }
                    if (list.isEmpty()) {
                        EmptyLine("没有匹配的类型")
                    } else {
                        // The value is the key that is stored and compared with the selection; the
                        // label is only displayed.
                        ChoiceGrid(list.map { it.value to it.label }, type, columns = TypeColumns) { pick(null, it) }
                    }
                }
            }
        }
    }
}

/** 标签多列格（行优先），各 cell 等分同宽，末行不足用空位补齐。 */
@Composable
private fun ChoiceGrid(
    items: List<Pair<String, String>>,
    selected: String,
    columns: Int,
    onPick: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // The items are split row by row into chunks of columns, so 10 items with 4 columns give
        // rows of 4, 4 and 2.
        items.chunked(columns).forEach { rowItems ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                rowItems.forEach { (value, label) ->
                    ChoiceCell(label, value == selected, { onPick(value) }, Modifier.weight(1f))
                }
                // The short last row is padded with weighted spacers (two in the 4, 4, 2 example),
                // so its cells keep the same width as the cells in full rows.
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 单列全宽标签（全部币种 / 全部类型），样式同 ChoiceCell。 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onPick: () -> Unit) {
    ChoiceCell(label, selected, onPick, Modifier.fillMaxWidth())
}

/**
 * Draws one tappable tile with a fixed height of 44dp. A selected tile uses the primary-container
 * colours and bold text, while others use the surface-variant colours. The label is centred on a
 * single line with horizontal padding, so a long label is cut with an ellipsis instead of growing
 * the tile.
 */
@Composable
private fun ChoiceCell(label: String, selected: Boolean, onPick: () -> Unit, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    Surface(
        onClick = onPick,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) cs.primaryContainer else cs.surfaceVariant,
        contentColor = if (selected) cs.onPrimaryContainer else cs.onSurfaceVariant,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                label,
                // 单行，超宽时显示省略号。
                modifier = Modifier.padding(horizontal = Spacing.xs),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * A stored type that is not in the list is shown as its raw value, so the status row never shows
 * an empty label for a set filter.
 */
private fun labelOfType(types: List<Labelled>, value: String): String =
    types.firstOrNull { it.value == value }?.label ?: value

/** 区块标题（币种 / 事件类型）。 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(bottom = Spacing.sm),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

// 单行查询框，label 作为输入框标签。
@Composable
private fun QueryField(query: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(query, onChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) })
}

/** 查询无匹配时的一行提示（灰）。 */
@Composable
private fun EmptyLine(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** 币种多列格数。 */
private const val CoinColumns = 4

/** 事件类型多列格数。 */
private const val TypeColumns = 3
