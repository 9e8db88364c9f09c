/*
 * Clears offline content through the repository, then refreshes the shown local counts and
 * database size, and confirms with a short toast.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.LocalCounts

internal suspend fun clearOfflineContent(
    container: AppContainer,
    context: Context,
    counts: MutableState<LocalCounts>,
    database: MutableState<Long>,
) {
    container.repository.clearOfflineContent()
    counts.value = container.repository.localCounts()
    // Measured only after the clear, so the figure reflects the freed space.
    database.value = dataSettingsDatabaseBytesInIo(context)
    Toast.makeText(context, "已清除离线正文", Toast.LENGTH_SHORT).show()
}
