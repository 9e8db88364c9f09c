/*
 * Decides when to ask the distribution manifest for a newer version, then downloads, verifies and
 * hands the APK to the system installer. Check outcomes go out through available. The install path
 * moves phase from Idle through Downloading to Installing, NeedPermission or Failed. The top-level
 * helpers supply the recheck rule, hash comparison, file hashing and localized row text. Staged
 * APKs share one cache subdirectory, which cancel and pruneApks clear.
 */
package xyz.belrolor.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.BelrolorHttp
import xyz.belrolor.app.data.VersionManifest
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
    // Checked before trimming, so a whitespace-only hash on either side fails instead of matching
    // another blank.
    if (expected.isBlank() || actual.isBlank()) return false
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
            md.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters; a byte of
    // 10 prints as "0a".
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
        null -> CheckRow("", if (en) "Check the distribution now instead of waiting for the launch check." else "现在就连一次分发面，不用等开屏自动查。")
    }
}

class UpdateManager(
    private val context: Context,
    private val http: BelrolorHttp,
    private val scope: CoroutineScope,
) {
    private val _available = MutableStateFlow<VersionManifest?>(null)

    val available: StateFlow<VersionManifest?> = _available.asStateFlow()

    private val _phase = MutableStateFlow<UpdatePhase>(UpdatePhase.Idle)
    val phase: StateFlow<UpdatePhase> = _phase.asStateFlow()

    /**
     * Uptime of the latest check from elapsedRealtime, so wall-clock changes do not move the
     * window. Zero means never checked, which shouldRecheck treats as due.
     */
    @Volatile
    private var lastCheckMs: Long = 0L

    private var downloadJob: Job? = null

    // Cache directory for staged APKs, created on every access.
    private val apkDir: File
        get() = File(context.cacheDir, DIR).also { it.mkdirs() }

    /**
     * The time is stamped before the fetch starts, so a foreground event during a slow fetch does
     * not start a second one.
     */
    fun checkOnLaunch() {
        lastCheckMs = SystemClock.elapsedRealtime()
        scope.launch { fetch() }
    }

    fun checkOnForeground() {
        // With the six-hour interval, a check stamped at 1,000 ms is due again once now reaches
        // 21,601,000 ms; earlier calls skip the network.
        if (!shouldRecheck(
                nowMs = SystemClock.elapsedRealtime(),
                lastCheckedMs = lastCheckMs,
            )
        ) {
            return
        }
        checkOnLaunch()
    }

    /**
     * Unlike fetch, a network failure becomes Unreachable and leaves available and phase
     * untouched, so a failed manual check does not hide an offer already found.
     */
    suspend fun checkNow(): CheckResult {
        lastCheckMs = SystemClock.elapsedRealtime()
        val fetched = try {
            http.version()
        } catch (e: Exception) {
            Log.w(TAG, "手动检查更新没问到", e)
            return CheckResult.Unreachable("没连上分发面，请检查网络后重试")
        }
        // A manifest that fails promotableAgainst(93) is reported as UpToDate and clears
        // available.
        val promotable = fetched.takeIf { it.promotableAgainst(93) }
        applyPromotable(promotable)
        return if (promotable != null) CheckResult.Found(promotable) else CheckResult.UpToDate
    }

    fun observeForeground() {
        // Each call adds another observer on the process lifecycle, and each one runs
        // checkOnForeground on ON_START.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { _, ev ->
                if (ev == Lifecycle.Event.ON_START) {
                    checkOnForeground()
                }
            },
        )
    }

    private suspend fun fetch() {
        // Any failure collapses to null, which clears available just as an unpromotable manifest
        // does.
        val m = runCatching { http.version() }.getOrNull()?.takeIf {
            it.promotableAgainst(93)
        }
        applyPromotable(m)
    }

    private fun applyPromotable(promotable: VersionManifest?) {
        _available.value = promotable
        // A non-null manifest leaves phase alone, so a running download keeps its progress when a
        // recheck finds the same update.
        if (promotable == null) _phase.value = UpdatePhase.Idle
    }

    fun dismiss(versionCode: Int) {
        // Matching the current offer means a stale dismissal for an older versionCode cannot hide
        // a newer manifest.
        if (_available.value?.versionCode == versionCode) {
            _available.value = null
        }
    }

    fun startInstall(manifest: VersionManifest) {
        // A second tap while Downloading is ignored. From any other phase the old job is cancelled
        // and a fresh one started, which can reuse an already verified file.
        if (_phase.value is UpdatePhase.Downloading) return
        downloadJob?.cancel()
        downloadJob = scope.launch { stageAndInstall(manifest) }
    }

    fun cancel() {
        downloadJob?.cancel()
        downloadJob = null
        // A file parked in NeedPermission survives; every other staged file is deleted.
        val keep = (_phase.value as? UpdatePhase.NeedPermission)?.apk
        apkDir.listFiles()?.forEach { f -> if (f != keep) f.delete() }
        _phase.value = UpdatePhase.Idle
    }

    /**
     * Goes straight to the permission check and installer with no download or hash check, so apk
     * should already be verified.
     */
    fun resumeInstall(apk: File, manifest: VersionManifest) {
        scope.launch { launchInstaller(apk, manifest) }
    }

    private suspend fun stageAndInstall(m: VersionManifest) {
        val dir = apkDir
        val apk = File(dir, m.file)
        // Rejects manifest file names that resolve outside the cache directory, such as one
        // containing "../", before anything is written.
        if (!isInside(apk, dir)) {
            _phase.value = UpdatePhase.Failed("清单里的文件名不合规")
            return
        }
        _phase.value = UpdatePhase.Downloading(0)
        // An existing file is reused only if its length and SHA-256 both match; a read error
        // yields an empty hash, which never matches.
        val reuse = apk.isFile && apk.length() == m.size &&
            runCatching { sha256Of(apk) }.getOrDefault("").let { sha256Matches(it, m.sha256) }
        if (!reuse) {
            apk.delete()
            val url = (System.getProperty("belrolor.apiBase") ?: "https://api.appdist.example") + "/download/" + m.file
            val bytes = try {
                http.downloadTo(url, apk) { p -> _phase.value = UpdatePhase.Downloading(p) }
            } catch (e: CancellationException) {
                // Rethrown so cancel and startInstall stop the job without it being reported as a
                // failed download.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "下载更新包失败", e)
                apk.delete()
                _phase.value = UpdatePhase.Failed("下载没完成，请检查网络后再试")
                return
            }
            // For example, 1,048,000 bytes against a manifest size of 1,048,576 fails here with
            // both numbers in the message.
            if (bytes != m.size) {
                apk.delete()
                _phase.value = UpdatePhase.Failed("包大小与清单不符（$bytes / ${m.size}）")
                return
            }
        }
        // Hashes again even after the reuse check, so every path to the installer verifies the
        // file it hands over.
        val actual = runCatching { sha256Of(apk) }.getOrElse {
            apk.delete()
            _phase.value = UpdatePhase.Failed("读不了下载好的包")
            return
        }
        if (!sha256Matches(actual, m.sha256)) {
            apk.delete()
            _phase.value = UpdatePhase.Failed("校验值对不上，已丢弃这个安装包")
            return
        }
        launchInstaller(apk, m)
    }

    private suspend fun launchInstaller(apk: File, m: VersionManifest) {
        // Without the unknown-sources permission, the verified file is kept in NeedPermission;
        // installPermissionIntent opens the screen that grants it.
        if (!canRequestInstall()) {
            _phase.value = UpdatePhase.NeedPermission(apk)
            return
        }
        // FileProvider throws if the file is not under a path exposed by the provider with this
        // authority.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        // NEW_TASK allows starting from a non-activity context, and the read grant lets the
        // installer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        try {
            context.startActivity(intent)
            // Installing only means the installer was launched; the install's outcome is not
            // tracked here.
            _phase.value = UpdatePhase.Installing
        } catch (e: Exception) {
            Log.w(TAG, "拉起安装器失败", e)
            _phase.value = UpdatePhase.Failed("这台机器上没有可用的安装程序")
        }
    }

    private fun isInside(f: File, dir: File): Boolean =
        runCatching {
            // The trailing separator stops a sibling such as update2 from passing as inside
            // update; a canonicalization error counts as outside.
            f.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        }.getOrDefault(false)

    fun canRequestInstall(): Boolean =
        runCatching { context.packageManager.canRequestPackageInstalls() }
            .getOrDefault(false)

    fun installPermissionIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Keeps only the file named keep; a null keep clears the directory, and errors are swallowed.
     */
    fun pruneApks(keep: String?) {
        runCatching {
            apkDir.listFiles()?.forEach { f ->
                if (f.name != keep) f.delete()
            }
        }
    }

    /**
     * Unlike cancel, leaves the job and files untouched.
     */
    fun reset() {
        _phase.value = UpdatePhase.Idle
    }

    private companion object {
        const val TAG = "UpdateManager"
        const val DIR = "update"
    }
}
