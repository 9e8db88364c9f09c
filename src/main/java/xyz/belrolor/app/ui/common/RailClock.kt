/*
 * Converts between ISO-8601 strings, UTC epoch seconds or millis, and calendar fields, and formats
 * them as short UI labels. Calendar fields are always read at a fixed +08:00. Parsing validates
 * the text, turns the date into a day count, checks it by converting back, and subtracts the zone
 * offset. civil() then adds +08:00 and splits the result into Civil fields, and the formatters
 * build text from those fields, some of them comparing against today() from the system clock.
 * Every function that takes an ISO string returns null or the input unchanged when it cannot be
 * parsed.
 */
package xyz.belrolor.app.ui.common

import kotlin.time.Clock
import xyz.belrolor.app.i18n.AppLang

private const val SecondsPerDay = 86400L

/** 固定按 +08:00 计算日历字段，不随设备时区变化 */
private const val ShanghaiOffsetSeconds = 8 * 3600L

/**
 * Kotlin's / truncates toward zero, so one is subtracted when there is a remainder and the signs
 * differ; -1 floorDiv 86400 gives -1, placing the second before the epoch on day -1.
 */
private fun Long.floorDivCompat(by: Long): Long {
    val q = this / by
    return if (this % by != 0L && (this < 0) != (by < 0)) q - 1 else q
}

/**
 * Gives a remainder in [0, by) for positive by; -3 mod 7 is -3 + 7 = 4.
 */
private fun floorModCompat(value: Long, by: Long): Long {
    val r = value % by
    return if (r < 0) r + by else r
}

/** Calendar fields of one instant; dayOfWeek is 1 (Monday) to 7 (Sunday). */
private data class Civil(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val dayOfWeek: Int,
    val epochDay: Long,
)

/**
 * The caller must already have added any zone shift; secOfDay is then always in [0, 86400).
 */
private fun civilOf(shiftedSeconds: Long): Civil {
    val days = shiftedSeconds.floorDivCompat(SecondsPerDay)
    val secOfDay = shiftedSeconds - days * SecondsPerDay
    /**
     * Rebases the day count so each counted year starts on March 1, making February and its leap
     * day the last month; 146097 is the number of days in a 400-year cycle.
     */
    val z = days + 719468L
    val era = if (z >= 0) z / 146097 else -((-z - 1) / 146097)
    val doe = z - era * 146097L
    /**
     * Removes the leap days within the era to get the year of era, 0 to 399.
     */
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val y0 = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    /**
     * Gives the month index with March as 0 and January as 10, using 153 days per five months; for
     * epoch day 0, doy is 306, giving mp 10, January 1, 1970.
     */
    val mp = (5 * doy + 2) / 153
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
    val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
    val y = (y0 + if (m <= 2) 1 else 0).toInt()
    /**
     * Epoch day 0 gives (3 + 0) mod 7 + 1 = 4, Thursday.
     */
    return Civil(y, m, d, (secOfDay / 3600).toInt(), (secOfDay % 3600 / 60).toInt(), (secOfDay % 60).toInt(), floorModCompat(3 + days, 7L).toInt() + 1, days)
}

private fun two(n: Int): String = n.toString().padStart(2, '0')

// ISO-8601：yyyy-MM-dd[Tt]HH:mm[:ss[.fff]](Z|±HH[[:]mm])，时区段必填。
// 不符合格式或字段越界时一律返回 null。
private val IsoShape = Regex(
    "^(\\d{4})-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?(?:([Zz])|([+-])(\\d{2})(?::?(\\d{2}))?)$",
)

