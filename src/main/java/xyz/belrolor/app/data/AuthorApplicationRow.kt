package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 作者申请记录；缺失的字段默认为空字符串。
 */
@Serializable
data class AuthorApplicationRow(
    val uid: String = "",
    /** 笔名。 */
    @SerialName("pen_name") val penName: String = "",
    /** 简介。 */
    val bio: String = "",
    /** 代表作链接。 */
    @SerialName("sample_url") val sampleUrl: String = "",
    /** 申请状态。 */
    val status: String = "",
    /** 审核回复。 */
    @SerialName("review_note") val reviewNote: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
