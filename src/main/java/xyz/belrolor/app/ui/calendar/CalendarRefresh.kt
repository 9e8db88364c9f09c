package xyz.belrolor.app.ui.calendar

/** Refresh action bound to [CalendarViewModel.refresh]. */
internal class CalendarRefresh(private val viewModel: CalendarViewModel) : () -> Unit {
    /**
     * Stateless: every call forwards straight to the view model, so repeated calls each refresh.
     */
    override fun invoke() = viewModel.refresh()
}
