package xyz.belrolor.app.ui.auth

import androidx.compose.runtime.MutableState

import xyz.belrolor.app.AppContainer

/** Sends the magic-link email and either shows [LoginSentTo] or the in-place error. */
internal suspend fun sendLoginEmail(
    container: AppContainer,
    target: String,
    sending: MutableState<Boolean>,
    emailErr: MutableState<String?>,
    sentTo: MutableState<String?>,
) {
    val err = container.auth.sendEmailLink(target)
    // Sending is cleared on both outcomes. On error, sentTo stays unset, so the form stays in
    // place.
    sending.value = false
    if (err != null) emailErr.value = err else sentTo.value = target
}
