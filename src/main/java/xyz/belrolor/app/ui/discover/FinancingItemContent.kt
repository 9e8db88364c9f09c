package xyz.belrolor.app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import xyz.belrolor.app.data.FinancingItem

// Row content of an itemsIndexed entry; the first row is marked as such.
@Composable
fun FinancingItemContent(scope: LazyItemScope, i: Int, items: List<Any?>) {
    // The cast throws for non-FinancingItem entries; only index 0 is flagged as first.
    val item = items[i] as FinancingItem
    FinancingRow(item, i == 0)
}
