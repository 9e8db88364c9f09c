/*
 * Closed set of update states, so a when over UpdatePhase can be exhaustive without an else
 * branch.
 */
package xyz.belrolor.app.update

import java.io.File

sealed class UpdatePhase {
    data object Idle            : UpdatePhase()
    data class Downloading(val percent: Int) : UpdatePhase()
    data object Installing      : UpdatePhase()
    data class NeedPermission(val apk: File) : UpdatePhase()
    data class Failed(val reason: String) : UpdatePhase()
}
