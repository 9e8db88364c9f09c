/*
 * Hosts the whole Compose UI in one activity and chooses between a splash screen and the app root.
 * Theme, font size and language flows drive the theme wrappers. A bootstrap fetch retries until it
 * succeeds, and the splash stays up only while that fetch and a fixed grace timer are both still
 * pending. Routes from the launching intent are passed as initial values; later intents go through
 * setIntent and a buffered channel. Email sign-in links are filtered by host and path,
 * deduplicated by the last URL held, completed in the app scope and reported by toast.
 * NotificationPrimer waits for two settings to load before deciding whether to ask.
 */
package xyz.belrolor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.settings.ThemeMode
import xyz.belrolor.app.settings.shouldAskNotificationPermission
import xyz.belrolor.app.ui.BelrolorRoot
import xyz.belrolor.app.ui.splash.SplashScreen
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.theme.FontSizeOption
import xyz.belrolor.app.ui.theme.BelrolorTheme
import xyz.belrolor.app.ui.theme.ProvideFontScale

/**
 * Initial theme used until the settings flow emits; with System, the first frames follow the
 * device dark mode.
 */
private val ThemeModePlaceholder = ThemeMode.System

/**
 * 单 Activity 壳。路由 Intent：冷启动通过 extras，热启动走 onNewIntent，
 * 统一经 Channel 发给导航层。
 */
class MainActivity : ComponentActivity() {

    /**
     * Buffered so onNewIntent can use the non-suspending trySend; if the buffer is full, trySend
     * fails and that route is dropped.
     */
    private val incomingRoutes = Channel<String>(Channel.BUFFERED)

    /** 邮箱登录链接去重：同一链接只消费一次。 */
    private var emailLinkSent: String? = null

    companion object {
        /**
         * Extra keys read both for the cold-start initial route and parent and for routes sent
         * from onNewIntent.
         */
        const val extraRoute = "xyz.belrolor.app.route"
        const val extraParent = "xyz.belrolor.app.parent"

        /** 开屏启动页最短停留（毫秒）。 */
        private const val BOOTSTRAP_SPLASH_GRACE_MS = 3000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val container = LocalContext.current.container()
            // 外观偏好（主题模式 + 字号 + 语言）。用 remember 缓存 container.settings；
            // collectAsStateWithLifecycle 给个占位初值，Flow 给出真实值后即刷新。
            val settings = remember { container.settings }
            val themeMode by settings.themeMode.collectAsStateWithLifecycle(ThemeModePlaceholder)
            val fontSize by settings.fontSize.collectAsStateWithLifecycle(FontSizeOption.Standard)
            val lang by settings.lang.collectAsStateWithLifecycle(AppLang.Zh)
            val darkTheme = when (themeMode) {
                ThemeMode.System -> isSystemInDarkTheme()
                ThemeMode.Light -> false
                ThemeMode.Dark -> true
            }
            // bootstrap 在组合里异步拉取，拿到前为 null（此时显示开屏页）。
            // 失败时指数退避重试（5s→10s→…封顶 60s）。
            val bootstrap by produceState<Bootstrap?>(initialValue = null, container) {
                var delayMs = 5_000L
                while (isActive) {
                    val result = runCatching { container.http.bootstrap() }.getOrNull()
                    if (result != null) {
                        value = result
                        break
                    }
                    delay(delayMs)
                    delayMs = (delayMs * 2).coerceAtMost(60_000L)
                }
            }

            // 邮箱登录链接：冷启动在 getIntent()，热启动由 onNewIntent 更新 intent。
            // 以 intent 为 key，intent 变化时重跑。
            LaunchedEffect(intent) {
                // When onNewIntent has already handled the same link, the emailLinkSent check
                // makes this call return early.
                handleEmailLinkIntent(intent, container)
            }

            // 启动页最短停留（见 BOOTSTRAP_SPLASH_GRACE_MS）：倒计时与 bootstrap 并发跑，
            // 二者都未就绪时继续显示开屏页。
            val splashGraceOver = remember { mutableStateOf(false) }
            // Keyed on Unit, so the grace timer starts once, when this content enters composition.
            LaunchedEffect(Unit) {
                delay(BOOTSTRAP_SPLASH_GRACE_MS)
                splashGraceOver.value = true
            }

            ProvideFontScale(fontSize.scale) {
            BelrolorTheme(darkTheme, lang) {
                // Bootstrap ready at 1s shows the root at 1s; if every fetch fails, the root
                // appears at 3s with a null bootstrap, and the retry loop keeps running and can
                // fill it in later.
                if (bootstrap == null && !splashGraceOver.value) {
                    SplashScreen()
                } else {
                    BelrolorRoot(
                        bootstrap = bootstrap,
                        // 冷启动时从原始 intent 取初始路由。
                        initialRoute = intent?.getStringExtra(extraRoute),
                        initialParent = intent?.getStringExtra(extraParent),
                        incomingRoutes = incomingRoutes,
                    )
                    // Composed only after the splash, so the permission primer never covers it.
                    NotificationPrimer(container)
                }
            }
            } // ProvideFontScale
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the
        // cold-start intent.
        setIntent(intent)
        intent.getStringExtra(extraRoute)?.let { incomingRoutes.trySend(it) }
        handleEmailLinkIntent(intent, (application as BelrolorApplication).container)
    }

