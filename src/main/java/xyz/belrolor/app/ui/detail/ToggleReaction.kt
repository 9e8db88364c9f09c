/*
 * Toggles one named reaction on a slug with the session token's current value, returning the
 * ReactionSummary that the HTTP call reports.
 */
package xyz.belrolor.app.ui.detail

import kotlinx.coroutines.flow.first

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.ReactionSummary

internal suspend fun toggleReaction(container: AppContainer, slug: String, reaction: String): ReactionSummary {
    val http = container.http
    val token = container.settings.sessionToken.first()
    return http.toggleReaction(slug, reaction, token)
}
