package xyz.belrolor.app.ui.search

/** Submits the current search. */
private class SearchSubmitAction(private val viewModel: SearchViewModel) : () -> Unit {
    /**
     * Invoking only delegates to the view model's submit and holds no state.
     */
    override fun invoke() = viewModel.submit()
}
