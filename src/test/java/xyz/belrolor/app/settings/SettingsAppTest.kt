/*
 * Base class for tests that start on the Settings screen. openSettings settles the start dialogs,
 * waits for the root, taps the settings icon and then taps each label in path. The other helpers
 * read stored values synchronously and inspect how a text node was drawn.
 */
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
import xyz.belrolor.app.AppTest

/** AppTest that opens Settings from the root's top bar; start dialogs settled through the app's settings. */
abstract class SettingsAppTest : AppTest() {
    fun <T> now(read: suspend () -> T): T = runBlocking { read() }

    /** Waits until the stored value read by [read] equals [want]. */
    fun <T> stored(want: T, read: suspend () -> T) = compose.waitUntil(10_000) { now(read) == want }

    fun openSettings(vararg path: String, skipUpdate: Boolean = true) {
        // With skipUpdate the start dialogs go through quiet(). Otherwise only the notification
        // prompt is marked as asked, so an update dialog can still appear.
        if (skipUpdate) quiet() else now { settings.setNotifAsked() }
        waitFor("快讯", timeout = 20_000)
        compose.onNodeWithContentDescription("设置").performClick()
        path.forEach { tap(it) }
    }

    /** Scrolls to the (merged) node showing [text] and clicks it. */
    fun tap(text: String, index: Int = 0) {
        waitFor(text)
        // Scrolling is attempted but its failure is ignored, so nodes outside a scrollable
        // container can still be clicked. The index parameter chooses among nodes that show the
        // same text.
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** The laid-out text of the node showing [text] (its colour and font scale as drawn). */
    fun layout(text: String): TextLayoutResult {
        val out = mutableListOf<TextLayoutResult>()
        // The unmerged tree is used so that the Text node itself answers GetTextLayoutResult. The
        // action's lambda fills out, and out[0] throws if nothing was added.
        compose.onAllNodesWithText(text, useUnmergedTree = true)[0]
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
        return out[0]
    }
}
