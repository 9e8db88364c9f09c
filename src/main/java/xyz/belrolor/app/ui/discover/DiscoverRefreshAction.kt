/*
 * Wraps the view model's refresh in a zero-argument callback object.
 */
package xyz.belrolor.app.ui.discover

/**
 * Zero-argument callback that forwards to refresh on the held view model.
 */
private class DiscoverRefreshAction(private val vm: DiscoverViewModel) : () -> Unit {
    override fun invoke() = vm.refresh()
}
