/*
 * Runs push deregistration and toasts the outcome: either a full confirmation, or a notice that
 * local notifications stopped while the server-side registration remained.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import android.widget.Toast
import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.push.deregisterDevice

internal suspend fun deregisterThisDevice(container: AppContainer, context: Context) {
    val confirmed = deregisterDevice(container)
    val toast = if (confirmed) "已注销这台设备，通知栏不再弹出推送" else "这台设备已停止弹通知，但服务端的注册没删掉。"
    Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
}
