package xyz.belrolor.app.settings

/** Snapshot of the user's push settings. */
data class PushPrefs(
    val quiet: QuietHours,
    val silent: Boolean,
    val deregistered: Boolean,
)
