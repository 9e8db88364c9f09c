/*
 * Submits an author application with the trimmed pen name, bio and sample. Then it clears the
 * sending flag, shows a long toast and bumps the reload counter when the server-side state may
 * have changed.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.ApiError

internal suspend fun applyColumnSubmit(
    context: Context,
    container: AppContainer,
    token: State<String>,
    penName: MutableState<String>,
    bio: MutableState<String>,
    sample: MutableState<String>,
    sending: MutableState<Boolean>,
    reload: MutableState<Int>,
) = runCatching {
    container.http.submitAuthorApplication(token.value, penName.value.trim(), bio.value.trim(), sample.value.trim())
}.let { result ->
    sending.value = false
    // Success shows a fixed pending-review text. A failure shows the exception's own message if it
    // is non-blank, otherwise a fixed fallback text.
    val msg = when {
        result.isSuccess -> "已提交，等待审核"
        else -> result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "提交失败，请稍后重试"
    }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    // A rejected application also changes the server-side state, so reload in that case too
    if (result.isSuccess || result.exceptionOrNull() is ApiError.Rejected) reload.value = reload.value + 1
}
