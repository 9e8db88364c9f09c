package xyz.belrolor.app.ui.calendar

/**
 * 已排好版、可直接喂 LazyColumn 的行视图。日期行携格式串与计数；条目行携时间文本、标题、副标题、
 * slug 与胶囊格位。
 *
 * @param key     稳定键（同 CalendarRow.key）。
 * @param isDay   true=日期分隔行 / false=条目行。
 * @param dayEpochDay 所在天的 epochDay，两种行皆有。
 * @param label   日期文本，仅日期行。
 * @param mark    今日标记，仅日期行。
 * @param count   当天条目数，仅日期行。
 * @param itemIndex 条目在 items 列表中的下标，仅条目行（日期行为 -1）。
 * @param timeText  HH:mm（00:00 为全天），仅条目行。
 * @param title     标题（代币符号或项目名 / 未命名），仅条目行。
 * @param subtitle  项目名（仅当符号与项目名皆有时），仅条目行。
 * @param slug      条目 slug，仅条目行。
 * @param capsuleIndex 按 id 稳定哈希得到的胶囊格位，仅条目行（日期行为 -1）。
 */
data class CalendarRowView(
    val key: String,
    val isDay: Boolean,
    val dayEpochDay: Long,
    val label: String,
    val mark: String,
    val count: Int,
    val itemIndex: Int,
    val timeText: String,
    val title: String,
    val subtitle: String,
    val slug: String,
    val capsuleIndex: Int,
)
