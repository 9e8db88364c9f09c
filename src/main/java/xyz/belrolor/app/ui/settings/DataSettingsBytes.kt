/*
 * Measures and clears on-disk app storage with blocking java.io calls: recursive directory sizes,
 * the database with its side files, and the cache directory's children.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import java.io.File

/** 本机数据库文件名（与 AppContainer 里 Room 的库名一致）。 */
private const val DatabaseName = "belrolor-cache"

/** Bytes of every file under [dir], walked recursively; a missing dir counts as 0. */
internal fun dirBytes(dir: File): Long =
    dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

/** Bytes of the local database: the main file plus its -wal, -shm and -journal companions. */
internal fun databaseBytes(context: Context): Long {
    val db = context.getDatabasePath(DatabaseName)
    // Side files that don't exist are filtered out, so a database with no journal counts only the
    // files present.
    return listOf("", "-wal", "-shm", "-journal")
        .map { File(db.path + it) }
        .filter { it.isFile }
        .sumOf { it.length() }
}

/** Empties cacheDir (network and image caches); the directory itself stays. */
internal fun clearCacheDir(context: Context) {
    // listFiles returns null when cacheDir can't be listed, and then nothing is deleted.
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}
