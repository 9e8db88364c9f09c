/*
 * Settings entry point that delegates straight to the push module's reregisterDevice.
 */
package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.push.reregisterDevice

internal suspend fun reregisterThisDevice(container: AppContainer) {
    reregisterDevice(container)
}
