package xyz.belrolor.app.data

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BelrolorHttp(
    private val json: Json,
    val jsonType: MediaType,
) {
    /**
     * 取登录态（GET /v1/me）。非 2xx → Server，网络类 IOException → Offline。
     */
    suspend fun me(sessionToken: String): MeResponse = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(urlOf("/v1/me"))
            .header("Accept", "application/json")
            .header("User-Agent", "BelrolorApp/0.1 (Android)")
            .header("Authorization", "Bearer $sessionToken")
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                when {
                    // 非 2xx 把码号原样上抛给调用方。
                    !resp.isSuccessful -> throw ApiError.Server(resp.code)
                    else -> {
                        // A missing body becomes an empty string. Decoding that fails with a
                        // serialization error rather than an IOException, so the catch below does
                        // not turn it into Offline.
                        val body = resp.body?.string().orEmpty()
                        json.decodeFromString(MeResponse.serializer(), body)
                    }
                }
            }
        } catch (e: java.io.IOException) {
            Log.w(TAG, "查会话失败", e)
            throw ApiError.Offline()
        }
    }

    /**
     * 登出（POST /v1/auth/logout）。best-effort：失败（网络/非 2xx）→ false。
     */
    suspend fun logout(sessionToken: String): Boolean = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(urlOf("/v1/auth/logout"))
            .header("Accept", "application/json")
            .header("User-Agent", "BelrolorApp/0.1 (Android)")
            .header("Authorization", "Bearer $sessionToken")
            .post("".toRequestBody(jsonType))
            .build()
        try {
            // `use` closes the response; only the status code matters here.
            client.newCall(req).execute().use { resp ->
                resp.isSuccessful
            }
        } catch (e: IOException) {
            Log.w(TAG, "退出请求失败", e)
            false
        }
    }

    // MARK: 作者途径

    /** 取作者申请状态（GET /v1/me/author），强制走网络；解析失败 → BadData。 */
    suspend fun myAuthorState(token: String): MyAuthorState {
        val url = urlOf("/v1/me/author")
        val body = get(url, forceNetwork = true, token = token)
        try {
            // Errors from `get` happen before this try and pass through unchanged; only decoding
            // failures become BadData.
            return decodeBody(body) { json.decodeFromString(MyAuthorState.serializer(), it) }
        } catch (e: Throwable) {
            throw ApiError.BadData()
        }
    }

    /**
     * 提交作者申请（POST /v1/me/author-application）：201 成功，400 →
     * [ApiError.Rejected]（带服务端 error），其它 → [ApiError.Server]。
     */
    suspend fun submitAuthorApplication(token: String, penName: String, bio: String, sampleUrl: String) {
        // Inside this initializer `json` is still the class's Json instance; from the next line on
        // it names the encoded request string.
        val json = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("pen_name" to penName, "bio" to bio, "sample_url" to sampleUrl),
        )
        val url = urlOf("/v1/me/author-application")
        val (status, body) = send("POST", url, json, token)
        when {
            status == 201 -> {}
            // The server's error text is passed along, or an empty string if the body cannot be
            // read as {error}.
            status == 400 -> throw ApiError.Rejected(serverErrorOf(body))
            else -> throw ApiError.Server(status)
        }
    }

    /** 尽力读服务端 {error}（解不到时给空串），供 400 透出。 */
    private suspend fun serverErrorOf(body: String): String = try {
        decodeBody(body) { json.decodeFromString(ServerErrorBody.serializer(), it) }.error
    } catch (e: Throwable) {
        ""
    }

    private companion object {
        const val TAG: String = "BelrolorHttp"
    }
}
