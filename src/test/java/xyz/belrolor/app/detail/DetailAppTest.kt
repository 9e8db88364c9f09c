/*
 * Builds on AppTest for tests that start on a detail or poster page. openRoute settles the start
 * once through quiet(), waiting for the 快讯 tab. It then hands the running activity a new intent
 * carrying the route extra, as a notification tap does. tap waits for a clickable node and fires
 * its click action directly.
 */
package xyz.belrolor.app.detail

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import xyz.belrolor.app.AppTest
import xyz.belrolor.app.MainActivity

/** AppTest with the start dialogs settled through the app's own settings, and a route opener. */
abstract class DetailAppTest : AppTest() {
    /**
     * The repository from the app container, used to read bookmarks, read marks and cached
     * details.
     */
    val repo get() = app.container.repository

    /**
     * Set on the first openRoute so that later calls skip the start-up wait.
     */
    private var started = false

    /** Opens [route] the way a notification tap does: an intent with the route extra. */
    fun openRoute(route: String) {
        // Only the first call in a test settles the start dialogs and waits for the tab bar.
        if (!started) quiet().also { waitFor("快讯", timeout = 20_000) }
        started = true
        compose.runOnUiThread {
            // onNewIntent is protected, so reflection calls it with a copy of the launch intent
            // plus the route extra.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }
                .invoke(compose.activity, Intent(compose.activity.intent).putExtra(MainActivity.extraRoute, route))
        }
        // Waits until the new route has been composed.
        compose.waitForIdle()
    }

    /** Taps the clickable node with [text] (or content description) by its click action. */
    fun tap(text: String, desc: Boolean = false) {
        // Matches by content description when desc is true, otherwise by text, and only nodes that
        // can be clicked.
        val m = (if (desc) hasContentDescription(text) else hasText(text)) and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // The first match is clicked through its semantics action rather than a touch.
        compose.onAllNodes(m)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }
}
