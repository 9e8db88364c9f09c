/*
 * Returns the total size of the app cache directory from dirBytes, walking the files on the IO
 * dispatcher.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dataSettingsCacheBytes(context: Context): Long =
    withContext(Dispatchers.IO) { dirBytes(context.cacheDir) }
