/*
 * Signs the user out, then shows a short toast with the given text.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import android.widget.Toast
import xyz.belrolor.app.AppContainer

/** 退出登录后提示已退出。 */
suspend fun signOutAndNotify(
    container: AppContainer,
    context: Context,
    signedOutText: String,
) {
    container.auth.signOut(container)
    // Shown only after signOut returns without throwing.
    Toast.makeText(context, signedOutText, Toast.LENGTH_SHORT).show()
}
