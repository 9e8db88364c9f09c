package xyz.belrolor.app.settings

/**
 * A daily "do not disturb" window, as minute-of-day. The window is [startMin, endMin); when
 * startMin > endMin it wraps midnight (e.g. 22:00 -> 08:00 means 1320..480). A disabled
 * window blocks nothing.
 */
data class QuietHours(
    val enabled: Boolean = false,
    val startMin: Int = 22 * 60,
    val endMin: Int = 8 * 60,
) {
    /** True when [minuteOfDay] falls inside the window. */
    fun covers(minuteOfDay: Int): Boolean {
        if (!enabled) return false
        val s = startMin
        val e = endMin
        // Equal start and end gives an empty range, so the window blocks nothing. E.g. for
        // 1320..480, 1380 and 479 are covered but 480 is not.
        return if (s <= e) {
            minuteOfDay in s until e
        } else {
            // Wraps midnight: the end is exclusive.
            minuteOfDay >= s || minuteOfDay < e
        }
    }

    /** Whether delivery is blocked at [minuteOfDay]. Same rule as covers. */
    fun blocks(minuteOfDay: Int): Boolean = covers(minuteOfDay)
}
