package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote descriptor of an available app version: the download [file], its
 * [sha256] checksum and [size], plus release metadata.
 */
@Serializable
data class VersionManifest(
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    val file: String = "",
    val sha256: String = "",
    val size: Long = 0L,
    @SerialName("released_at") val releasedAt: String = "",
    val channel: String = "release",
    val notes: String = "",
) {
    /** True if this manifest is on the release channel and newer than the installed [installedCode]. */
    fun promotableAgainst(installedCode: Int): Boolean =
        channel.equals("release", ignoreCase = true) && versionCode > installedCode
}
