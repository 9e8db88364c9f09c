/*
 * Deletes a comment by id with the current session token; nothing from the request is returned.
 */
package xyz.belrolor.app.ui.detail

import kotlinx.coroutines.flow.first

import xyz.belrolor.app.AppContainer

internal suspend fun removeComment(container: AppContainer, id: Long) {
    val http = container.http
    val token = container.settings.sessionToken.first()
    http.deleteComment(id, token)
}
