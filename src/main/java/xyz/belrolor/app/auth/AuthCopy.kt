package xyz.belrolor.app.auth

// ============================================================================
// 登录页友好错误文案 —— 纯函数常量
// ----------------------------------------------------------------------------
// loginFailureKey 只依赖 HTTP 状态码，把一次登录失败归成一个结构化文案键；
// 再经 authCopyOf 查得最终文案，含 %1$s 的文案由 authFailureText 填入 code。
//
// 归因：
//   501 → 登录未配置
//   401 → 登录凭据无效，请重试
//   429 → 登录太频繁
//   其它 → 登录失败（%1$s）
// ============================================================================

internal const val AuthTooFrequent = "登录太频繁，请稍后再试"

internal const val AuthNotConfigured = "登录未配置，请联系管理员"

internal const val AuthCredentialInvalid = "登录凭据无效，请重试"

internal const val AuthOffline = "网络不可用，请检查连接"

internal const val AuthNoIdToken = "登录成功但未拿到 ID token"

internal const val AuthCancelled = "登录已取消"

internal const val AuthEmailBadFormat = "邮箱地址格式不对，请检查后重试"

internal const val AuthEmailTooFrequent = "发送太频繁，请稍后再试"

internal const val AuthEmailOffline = "网络不可用，请检查连接后重试"

/** 无 code 兜底，不含 %1$s */
internal const val AuthSendFailed = "发送失败，请稍后重试"

internal const val AuthEmailSignInFailed = "邮箱登录失败，请重试"

/** 通用兜底 */
internal const val AuthFailedGeneric = "登录失败，请稍后重试"

/** Google 登录失败，无 code 兜底 */
internal const val AuthGoogleFailedNoCode = "无法完成 Google 登录，请检查网络后重试"

/** 含 %1$s = code */
internal const val AuthSendFailedCode = "发送失败，请稍后重试（%1\$s）"

/** 含 %1$s = code */
internal const val AuthGoogleFailedCode = "无法完成 Google 登录，请稍后重试（%1\$s）"

/** 含 %1$s = code */
internal const val AuthRejectedCode = "登录失败（%1\$s）"

/**
 * 把一次登录失败归成命中的文案键，**纯函数、只依赖 HTTP 状态码**：
 *  - 501 → AuthNotConfigured
 *  - 401 → AuthCredentialInvalid
 *  - 429 → AuthTooFrequent
 *  - 其它 → AuthRejectedCode（%1$s 带 code）
 */
internal fun loginFailureKey(code: Int): String = when (code) {
    // These key strings must match the branches of authCopyOf exactly. A mismatch silently falls
    // back to AuthFailedGeneric.
    501 -> "AuthNotConfigured"
    429 -> "AuthTooFrequent"
    401 -> "AuthCredentialInvalid"
    else -> "AuthRejectedCode"
}

/** 结构化键 → 文案；未知键走通用兜底。 */
internal fun authCopyOf(key: String): String = when (key) {
    "AuthTooFrequent" -> AuthTooFrequent
    "AuthNotConfigured" -> AuthNotConfigured
    "AuthCredentialInvalid" -> AuthCredentialInvalid
    "AuthRejectedCode" -> AuthRejectedCode
    else -> AuthFailedGeneric
}

/**
 * 给定 code 直接出最终文案；AuthRejectedCode 把 code 填进 %1$s。**纯函数**。
 */
internal fun authFailureText(code: Int): String {
    // Any code not listed, including 0 or a negative value, maps to AuthRejectedCode.
    val key = loginFailureKey(code)
    val base = authCopyOf(key)
    // Only the rejected text contains %1$s. A literal replace fills it in, so code 503 yields the
    // text ending in (503). Every other key's text is returned unchanged.
    return if (key == "AuthRejectedCode") base.replace("%1\$s", code.toString()) else base
}
