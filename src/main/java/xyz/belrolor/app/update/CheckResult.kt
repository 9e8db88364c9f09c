package xyz.belrolor.app.update

import xyz.belrolor.app.data.VersionManifest

/** Result of the most recent version-manifest check. */
sealed class CheckResult {
    /**
     * A check is still in flight, so there is no outcome yet.
     */
    data object Checking : CheckResult()

    /**
     * Carries no manifest; checkRowOf shows the installed name and build instead.
     */
    data object UpToDate : CheckResult()

    /** A newer published version is available. */
    data class Found(val manifest: VersionManifest) : CheckResult()

    /** The check got no answer; [reason] says why. */
    data class Unreachable(val reason: String) : CheckResult()
}
