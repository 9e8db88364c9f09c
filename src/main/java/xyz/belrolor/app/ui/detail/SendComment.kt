/*
 * Posts a comment body under a slug with the current session token and returns the Comment that
 * postComment yields.
 */
package xyz.belrolor.app.ui.detail

import kotlinx.coroutines.flow.first

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.Comment

internal suspend fun sendComment(container: AppContainer, slug: String, body: String): Comment {
    val http = container.http
    val token = container.settings.sessionToken.first()
    return http.postComment(slug, body, token)
}
