package xyz.belrolor.app.update

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

import xyz.belrolor.app.i18n.AppLang

/** Six hours, in ms: the whole recheck-on-open policy in one number. */
internal const val RECHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

/**
 * Whether another version-manifest check is due: never checked before
 * ([lastCheckedMs] == 0) or at least [intervalMs] has elapsed since the last
 * check.
 */
internal fun shouldRecheck(nowMs: Long, lastCheckedMs: Long, intervalMs: Long = RECHECK_INTERVAL_MS): Boolean =
    lastCheckedMs == 0L || (nowMs - lastCheckedMs) >= intervalMs

/**
 * Does the [actual] SHA-256 match the [expected] hash? Blank on either side
 * never matches. Normalizes both sides: a hash written as `"AB..F0"`,
 * `" AB..F0 "`, or mixed case still matches the same digest.
 */
internal fun sha256Matches(actual: String, expected: String): Boolean {
    // Without this, two blank strings would trim to equal and count as a match.
    if (expected.isBlank() || actual.isBlank()) return false
    // Case is ignored because sha256Of emits lowercase while an expected hash may be uppercase.
    return actual.trim().equals(expected.trim(), ignoreCase = true)
}

/**
 * SHA-256 of a file as a lowercase hex string. Streams [file] in 64 KiB
 * chunks so it never holds the whole file on the heap.
 */
internal fun sha256Of(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Only the first `read` bytes are new; the rest of the buffer still holds the previous
            // chunk.
            md.update(buffer, 0, read)
        }
    }
    // `%02x` pads each byte to two digits, so 0x0a gives "0a" and 32 bytes give 64 characters.
    return md.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Label for one check-for-updates row, localized per [lang]. A null [res]
 * means there is no check result yet, and the row invites one.
 */
internal fun checkRowOf(
    res: CheckResult?,
    currentName: String,
    currentCode: Int,
    lang: AppLang = AppLang.Zh,
): CheckRow {
    // Any language other than En gets the Chinese strings.
    val en = lang == AppLang.En
    return when (res) {
        is CheckResult.Checking ->
            CheckRow(if (en) "Checking…" else "检查中…", if (en) "Asking the distribution manifest for the latest version" else "正在问分发面上的版本清单")
        is CheckResult.Found ->
            CheckRow(
                if (en) "Update available" else "发现新版",
                if (en) "${res.manifest.versionName} (build ${res.manifest.versionCode}) is out." else "${res.manifest.versionName}（构建 ${res.manifest.versionCode}）已发布。",
            )
        is CheckResult.UpToDate ->
            CheckRow(
                if (en) "Up to date" else "已是最新",
                if (en) "$currentName · build $currentCode — no newer package on the distribution." else "$currentName · 构建 $currentCode，分发面上没有更新的包。",
            )
        is CheckResult.Unreachable ->
            CheckRow(
                if (en) "No answer" else "没问到",
                if (en) "${res.reason}. We could not tell whether a newer version exists." else "${res.reason}。这次没问到，有没有新版还看不出来。",
            )
        // The value stays empty because nothing has been checked yet.
        null -> CheckRow("", if (en) "Check the distribution now instead of waiting for the launch check." else "现在就连一次分发面，不用等开屏自动查。")
    }
}
