package xyz.belrolor.app.settings

/** Push topic ids. */
const val TopicContent = "sev_L2"
const val TopicDaily = "sev_daily"
val pushTopicList: List<String> = listOf(TopicContent, TopicDaily)

/** Reason a push is blocked; empty string = not blocked. */
fun blockReason(prefs: PushPrefs, minuteOfDay: Int): String = when {
    // Deregistration is checked first, so it is reported even inside quiet hours.
    prefs.deregistered -> "这台设备已注销"
    prefs.quiet.blocks(minuteOfDay) -> "静默时段"
    else -> ""
}

/** "HH:mm" from minute-of-day, zero-padded. Out-of-range input is coerced to a real minute. */
fun formatMinute(minuteOfDay: Int): String {
    val m = clampMinute(minuteOfDay)
    // E.g. 75 gives "01:15"; 1500 clamps to 1439, giving "23:59".
    return "${(m / 60).toString().padStart(2, '0')}:${(m % 60).toString().padStart(2, '0')}"
}

/** Coerces a minute-of-day into 0..1439. */
fun clampMinute(minuteOfDay: Int): Int = minuteOfDay.coerceIn(0, 1439)
