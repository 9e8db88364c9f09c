package xyz.belrolor.app.ui.auth

import android.app.Activity

import androidx.compose.runtime.MutableState

import xyz.belrolor.app.AppContainer

/** Runs the Google sign-in, writes its error (null on success) to [googleErr] and always
 *  clears [googleBusy]. */
internal suspend fun signInWithGoogle(
    container: AppContainer,
    activity: Activity,
    googleErr: MutableState<String?>,
    googleBusy: MutableState<Boolean>,
) {
    // Busy is cleared only after signIn returns, so the button stays busy for the whole flow.
    googleErr.value = container.auth.signIn(activity, container)
    googleBusy.value = false
}
