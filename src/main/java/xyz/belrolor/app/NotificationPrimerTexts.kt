/*
 * Supplies the push notification prompt's fixed copy as ready-made composable lambdas. The title
 * and body take no receiver, while the two button labels take RowScope. Each is a single Text
 * call, so changing the copy means editing only its string.
 */
package xyz.belrolor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 推送通知引导对话框中的固定文案。 */
internal object NotificationPrimerTexts {
    /**
     * Kept as singletons so the same lambda instances are reused across recompositions.
     */
    val pushPromptTitle: @Composable () -> Unit = {
        Text("\u8981\u4e0d\u8981\u5f00\u63a8\u9001\u901a\u77e5")
    }

    /**
     * Rendered as one Text with no line limit set here.
     */
    val pushPromptBody: @Composable () -> Unit = {
        Text("\u5feb\u8baf\u6309\u8282\u594f\u62bd\u7740\u5f39\u901a\u77e5\uff0c\u4e0d\u662f\u6bcf\u6761\u90fd\u5f39\uff1b\u6bcf\u5929\u8fd8\u6709\u4e24\u671f\u54c8\u5e0c\u65e5\u62a5\u3002\u5176\u4f59\u5185\u5bb9\u7167\u5e38\u8fdb App \u5185\u7684\u6d88\u606f\u4e2d\u5fc3\u3002")
    }

    /**
     * The RowScope receiver lets these be passed directly as button content.
     */
    val enablePushLabel: @Composable RowScope.() -> Unit = {
        Text("\u53bb\u5f00\u542f")
    }

    val laterLabel: @Composable RowScope.() -> Unit = {
        Text("\u4ee5\u540e\u518d\u8bf4")
    }
}
