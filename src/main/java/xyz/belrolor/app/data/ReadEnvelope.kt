/*
 * Serializable wrapper carrying one ReadResult under its data field.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

@Serializable data class ReadEnvelope(val data: ReadResult)
