/*
 * Plain, non-serializable holder for a tag, a notTag and a list of accepted types.
 */
package xyz.belrolor.app.data

data class ServerFilter(
  val tag: String,
  val notTag: String,
  val anyOfTypes: List<String>,
)
