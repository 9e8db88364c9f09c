package xyz.belrolor.app.update

/**
 * Labels for one "check for updates" row: the big [value] and the small [note]
 * underneath. Plain strings, localized via [AppLang]. [checkRowOf] maps a
 * [CheckResult] to these; a null result gives an empty value and a note that
 * invites a check.
 */
internal data class CheckRow(val value: String, val note: String)
