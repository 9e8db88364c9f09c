/*
 * Block kinds that dailyBlocks emits: one per non-empty markdown line, or one per table.
 */
package xyz.belrolor.app.ui.daily

internal sealed interface DailyBlock {

  data class Heading(val level: Int, val text: String) : DailyBlock

  data class Paragraph(val text: String) : DailyBlock

  data class Bullet(val text: String) : DailyBlock

  data class Quote(val text: String) : DailyBlock

  /**
   * Cells are trimmed, and a row's length may differ from the header's.
   */
  data class Table(
    val header: List<String>,
    val rows: List<List<String>>,
  ) : DailyBlock
}
