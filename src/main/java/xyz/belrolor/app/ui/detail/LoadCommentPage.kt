/*
 * Fetches one page of comments for a slug, starting from the given cursor and sending the stored
 * session token.
 */
package xyz.belrolor.app.ui.detail

import kotlinx.coroutines.flow.first

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.CommentPage

internal suspend fun loadCommentPage(container: AppContainer, slug: String, cursor: String?): CommentPage {
    val http = container.http
    // first() takes the token's current value once, so a token change mid-request does not affect
    // this call.
    val token = container.settings.sessionToken.first()
    // Comments are fetched in pages of 20
    return http.comments(slug, cursor, 20, token)
}
