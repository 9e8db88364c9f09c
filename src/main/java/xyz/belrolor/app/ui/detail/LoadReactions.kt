/*
 * Fetches the reaction summary for a slug, reading the session token's current value once before
 * the request.
 */
package xyz.belrolor.app.ui.detail

import kotlinx.coroutines.flow.first

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.ReactionSummary

internal suspend fun loadReactions(container: AppContainer, slug: String): ReactionSummary {
    val http = container.http
    val token = container.settings.sessionToken.first()
    return http.reactions(slug, token)
}
