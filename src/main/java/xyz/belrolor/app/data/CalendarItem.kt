/*
 * Holds one calendar event decoded from JSON, with snake_case keys mapped to properties by
 * SerialName.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so a JSON object missing any key still decodes; fields keeps extra
 * per-event data as raw JSON, and checkedAt is the only value that may be null.
 */
@Serializable
data class CalendarItem(
    val id: Long = 0L,
    @SerialName("event_type") val eventType: String = "other",
    val project: String = "",
    val symbol: String = "",
    val chain: String = "",
    @SerialName("event_time") val eventTime: String = "",
    @SerialName("display_tz") val displayTz: String = "Asia/Shanghai",
    val fields: JsonObject = JsonObject(emptyMap()),
    @SerialName("source_name") val sourceName: String = "",
    @SerialName("source_url") val sourceUrl: String = "",
    @SerialName("verified_by") val verifiedBy: String = "",
    @SerialName("checked_at") val checkedAt: String? = null,
    val status: String = "planned",
    val slug: String = "",
    @SerialName("single_source") val singleSource: Boolean = false,
)
