/*
 * Wraps any serializable payload found under a top-level data key.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/**
 * The data property has no default, so a missing key fails decoding.
 */
@Serializable
data class ObjectEnvelope<T>(
    val data: T,
)
