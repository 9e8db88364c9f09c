/*
 * Signs users in through Firebase, using either a Google web sign-in or an emailed sign-in link.
 * It then exchanges the Firebase ID token with the app server for a session, which is saved in
 * settings. Every sign-in entry point returns null on success or a user-facing message on failure.
 * The email flow needs sendEmailLink before completeEmailSignIn, because the address is kept in
 * private preferences under "pending_email" until a server login succeeds.
 */
package xyz.belrolor.app.auth

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.OAuthProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.ApiError
import xyz.belrolor.app.push.fcmTokenOrNull

class AuthManager(private val context: Context) {

    private val firebaseAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    private val emailLinkUrl: String get() = "https://app.example/auth/email-link"

    suspend fun signIn(activity: Activity, container: AppContainer): String? {
        // 只有网页登录这一步的异常会被转换成提示文案
        val result = try {
            val provider = OAuthProvider.newBuilder("google.com").build()
            firebaseAuth.startActivityForSignInWithProvider(activity, provider).await()
        } catch (e: Exception) {
            Log.w(TAG, "Google 登录网页链路失败", e)
            val code = (e as? FirebaseAuthException)?.errorCode
            // Cancellation is recognised either by its Firebase error code or by "cancel"
            // appearing anywhere in the message, ignoring case.
            return if (code == "ERROR_CANCELED" || e.message?.contains("cancel", true) == true) "登录已取消"
            else if (code != null) "无法完成 Google 登录，请稍后重试（$code）"
            else "无法完成 Google 登录，请检查网络后重试"
        }
        // getIdToken(false) can return a cached token rather than forcing a refresh; a missing
        // user or token stops here without calling the server.
        val idToken = result.user?.getIdToken(false)?.await()?.token
            ?: return "登录成功但未拿到 ID token"
        return finishLogin(idToken, container)
    }

    /**
     * The address is saved only after Firebase accepts the send, so a failed send leaves any
     * earlier pending address untouched.
     */
    suspend fun sendEmailLink(email: String): String? = withContext(Dispatchers.IO) {
        try {
            val settings = ActionCodeSettings.newBuilder()
                .setUrl(emailLinkUrl)
                .setHandleCodeInApp(true)
                .setAndroidPackageName(context.packageName, true, null)
                .build()
            firebaseAuth.sendSignInLinkToEmail(email, settings).await()
            context.getSharedPreferences("auth_email_link", Context.MODE_PRIVATE)
                .edit().putString("pending_email", email).apply()
            null
        } catch (e: Exception) {
            Log.w(TAG, "发送邮箱链路失败", e)
            val code = (e as? FirebaseAuthException)?.errorCode
            // Branches are tried in order, so a specific code wins over the generic fallbacks;
            // non-Firebase exceptions land in the last branch.
            when {
                code == "ERROR_INVALID_EMAIL" || e.message?.contains("invalid-email", true) == true ->
                    "邮箱地址格式不对，请检查后重试"
                code == "ERROR_TOO_MANY_REQUESTS" || e.message?.contains("too-many-requests", true) == true ->
                    "发送太频繁，请稍后再试"
                code == "ERROR_NETWORK_REQUEST_FAILED" ->
                    "网络不可用，请检查连接后重试"
                code != null -> "发送失败，请稍后重试（$code）"
                else -> "发送失败，请稍后重试"
            }
        }
    }

    suspend fun completeEmailSignIn(email: String, link: String, container: AppContainer): String? {
        // Both a thrown error and a null token fall through to the same single message.
        val idToken = try {
            val result = firebaseAuth.signInWithEmailLink(email, link).await()
            result.user?.getIdToken(false)?.await()?.token
        } catch (e: Exception) {
            Log.w(TAG, "完成邮箱登录失败", e)
            null
        } ?: return "邮箱登录失败，请重试"
        // 登录成功后清除待确认的邮箱
        return finishLogin(idToken, container) ?: run {
            // This runs only when finishLogin returns null, so a server rejection keeps the
            // pending email for a retry.
            context.getSharedPreferences("auth_email_link", Context.MODE_PRIVATE)
                .edit().remove("pending_email").apply()
            null
        }
    }

    private suspend fun finishLogin(idToken: String, container: AppContainer): String? {
        return try {
            // A missing push token is sent as an empty string.
            val session = container.http.loginFirebase(idToken, fcmTokenOrNull().orEmpty())
            container.settings.setSession(
                session.sessionToken,
                session.uid,
                session.email,
                session.displayName,
                session.expiresAt,
            )
            null
        } catch (e: ApiError.Server) {
            Log.w(TAG, "登录被拒 code=${e.code}")
            authFailureText(e.code)
        } catch (e: ApiError.Offline) {
            "网络不可用，请检查连接"
        } catch (e: Exception) {
            Log.w(TAG, "登录异常", e)
            "登录失败，请稍后重试"
        }
    }

    /**
     * Falls back to empty text rather than null when nothing is pending.
     */
    fun pendingEmail(): String = context.getSharedPreferences("auth_email_link", Context.MODE_PRIVATE)
        .getString("pending_email", "") ?: ""

    suspend fun signOut(container: AppContainer) {
        // The token must be read before clearSession wipes it, and the server call is skipped when
        // none was stored.
        val token = container.settings.sessionToken.first()
        // 先清本地会话，再通知服务端登出
        container.settings.clearSession()
        if (token.isNotEmpty()) {
            container.http.logout(token)
        }
    }

    private companion object { const val TAG = "AuthManager" }
}
