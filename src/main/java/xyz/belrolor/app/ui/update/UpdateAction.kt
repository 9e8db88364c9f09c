package xyz.belrolor.app.ui.update

/** Which button the update sheet is asking for. */
internal enum class UpdateAction {
    Download,
    Settings,
    Retry,
    Done,
    Cancel,
    Browser,
    Later
}
