package xyz.belrolor.app.ui.detail

/*
 * ReportUiState — the small set of state the report-issue sheet drives; the
 * sheet is pure UI over it.
 */
internal data class ReportUiState(
    val outcome: ReportOutcome = ReportOutcome.Idle,
    val title: String = "",
)
