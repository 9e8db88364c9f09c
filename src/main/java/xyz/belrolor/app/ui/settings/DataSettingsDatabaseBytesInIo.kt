/*
 * Returns databaseBytes on the IO dispatcher; clearOfflineContent calls it to refresh the shown
 * database size.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dataSettingsDatabaseBytesInIo(context: Context): Long = withContext(Dispatchers.IO) { databaseBytes(context) }
