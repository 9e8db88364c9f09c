/*
 * Builds a PNG file name from a poster title and writes the bitmap as a lossless PNG, with the
 * storage route chosen by API level. savePosterToGallery derives the name and hands it to the
 * MediaStore writer or the app-directory writer. It then turns their Boolean result into a toast.
 * Both writers log caught write errors and return false.
 */
package xyz.belrolor.app.ui.share

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream

private val IllegalNameChars = charArrayOf('\\', '/', ':', '*', '?', '"', '<', '>', '|', '\n', '\r', '\t')

/** 生成落盘文件名：过滤文件名非法字符、去首尾空白并截取前 24 个字符，拼成 "belrolor-{名}.png"；为空时改用当前时间戳。 */
public fun posterFileName(title: String): String {
    // Example: " a/b:c " loses '/' and ':' to give " abc ", trims to "abc" and yields
    // "belrolor-abc.png". Trimming runs before take(24), so a cut name can still end in a space.
    val clean = title.filterNot { it in IllegalNameChars }.trim().take(24)
    // A title made only of removed characters or whitespace falls back to the millisecond
    // timestamp.
    val base = clean.ifEmpty { System.currentTimeMillis().toString() }
    return "belrolor-$base.png"
}

/** 把海报存到相册：API 29+ 走 MediaStore 写 Pictures/belrolor；更低版本写应用专属目录的 Pictures，
 *  再用 MediaScannerConnection 通知图库索引。结果用 Toast 提示。 */
public fun savePosterToGallery(context: Context, bmp: Bitmap, title: String) {
    val name = posterFileName(title)
    // The RELATIVE_PATH column used by the MediaStore route exists only from API 29 (Q).
    val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveViaMediaStore(context, bmp, name)
    } else {
        saveIntoAppPictures(context, bmp, name)
    }
    Toast.makeText(context, if (saved) "海报已存到相册" else "海报没能存进相册", Toast.LENGTH_SHORT).show()
}

/** API 29+：通过 MediaStore 写 Pictures/belrolor，写入失败时删除已插入的条目。 */
private fun saveViaMediaStore(context: Context, bmp: Bitmap, name: String): Boolean {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/belrolor")
    }
    val uri = try {
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    } catch (e: Exception) {
        Log.w("Poster", "相册目录开不出来", e)
        return false
    } ?: return false
    // Stays false when openOutputStream returns null, compress fails or anything throws, so the
    // inserted row is deleted below and no empty entry is left.
    var wrote = false
    try {
        context.contentResolver.openOutputStream(uri)?.use {
            wrote = bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    } catch (e: Exception) {
        Log.w("Poster", "海报写进相册失败", e)
    }
    if (!wrote) {
        try {
            context.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            // 清理失败可忽略
        }
    }
    return wrote
}

/** API 29 以下：写应用专属目录的 Pictures，
 *  再用 MediaScannerConnection 扫描该文件，让它出现在图库/相册里。 */
private fun saveIntoAppPictures(context: Context, bmp: Bitmap, name: String): Boolean {
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return false
    val file = File(dir, name)
    return try {
        val wrote = FileOutputStream(file).use {
            // A failed compress deletes the partial file before the stream closes.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it).also { ok -> if (!ok) file.delete() }
        }
        if (!wrote) return false
        // The scan runs asynchronously with no callback, so true is returned before the gallery
        // has indexed the file.
        MediaScannerConnection.scanFile(
            context, arrayOf(file.absolutePath), arrayOf("image/png"), null,
        )
        true
    } catch (e: Exception) {
        Log.w("Poster", "海报写进相册失败（26–28）", e)
        false
    }
}
