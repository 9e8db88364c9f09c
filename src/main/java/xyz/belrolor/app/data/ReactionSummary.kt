/*
 * Serializable per-key integer counts plus a mine list; absent fields decode as empty.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

@Serializable data class ReactionSummary(val counts: Map<String, Int> = emptyMap(), val mine: List<String> = emptyList())
