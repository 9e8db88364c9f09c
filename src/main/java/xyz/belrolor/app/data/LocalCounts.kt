/*
 * Plain holder of four integer counts, with no defaults or serialization.
 */
package xyz.belrolor.app.data

data class LocalCounts(
    val offline: Int,
    val inbox: Int,
    val bookmarks: Int,
    val readMarks: Int,
)
