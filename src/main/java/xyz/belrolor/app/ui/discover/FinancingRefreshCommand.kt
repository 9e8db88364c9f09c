/*
 * Wraps a FinancingViewModel as a no-argument function, so each call triggers vm.refresh().
 */
package xyz.belrolor.app.ui.discover

/** Pull-to-refresh → vm.refresh(). */
class FinancingRefreshCommand(private val vm: FinancingViewModel) : () -> Unit {
    override fun invoke() = vm.refresh()
}