private fun epochSecondsOfIso(iso: String): Long? {
    val m = IsoShape.matchEntire(iso) ?: return null
    val y = m.groupValues[1].toIntOrNull() ?: return null
    val mo = m.groupValues[2].toIntOrNull() ?: return null
    val d = m.groupValues[3].toIntOrNull() ?: return null
    val h = m.groupValues[4].toInt()
    val mi = m.groupValues[5].toInt()
    val s = if (m.groupValues[6].isEmpty()) 0 else m.groupValues[6].toInt()
    // 秒缺省按 0；月、日、时、分、秒越界归 null
    if (mo !in 1..12 || d < 1 || h > 23 || mi > 59 || s > 59) return null

    val offset: Long = when {
        m.groupValues[7].isNotEmpty() -> 0L // Z
        m.groupValues[8].isEmpty() -> return null
        else -> {
            val oh = m.groupValues[9].toInt()
            val om = if (m.groupValues[10].isEmpty()) 0 else m.groupValues[10].toInt()
            // Offsets above 18 hours are rejected.
            if (oh > 18 || om > 59) return null // 偏移上限 ±18 小时
            val off = oh * 3600L + om * 60L
            if (m.groupValues[8] == "-") -off else off
        }
    }
    // This is the inverse of civilOf, counting January and February in the previous year;
    // 2024-03-01 gives era 5, yoe 24, doy 0, days 19783.
    val yy = if (mo <= 2) y - 1 else y
    val era = if (yy >= 0) yy / 400 else (yy - 399) / 400
    val yoe = yy - era * 400
    val doy = ((if (mo > 2) mo - 3 else mo + 9) * 153 + 2) / 5 + d - 1
    val days = era * 146097L + (yoe * 365 + yoe / 4 - yoe / 100 + doy) - 719468L
    // 还原日历核对，日期不存在（如 02-30）即归 null
    val check = civilOf(days * SecondsPerDay)
    if (check.year != y || check.month != mo || check.day != d) return null

    // Subtracting the offset yields UTC; "2024-01-01T08:00+08:00" gives the same seconds as
    // midnight Z.
    return days * SecondsPerDay + h * 3600L + mi * 60L + s - offset
}

/**
 * "2024-01-01T20:00Z" becomes January 2, 04:00 here.
 */
private fun civil(iso: String): Civil? = epochSecondsOf(iso)?.let { civilOf(it + ShanghaiOffsetSeconds) }

/** ISO 串转 UTC 绝对秒，无法解析时为 null */
fun epochSecondsOf(iso: String): Long? = epochSecondsOfIso(iso)

/** ISO 串在 +08:00 下所属的 epoch-day */
fun epochDayOf(iso: String): Long? = civil(iso)?.epochDay

/** UTC 秒在 +08:00 下所属的 epoch-day */
fun epochDayAt(epochSeconds: Long): Long = civilOf(epochSeconds + ShanghaiOffsetSeconds).epochDay

/** UTC 毫秒在 +08:00 下所属的 epoch-day */
fun epochDayOfMillis(epochMillis: Long): Long = epochDayAt(epochMillis / 1000)

/** 含 epochMillis 那周的周一 0 点（+08:00），返回 epoch 毫秒 */
fun weekStartEpochMillisOf(epochMillis: Long): Long {
    val ed = epochDayOfMillis(epochMillis)
    // (ed + 3) mod 7 counts days since Monday, since epoch day 0 was a Thursday; going back that
    // many days gives Monday, and subtracting 8 hours turns +08:00 midnight into UTC.
    return ((ed - floorModCompat(ed + 3, 7L)) * SecondsPerDay * 1000) - ShanghaiOffsetSeconds * 1000L
}

/** 毫秒时刻的 MM-dd（+08:00） */
fun dayShortOfMillis(epochMillis: Long): String {
    val c = civilOf(epochMillis / 1000 + ShanghaiOffsetSeconds)
    return "${two(c.month)}-${two(c.day)}"
}

/** 毫秒时刻的 MM-dd HH:mm，非今年前加年份；非正数返回空串 */
fun inboxDateTimeOf(epochMillis: Long): String {
    if (epochMillis <= 0) return ""
    val c = civilOf(epochMillis / 1000 + ShanghaiOffsetSeconds)
    // Both years are read at +08:00.
    val sameYear = c.year == today().year
    val md = "${two(c.month)}-${two(c.day)} ${two(c.hour)}:${two(c.minute)}"
    return if (sameYear) md else "${c.year}-$md"
}

/** epoch-day 所属月键：yyyy-MM */
fun monthKeyOfEpochDay(epochDay: Long): String {
    val c = civilOf(epochDay * SecondsPerDay)
    return "${c.year}-${two(c.month)}"
}

/** UTC 绝对秒转 yyyy-MM-dd'T'HH:mm:ss'Z' */
fun isoUtcOf(epochSeconds: Long): String {
    // No offset is added, so the fields and the trailing Z are UTC.
    val c = civilOf(epochSeconds)
    return "${c.year}-${two(c.month)}-${two(c.day)}T${two(c.hour)}:${two(c.minute)}:${two(c.second)}Z"
}

private fun today(): Civil = civilOf(nowSeconds())

/**
 * The shift is already included here, so today() passes this straight to civilOf without adding it
 * again.
 */
private fun nowSeconds(): Long = Clock.System.now().epochSeconds + ShanghaiOffsetSeconds