    /**
     * 完成邮箱登录链接（当前 intent 里是 email-link 链接）。
     * 消费动作全在协程里完成；完成后 toast 一次结果。
     *
     * **并发**：这条回调可能连发（冷启动 getIntent + onNewIntent），用 [emailLinkSent] 去重——同一链接
     * 只消费一次。
     */
    private fun handleEmailLinkIntent(intent: Intent?, container: AppContainer) {
        // Intents without data or with another host or path return before emailLinkSent is
        // touched, so they never block a later real link.
        val data = intent?.data ?: return
        if (data.host != "links.example") return
        val path = data.path ?: return
        if (!path.startsWith("/auth/email-link")) return

        val url = data.toString()
        // Marking the URL before the coroutine starts means a second call made while sign-in is
        // still running also returns here.
        if (url == emailLinkSent) return   // 同一链接已消费过
        emailLinkSent = url

        val email = container.auth.pendingEmail()
        // Clearing the mark lets the same link be tried again once a pending email exists.
        if (email.isEmpty()) {
            // 没有待登录邮箱：提示无效，并允许同一链接重试。
            emailLinkSent = null
            Toast.makeText(this, "邮箱登录链接无效（未找到待登录邮箱）", Toast.LENGTH_LONG).show()
            return
        }
        // 在 appScope 里完成校验，结果回到主线程弹 Toast。
        container.appScope.launch {
            // A null result means success and a non-null string is the message to show; a thrown
            // exception is mapped to a generic failure text.
            val error = runCatching { container.auth.completeEmailSignIn(email, url, container) }
                .getOrElse { "邮箱登录没有完成" }
            // Both the Toast and the emailLinkSent reset are done on the main thread.
            withContext(Dispatchers.Main) {
                if (error != null) {
                    emailLinkSent = null   // 失败可重试
                    Toast.makeText(this@MainActivity, error, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@MainActivity, "邮箱登录成功", Toast.LENGTH_SHORT).show()
                }
            }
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
    // A null initial value separates "still loading" from a stored false, and the two returns
    // below rely on that.
    val asked by container.settings.notifAsked.collectAsStateWithLifecycle(initialValue = null)
    val deregistered by container.settings.pushDeregistered.collectAsStateWithLifecycle(initialValue = null)
    // Loading-first: never decide on the prompt before the settings have loaded.
    val asked0 = asked ?: return
    val deregistered0 = deregistered ?: return

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* The OS outcome is not handled here */ }

    // The decision is left to shouldAskNotificationPermission; the first argument, passed by
    // position, says whether the OS version is 13 or newer.
    val needs = shouldAskNotificationPermission(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
        granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED,
        askedBefore = asked0,
        deregistered = deregistered0,
    )
    // When the helper says no prompt is needed, nothing is drawn and no launcher request is made.
    if (!needs) return

    // Writes the durable flag from the composition scope; the primer sees askedBefore = true only
    // once the flow emits the new value.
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
