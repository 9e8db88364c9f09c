package xyz.belrolor.app.ui.detail

/*
 * ReportOutcome — the report-issue sheet's send lifecycle: Idle, Sending,
 * Done, or Failed.
 */
internal enum class ReportOutcome { Idle, Sending, Done, Failed }
