/*
 * Keeps the report form's state: from construction it copies each non-blank title from the title
 * stream into the state, and submit trims the inputs, checks them, marks the outcome Sending, then
 * Done or Failed from the sender's Result. resetOutcome returns the outcome to Idle except while a
 * send runs.
 */
package xyz.belrolor.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import xyz.belrolor.app.data.ContentDetail
import xyz.belrolor.app.data.ContentRepository
import xyz.belrolor.app.data.ReportKind
import xyz.belrolor.app.data.reportSubmittable

/**
 * ViewModel for the report form of the piece at [slug]. The send call and the
 * title stream default to the repository and can be swapped out.
 */
class ReportViewModel(
    private val repo: ContentRepository,
    internal val slug: String,
    private val reportSender: suspend (String, String, String, String) -> Result<Unit> =
        repo::sendReport,
    titleStream: (String) -> Flow<ContentDetail?> = repo::detailStream,
) : ViewModel() {

    /**
     * Every update copies the current value, so title changes and outcome changes keep each
     * other's fields.
     */
    internal val _state = MutableStateFlow(ReportUiState())
    internal val state: StateFlow<ReportUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // A null or blank detail leaves the earlier title in place.
            titleStream(slug).collect { d ->
                if (!d?.title.isNullOrBlank()) {
                    // The check above rules out a null d, so the !! holds.
                    _state.value = _state.value.copy(title = d!!.title)
                }
            }
        }
    }

    /** Submits the trimmed report if it passes [reportSubmittable]. */
    fun submit(kind: ReportKind, reason: String, contact: String) {
        val cleanReason = reason.trim()
        val cleanContact = contact.trim()
        // Input that fails the check returns without touching state.
        if (!reportSubmittable(cleanReason, cleanContact)) return
        _state.value = _state.value.copy(outcome = ReportOutcome.Sending)
        viewModelScope.launch {
            // Only isSuccess is read; any failure becomes Failed.
            val ok = reportSender(slug, kind.key, cleanReason, cleanContact).isSuccess
            _state.value = _state.value.copy(
                outcome = if (ok) ReportOutcome.Done else ReportOutcome.Failed,
            )
        }
    }

    fun resetOutcome() {
        // A reset while Sending is ignored.
        if (_state.value.outcome != ReportOutcome.Sending) {
            _state.value = _state.value.copy(outcome = ReportOutcome.Idle)
        }
    }
}
