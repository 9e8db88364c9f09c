package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/** Source reference with a name, URL and authority weight. */
@Serializable
data class SourceRef(
  val name: String = "",
  val url: String = "",
  val authority: Double = 0.0,
)
