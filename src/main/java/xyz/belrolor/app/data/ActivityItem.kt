/*
 * Holds one activity decoded from JSON with snake_case keys; absent fields fall back to the
 * defaults. It also derives an expiry flag from the time strings and builds a display place line
 * for a chosen language.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.Instant
import xyz.belrolor.app.i18n.AppLang

/** 活动条目（序列化字段名为 snake_case） */
@Serializable
data class ActivityItem(
    val id: Long = 0,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    val country: String = "",
    val address: String = "",
    val category: String = "",
    val tags: List<String> = emptyList(),
    val topics: List<String> = emptyList(),
    @SerialName("start_at") val startAt: String = "", // RFC3339
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
    @SerialName("is_paid") val isPaid: Boolean = false,
    val price: String = "",
    val url: String = "",
    @SerialName("source_url") val sourceUrl: String = "",
) {
    /** 结束时间（无则取开始时间）早于 now 即过期；时间无法解析时视为未过期 */
    val isPast: Boolean
        get() = runCatching { Instant.parse(endedAt ?: startAt) < Clock.System.now() }.getOrDefault(false)

    /** 地点行：国名 + 地址，渲染时随语言解析 */
    fun place(lang: AppLang = AppLang.Zh): String {
        // Blank parts are dropped before joining, so only a non-blank address yields just that
        // address; when both are non-blank they are joined with " · ".
        val loc = listOf(countryName(country, lang), address).filter { it.isNotBlank() }.joinToString(" · ")
        // Only an empty line falls back: online items get "Online" for En and "线上" for any other
        // language, and offline items return "".
        return loc.ifEmpty { if (isOnline) if (lang == AppLang.En) "Online" else "线上" else "" }
    }
}
