/*
 * Serializable holder for an error string, which defaults to empty when the field is absent.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerErrorBody(val error: String = "")
