/*
 * Decodes the unread count; a missing data or count field decodes as 0.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/** Unread notification count: { data: { count } }. */
@Serializable
data class UnreadEnvelope(val data: UnreadCount = UnreadCount())

@Serializable
data class UnreadCount(val count: Int = 0)
