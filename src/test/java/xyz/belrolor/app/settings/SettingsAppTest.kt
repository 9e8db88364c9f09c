package xyz.belrolor.app.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import xyz.belrolor.app.AppTest

/** The test rule resumes rememberCoroutineScope work on IO threads (a device: on main); toasts get the main looper. */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "makeText")
        fun makeTextOnMain(context: Context, text: CharSequence, duration: Int): Toast =
            Toast::class.java.getConstructor(Context::class.java, Looper::class.java).newInstance(context, Looper.getMainLooper())
                .apply { setDuration(duration); setText(text) }
    }
}

/** AppTest that opens Settings from the root's top bar; start dialogs settled through the app's settings. */
@Config(shadows = [MainLooperToast::class])
abstract class SettingsAppTest : AppTest() {
    val settings get() = app.container.settings

    fun <T> now(read: suspend () -> T): T = runBlocking { read() }

    /** Waits until the stored value read by [read] equals [want]. */
    fun <T> stored(want: T, read: suspend () -> T) = compose.waitUntil(10_000) { now(read) == want }

    fun openSettings(vararg path: String, skipUpdate: Boolean = true) {
        runBlocking {
            settings.setNotifAsked()
            if (skipUpdate) settings.setIgnoredUpdate(Int.MAX_VALUE)
        }
        waitFor("快讯", timeout = 20_000)
        compose.onNodeWithContentDescription("设置").performClick()
        path.forEach { tap(it) }
    }

    /** Scrolls to the (merged) node showing [text] and clicks it. */
    fun tap(text: String, index: Int = 0) {
        waitFor(text)
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** The laid-out text of the node showing [text] (its colour and font scale as drawn). */
    fun layout(text: String): TextLayoutResult {
        val out = mutableListOf<TextLayoutResult>()
        compose.onAllNodesWithText(text, useUnmergedTree = true)[0]
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
        return out[0]
    }
}
