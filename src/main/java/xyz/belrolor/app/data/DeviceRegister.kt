package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/**
 * 设备注册载荷。`token` 与 `platform` 为必填；`uid` 缺省为空字符串，
 * `lang` 缺省为 `"zh"`，`topics` 缺省为空列表。
 */
@Serializable
data class DeviceRegister(
    val token: String,
    val uid: String = "",
    val platform: String,
    val lang: String = "zh",
    val topics: List<String> = emptyList(),
)
