package xyz.belrolor.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.settings.ThemeMode
import xyz.belrolor.app.ui.BelrolorRoot
import xyz.belrolor.app.ui.splash.SplashScreen
import xyz.belrolor.app.ui.theme.FontSizeOption
import xyz.belrolor.app.ui.theme.BelrolorTheme
import xyz.belrolor.app.ui.theme.ProvideFontScale

/**
 * 单 Activity 壳。路由 Intent：冷启动通过 extras，热启动走 onNewIntent，
 * 统一经 Channel 发给导航层。
 */
class MainActivity : ComponentActivity() {

    /**
     * Buffered so that trySend in onNewIntent never suspends and routes sent before the navigation
     * layer collects are kept; once the buffer is full, trySend fails and that route is dropped.
     */
    private val incomingRoutes = Channel<String>(Channel.BUFFERED)

    /** 邮箱登录链接去重：同一链接只消费一次。 */
    private var emailLinkSent: String? = null

    companion object {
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
                    // A thrown error and a null result are both treated as failure and retried.
                    val result = runCatching { container.http.bootstrap() }.getOrNull()
                    if (result != null) {
                        value = result
                        break
                    }
                    delay(delayMs)
                    // Waits run 5s, 10s, 20s, 40s, then stay at 60s until a result arrives or the
                    // producer is cancelled.
                    delayMs = (delayMs * 2).coerceAtMost(60_000L)
                }
            }

            // 邮箱登录链接：冷启动在 getIntent()，热启动由 onNewIntent 更新 intent。
            // 以 intent 为 key，intent 变化时重跑。
            val emailLinkContainer = container
            LaunchedEffect(intent) {
                handleEmailLinkIntent(intent, emailLinkContainer)
            }

            // 启动页最短停留（见 BOOTSTRAP_SPLASH_GRACE_MS）：倒计时与 bootstrap 并发跑，
            // 二者都未就绪时继续显示开屏页。
            val splashGraceOver = remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                delay(BOOTSTRAP_SPLASH_GRACE_MS)
                splashGraceOver.value = true
            }

            ProvideFontScale(fontSize.scale) {
            BelrolorTheme(darkTheme, lang) {
                if (bootstrap == null && !splashGraceOver.value) {
                    SplashScreen()
                } else {
                    // Once the grace period ends, bootstrap may still be null here; the retry loop
                    // keeps running and recomposes with the real value.
                    BelrolorRoot(
                        bootstrap = bootstrap,
                        // 冷启动时从原始 intent 取初始路由。
                        initialRoute = intent?.getStringExtra(extraRoute),
                        initialParent = intent?.getStringExtra(extraParent),
                        incomingRoutes = incomingRoutes,
                    )
                    NotificationPrimer(container)
                }
            }
            } // ProvideFontScale
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent, including the LaunchedEffect key and initialRoute, see the new
        // intent; if the effect reruns with the same link, emailLinkSent drops it.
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
        val data = intent?.data ?: return
        // Only links on this host under the email-link path are consumed; all other intent data is
        // ignored.
        if (data.host != "links.example") return
        val path = data.path ?: return
        if (!path.startsWith("/auth/email-link")) return

        val url = data.toString()
        // The link is marked before the async sign-in starts, so a second delivery of the same
        // intent while it is in flight is skipped.
        if (url == emailLinkSent) return   // 同一链接已消费过
        emailLinkSent = url

        val email = container.auth.pendingEmail()
        if (email.isEmpty()) {
            // 没有待登录邮箱：提示无效，并允许同一链接重试。
            emailLinkSent = null
            Toast.makeText(this, "邮箱登录链接无效（未找到待登录邮箱）", Toast.LENGTH_LONG).show()
            return
        }
        // 在 appScope 里完成校验，结果回到主线程弹 Toast。
        container.appScope.launch {
            // A null result means success; any exception becomes the generic failure message.
            val error = runCatching { container.auth.completeEmailSignIn(email, url, container) }
                .getOrElse { "邮箱登录没有完成" }
            // emailLinkSent is only read and written on the main thread, so the deduplication
            // needs no locking.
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
