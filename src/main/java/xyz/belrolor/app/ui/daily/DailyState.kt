/*
 * Holds the daily screen's UI state; by default nothing is loading, loaded or failed.
 */
package xyz.belrolor.app.ui.daily

import xyz.belrolor.app.data.DailyReport

internal data class DailyState(
    val loading: Boolean = false,
    val report: DailyReport? = null,
    val missing: Boolean = false,
    val error: String? = null,
)
