/*
 * Base class for Robolectric UI tests that launch MainActivity in the real application and drive
 * it by visible text. The startup rule resets the stored settings and process-wide caches before
 * the compose rule starts the activity. The helpers wait on the semantics tree, click or check
 * text, and press back. The companion starts one StubApi for the whole run and publishes its base
 * URL in the belrolor.apiBase system property before any application exists.
 */
package xyz.belrolor.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.BeforeClass
import org.junit.Rule
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import xyz.belrolor.app.settings.dataStore
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import androidx.startup.InitializationProvider
import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubApi

/** Runs the real app (BelrolorApplication + MainActivity) against the replacement server in stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Each test starts as a fresh install: the settings store (one per process) is emptied. A device creates the
     * manifest's providers at start (ProcessLifecycleOwner among them); Robolectric doesn't.
     */
    @get:Rule(order = -2)
    val startup = object : ExternalResource() {
        // order = -2 makes this rule wrap the compose rule, so before() runs ahead of the
        // MainActivity launch and after() runs after its teardown.
        override fun before() {
            runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
            // Creating InitializationProvider calls its onCreate, which runs the androidx-startup
            // initializers before the activity launches.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "xyz.belrolor.app.androidx-startup")
            // FileProvider keeps its roots for the process; each test's app has its own cache dir.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }

        /** The server goes back to its seed for the next test (whose app starts before this rule). */
        override fun after() = api.reset()
    }

    /** Effects resume on the main thread, as on a device (the v1 rule resumed them on IO threads, where views may not be touched). */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val app get() = compose.activity.application as BelrolorApplication

    val settings get() = app.container.settings

    /** Primer asked, update skipped, through the app's settings: no start dialog covers the root. */
    fun quiet() = runBlocking {
        settings.setNotifAsked()
        // Every versionCode is at most Int.MAX_VALUE, so UpdateDialog's versionCode <= skipped
        // check always hides the update dialog.
        settings.setIgnoredUpdate(Int.MAX_VALUE)
    }

    /** Waits for [cond], running the main looper (a condition on no node leaves it paused). */
    fun until(timeout: Long = 15_000, cond: () -> Boolean) = compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** Waits until [text] shows (the splash lasts 3 s and data comes over loopback). */
    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        // useUnmergedTree matches text nodes even when they merge into a clickable parent, such as
        // a button label.
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        // Takes the first match, so a text that shows in several places, such as 取消, clicks the
        // earliest node in the tree.
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0].performClick()
        compose.waitForIdle()
    }

    /**
     * Checks once without waiting, unlike waitFor, so it suits asserting that something is absent.
     */
    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The system back, as a user presses it. */
    fun back() { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }

    companion object {
        /** One server for the run, reset after each test; the app reads its base from the belrolor.apiBase setting. */
        val api: StubApi = StubApi().also { System.setProperty("belrolor.apiBase", it.start()) }

        /** Runs before Robolectric creates the application, so AppContainer sees the setting. */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Reading api makes sure the companion's initializer, which starts the server and sets
            // belrolor.apiBase, has run before any test's application is created.
            api.baseUrl
        }
    }
}
