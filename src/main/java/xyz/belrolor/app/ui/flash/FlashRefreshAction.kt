/*
 * Zero-argument action that asks the given view model to refresh.
 */
package xyz.belrolor.app.ui.flash

internal class FlashRefreshAction(private val viewModel: FlashViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.refresh()
    }
}
