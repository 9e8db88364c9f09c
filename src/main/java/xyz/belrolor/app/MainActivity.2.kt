package xyz.belrolor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import xyz.belrolor.app.settings.ThemeMode
import xyz.belrolor.app.settings.shouldAskNotificationPermission
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.theme.BelrolorTheme

/**
 * Until the stored theme mode loads, the first frames render with the system theme.
 */
private val ThemeModePlaceholder = ThemeMode.System

/**
 * Single activity. Edge-to-edge is enabled before setContent so the Compose
 * tree gets insets/bounds that account for the system bars.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val container = (application as BelrolorApp).container
        // Push deep links from cold/warm start.
        (intent?.getStringExtra("route"))?.let { container.deepLinks.offer(it) }

        setContent {
            val mode by container.settings.themeMode.collectAsStateWithLifecycle(
                initialValue = ThemeModePlaceholder,
            )
            BelrolorTheme(themeMode = mode) {
                Box(Modifier.fillMaxSize()) {
                    BelrolorRoot()
                    // Composed after BelrolorRoot in the same Box, so the primer sits above the app
                    // content.
                    NotificationPrimer(container)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A route extra on an intent delivered to the running activity is offered the same way as
        // in onCreate.
        intent.getStringExtra("route")?.let {
            (application as BelrolorApp).container.deepLinks.offer(it)
        }
    }
}

/**
 * One-time notification primer (Android 13+). The system prompt itself never
 * shows directly: this AlertDialog is the ask, and only the confirm button
 * fires the OS dialog. The durable notifAsked setting means both answers end
 * it for good.
 */
@Composable
internal fun NotificationPrimer(container: AppContainer) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val asked by container.settings.notifAsked.collectAsStateWithLifecycle(initialValue = null)
    val deregistered by container.settings.pushDeregistered.collectAsStateWithLifecycle(initialValue = null)
    // Loading-first: never decide on the prompt before the settings have loaded.
    val asked0 = asked ?: return
    val deregistered0 = deregistered ?: return

    // Granting or denying stores nothing here. The primer stays off afterwards because notifAsked
    // was already written on confirm.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* The OS outcome is not handled here */ }

    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that, the
    // first argument is false.
    val needs = shouldAskNotificationPermission(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
        permissionGranted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED,
        asked = asked0,
        pushDeregistered = deregistered0,
    )
    if (!needs) return

    // Closing relies on this write. The dialog keeps no shown or hidden state of its own, and it
    // disappears only when the stored notifAsked flips and needs recomputes to false.
    fun markAsked(): Job = scope.launch { container.settings.setNotifAsked() }

    AlertDialog(
        // Back/outside dismiss = the same durable dismissal as the dismiss button.
        onDismissRequest = { markAsked() },
        title = { Text(stringResource(R.string.primer_title)) },
        text = { Text(stringResource(R.string.primer_body)) },
        confirmButton = {
            BelrolorTextButton(onClick = {
                markAsked()
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }) { Text(stringResource(R.string.primer_enable)) }
        },
        dismissButton = {
            BelrolorTextButton(onClick = { markAsked() }) {
                Text(stringResource(R.string.primer_not_now))
            }
        },
    )
}
