/*
 * Weekly reading numbers. empty() sets every count to zero but still fills last7 with seven zeros,
 * so the per-day cells keep their length before any data exists.
 */
package xyz.belrolor.app.ui.settings

/** 阅读页的周报数字。 */
data class ReadingStats(
  val weekRead: Int,
  val weekBookmarks: Int,
  val streakDays: Int,
  val last7: List<Int>,             // 近 7 天，每天一格
  val topTags: List<ReadingTagCount>, // 本周已读的标签与条数
  val weekFinished: List<ReadingFinishRow>, // 本周读完的作品
) {
  companion object {
    fun empty() = ReadingStats(0, 0, 0, List(7) { 0 }, emptyList(), emptyList())
  }
}
