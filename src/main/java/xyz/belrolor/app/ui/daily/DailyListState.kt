/*
 * Holds loaded daily reports alongside a loading flag and optional error text.
 */
package xyz.belrolor.app.ui.daily

import xyz.belrolor.app.data.DailyReport

internal data class DailyListState(
  val loading: Boolean = false,
  val rows: List<DailyReport> = emptyList(),
  val error: String? = null,
)
