/*
 * Holds the fixed content lambdas the settings screen passes into Compose slots: button and field
 * labels, notification and device-access content, icon badges, and the texts of the
 * deregister-device, quiet-time and clear-offline dialogs. @JvmField turns each val into a static
 * field with no getter, so callers read the same object every time. Almost all text is a Chinese
 * literal; only signOutLabel and clearOfflineLabel go through pick.
 */
@file:Suppress("UNUSED", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "FunctionName")

package xyz.belrolor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.belrolor.app.i18n.pick

/**
 * None of these lambdas captures state, so each is built once and held as a static field. Every
 * recomposition then receives the same instance, which lets Compose see the slot as unchanged and
 * skip it.
 */
object SettingsScreenSingletons {
  @JvmField
  val signOutLabel: @Composable RowScope.() -> Unit = @Composable { Text(pick("退出", "Sign out")) }

  @JvmField
  val penNameLabel: @Composable () -> Unit = @Composable { Text(text = "笔名（必填）") }

  @JvmField
  val columnTopicLabel: @Composable () -> Unit = @Composable { Text(text = "专栏主题与简介") }

  @JvmField
  val pastWorksLabel: @Composable () -> Unit = @Composable { Text(text = "过往作品链接") }

  /**
   * The ColumnScope receiver lets this fill a Column-based slot; the lambda does nothing but
   * forward to NotificationContent.
   */
  @JvmField
  val notificationContent: @Composable ColumnScope.() -> Unit = @Composable { NotificationContent() }

  @JvmField
  val deviceAccessRows: @Composable () -> Unit = @Composable { DeviceAccessRows() }

  /**
   * Draws the same Device badge as reregisterIcon, but the two are separate instances.
   */
  @JvmField
  val systemNotificationIcon: @Composable () -> Unit = @Composable {
    SettingsIconBadge(icon = SettingsIcon.Device)
  }

  /**
   * The RowScope receiver fits slots laid out in a Row, such as button content.
   */
  @JvmField
  val turnOnLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "去开启") }

  @JvmField
  val reregisterIcon: @Composable () -> Unit = @Composable {
    SettingsIconBadge(icon = SettingsIcon.Device)
  }

  @JvmField
  val deregisterIcon: @Composable () -> Unit = @Composable {
    SettingsIconBadge(icon = SettingsIcon.Logout)
  }

  @JvmField
  val confirmDeregisterLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "确认注销") }

  /**
   * Same text as quietTimeCancelLabel and cancelClearOfflineLabel; each dialog keeps its own
   * instance.
   */
  @JvmField
  val cancelDeregisterLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "取消") }

  @JvmField
  val deregisterTitle: @Composable () -> Unit = @Composable { Text(text = "注销这台设备") }

  @JvmField
  val deregisterText: @Composable () -> Unit = @Composable {
    // The two literals are joined into a single paragraph, with no separator beyond the full stop
    // that ends the first.
    Text(
        text =
            "这会删掉服务端上这台设备的推送注册，通知栏不再弹出推送。" +
                "内容照常进 App 内的消息中心；想恢复就在同一屏点「重新注册这台设备」。",
    )
  }

  @JvmField
  val quietTimeConfirmLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "确定") }

  @JvmField
  val quietTimeCancelLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "取消") }

  /**
   * pick supplies both a Chinese and an English label, so this text follows the language choice.
   * Lambdas with literal text never change.
   */
  @JvmField
  val clearOfflineLabel: @Composable RowScope.() -> Unit = @Composable { Text(pick("清除", "Clear")) }

  @JvmField
  val cancelClearOfflineLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "取消") }

  @JvmField
  val clearOfflineTitle: @Composable () -> Unit = @Composable { Text(text = "清除离线正文") }

  @JvmField
  val clearOfflineText: @Composable () -> Unit = @Composable {
    Text(
        text =
            "只删联网浏览时顺手存下的正文，下次刷到同一批会自动补回来。" +
                "收藏、已读标记与消息中心都不动。",
    )
  }
}
