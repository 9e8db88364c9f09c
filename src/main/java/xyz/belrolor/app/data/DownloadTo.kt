/*
 * Streams a GET response body into dest on the IO dispatcher and returns the number of bytes
 * written, calling onProgress with a whole percentage as chunks arrive. A non-success status
 * raises ApiError.Server and a missing body raises ApiError.BadData, while an IOException is
 * logged and rethrown as ApiError.Offline.
 */
package xyz.belrolor.app.data

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun BelrolorHttp.downloadToWorker(
    url: String,
    dest: File,
    onProgress: (Int) -> Unit,
): Long = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "BelrolorApp/0.1 (Android)")
        .build()
    try {
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiError.Server(resp.code)
            val body = resp.body ?: throw ApiError.BadData()
            val input = body.byteStream()
            // contentLength is -1 when the length is unknown, and then no progress callback fires.
            val total = body.contentLength()
            dest.parentFile?.mkdirs()
            var written = 0L
            var lastPct = -1
            FileOutputStream(dest).use { out ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    written += n
                    if (total > 0) {
                        // For 512 of 2048 bytes this gives 25, and the cap holds it at 100 if more
                        // bytes arrive than declared.
                        val pct = (written * 100 / total).toInt().coerceAtMost(100)
                        // Reports only when the percentage changes, not once per chunk.
                        if (pct != lastPct) {
                            onProgress(pct)
                            lastPct = pct
                        }
                    }
                }
                out.flush()
            }
            written
        }
    } catch (e: IOException) {
        Log.w("BelrolorHttp", "下载安装包失败", e)
        throw ApiError.Offline()
    }
}
