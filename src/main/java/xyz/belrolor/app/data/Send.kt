/*
 * Sends a PUT, POST or DELETE on the IO dispatcher with a JSON Accept header and an optional
 * bearer token, returning the status code and body text.
 */
package xyz.belrolor.app.data

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 写类请求（PUT / POST / DELETE）。只把 401 记为未授权信号（[ApiError.Unauthorized]）；
 * 其余状态码由调用方按 HTTP 状态码判定。
 * 返回 (HTTP 状态码, 响应正文)；传输错误 → [ApiError.Offline]。
 */
internal suspend fun BelrolorHttp.send(method: String, url: HttpUrl, body: String?, token: String): Pair<Int, String> =
    withContext(Dispatchers.IO) {
        val b = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "BelrolorApp/0.1 (Android)")
        // An empty token sends no Authorization header.
        if (token.isNotEmpty()) b.header("Authorization", "Bearer $token")
        val rb = body?.toRequestBody(jsonType)
        // PUT and POST with a null body send an empty jsonType body, DELETE ignores body, and any
        // other method throws IllegalStateException before any request is made.
        when (method) {
            "PUT" -> b.put(rb ?: "".toRequestBody(jsonType))
            "POST" -> b.post(rb ?: "".toRequestBody(jsonType))
            "DELETE" -> b.delete()
            else -> error("不支持的 method $method")
        }
        try {
            client.newCall(b.build()).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Only 401 throws, and every other status, including 5xx, is returned for the
                // caller to judge.
                if (resp.code == 401) throw ApiError.Unauthorized()
                resp.code to text
            }
        } catch (e: IOException) {
            Log.w("BelrolorHttp", "写请求失败 $method $url", e)
            throw ApiError.Offline()
        }
    }