/** 今天为 HH:mm，其他日为 MM-dd */
fun railTime(iso: String): String {
    val c = civil(iso) ?: return iso
    return if (c.epochDay == today().epochDay) "${two(c.hour)}:${two(c.minute)}" else "${two(c.month)}-${two(c.day)}"
}

/** HH:mm */
fun minuteOf(iso: String): String? = civil(iso)?.let { "${two(it.hour)}:${two(it.minute)}" }

private val MonthNamesEn = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
/**
 * Out-of-range input is clamped, so 0 gives Jan and 13 gives Dec; weekdayEn clamps in the same
 * way.
 */
fun monthNameEn(month: Int): String = MonthNamesEn[(month - 1).coerceIn(0, 11)]
fun weekdayEn(dayOfWeek: Int): String = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[(dayOfWeek - 1).coerceIn(0, 6)]

/** 月日加星期：Jan 5, Mon / 1 月 5 日 周一 */
fun monthDayWeek(iso: String, lang: AppLang = AppLang.Zh): String? = civil(iso)?.let {
    monthDayWeekAt(it.epochDay, lang)
}

/** 按 epoch-day 输出月日加星期 */
fun monthDayWeekAt(epochDay: Long, lang: AppLang = AppLang.Zh): String {
    val c = civilOf(epochDay * SecondsPerDay)
    // The Chinese weekday is taken from the seven-character string by dayOfWeek - 1.
    return if (lang == AppLang.En) "${monthNameEn(c.month)} ${c.day}, ${weekdayEn(c.dayOfWeek)}" else "${c.month} 月 ${c.day} 日 周${"一二三四五六日"[c.dayOfWeek - 1]}"
}

/** epoch 秒的月日（+08:00）：Jan 5 / 1 月 5 日 */
fun epochMonthDay(epochSeconds: Long, lang: AppLang = AppLang.Zh): String {
    val c = civilOf(epochSeconds + ShanghaiOffsetSeconds)
    return if (lang == AppLang.En) "${monthNameEn(c.month)} ${c.day}" else "${c.month} 月 ${c.day} 日"
}

/** yyyy-MM-dd HH:mm */
fun yearDayMinute(iso: String): String = civil(iso)?.let {
    "${it.year}-${two(it.month)}-${two(it.day)} ${two(it.hour)}:${two(it.minute)}"
} ?: iso

/** 今年为 MM-dd HH:mm，跨年为 yyyy-MM-dd HH:mm */
fun formatDate(iso: String): String {
    val c = civil(iso) ?: return iso
    val mmdd = "${two(c.month)}-${two(c.day)} ${two(c.hour)}:${two(c.minute)}"
    return if (c.year == today().year) mmdd else "${c.year}-$mmdd"
}

/** 今天 / 昨天 / M 月 d 日 · 周几 */
fun friendlyDay(iso: String, lang: AppLang = AppLang.Zh): String {
    // On a parse failure, formatDate also returns the input unchanged.
    val c = civil(iso) ?: return formatDate(iso)
    val t = today()
    // Only today and the day before get words; a future day falls through to the dated form.
    return if (lang == AppLang.En) when (c.epochDay) {
        t.epochDay -> "Today"
        t.epochDay - 1 -> "Yesterday"
        else -> "${monthNameEn(c.month)} ${c.day} · ${weekdayEn(c.dayOfWeek)}"
    } else when (c.epochDay) {
        t.epochDay -> "今天"
        t.epochDay - 1 -> "昨天"
        else -> "${c.month} 月 ${c.day} 日 · 周${"一二三四五六日"[c.dayOfWeek - 1]}"
    }
}

/** yyyy-MM-dd */
fun yearDay(iso: String): String {
    val c = civil(iso)
    return c?.let { dayText(it) } ?: dayKey(iso)
}

/** 日级键：yyyy-MM-dd，无法解析时返回原串 */
fun dayKey(iso: String): String = civil(iso)?.let { dayText(it) } ?: iso

private fun dayText(c: Civil): String = "${c.year}-${two(c.month)}-${two(c.day)}"

/** epoch-day 转 yyyy-MM-dd */
fun dayTextAt(epochDay: Long): String {
    val c = civilOf(epochDay * SecondsPerDay)
    return dayText(c)
}

/** 今天为 HH:mm:ss，其他日为 yyyy-MM-dd HH:mm:ss */
fun formatClock(iso: String): String {
    val c = civil(iso) ?: return iso
    val hms = "${two(c.hour)}:${two(c.minute)}:${two(c.second)}"
    // The date is shown whenever the +08:00 day differs from today's.
    return if (c.epochDay == today().epochDay) hms else "${dayText(c)} $hms"
}
