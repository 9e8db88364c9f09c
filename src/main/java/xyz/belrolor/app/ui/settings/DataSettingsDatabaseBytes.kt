/*
 * Returns databaseBytes for the context, computed on the IO dispatcher so the calling thread does
 * not do the file work.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun dataSettingsDatabaseBytes(context: Context): Long =
    withContext(Dispatchers.IO) { databaseBytes(context) }
