/*
 * Defines four categories, where Partition lists every value except All, in declaration order.
 */
package xyz.belrolor.app.data

enum class FlashCategory {
    All,
    Crypto,
    Ai,
    Funding,
    ;

    companion object {
        val Partition: List<FlashCategory> = listOf(Crypto, Ai, Funding)
    }
}
