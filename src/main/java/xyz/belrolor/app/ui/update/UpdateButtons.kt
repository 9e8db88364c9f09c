package xyz.belrolor.app.ui.update

/** The two buttons for a state. */
internal data class UpdateButtons(
    val primary: UpdateAction,
    val primaryLabel: String,
    val primaryEnabled: Boolean,
    val secondary: UpdateAction,
    val secondaryLabel: String,
)
