package xyz.belrolor.app.data

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// This part of the BelrolorHttp class holds the requests for the bootstrap data,
// the version manifest, the file download, device registration and removal,
// and the login call.
// Members used here, declared in other parts:
//   fun getClient(): OkHttpClient
//   private suspend fun get(url: HttpUrl, forceNetwork: Boolean, token: String? = null): String
//   private suspend fun <T> decodeBody(body: String, parse: (String) -> T): T
//   fun urlOf(path: String, query: Map<String, String>? = null): HttpUrl
class BelrolorHttp(
    private val base: String,
    private val json: Json = appJson,
    internal val jsonType: MediaType = jsonMediaType,
) {
    /** 推送消息的语言，注册设备时随请求发给服务器。 */
    @Volatile
    private var lang: String? = null

    // ── 服务层 ──────────────────────────────────────────────

    /** GET /v1/meta/bootstrap。解析失败抛ApiError.BadData。 */
    @Throws(ApiError.BadData::class)
    suspend fun bootstrap(): Bootstrap {
        // Errors from get() are raised here, outside runCatching, so they reach the caller
        // unchanged; only decoding failures become BadData.
        val body = get(urlOf("/v1/meta/bootstrap"), false)
        return runCatching { decodeBody(body) { decodeBootstrap(json, it) } }
            .getOrElse { throw ApiError.BadData() }
    }

    /** GET /download/version.json，强制走网络。解析失败抛ApiError.BadData。 */
    @Throws(ApiError.BadData::class)
    suspend fun version(): VersionManifest {
        val body = get(urlOf("/download/version.json"), true)
        return runCatching { decodeBody(body) { json.decodeFromString<VersionManifest>(it) } }
            .getOrElse { throw ApiError.BadData() }
    }

    /** 在IO线程把url的内容下载到dest，经onProgress回报进度。 */
    suspend fun downloadTo(url: String, dest: File, onProgress: (Int) -> Unit): Long =
        withContext(Dispatchers.IO) { downloadToWorker(url, dest, onProgress) }

    /** POST /v1/devices：注册推送token。失败只记日志，不抛异常。 */
    suspend fun registerDevice(token: String, platform: String, topics: List<String>) {
        // The payload is built before the switch to IO, so it carries lang as read at this moment;
        // a later change does not affect this request.
        val payload = json.encodeToString(DeviceRegister.serializer(),
            DeviceRegister(token = token, platform = platform, lang = lang, topics = topics))
        withContext(Dispatchers.IO) {
            try {
                getClient().newCall(
                    Request.Builder()
                        .url(urlOf("/v1/devices"))
                        .header("Accept", "application/json")
                        .header("User-Agent", "BelrolorApp/0.1 (Android)")
                        .post(payload.toRequestBody(jsonType))
                        .build(),
                ).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // A rejected registration is only logged; the caller sees a normal return
                        // either way.
                        android.util.Log.w("BelrolorHttp", "设备注册被拒 code=${resp.code}")
                    }
                }
            } catch (e: IOException) {
                android.util.Log.w("BelrolorHttp", "设备注册失败", e)
            }
        }
    }

    /**
     * DELETE /v1/devices/{token}：注销推送token。成功回true，网络错误或非2xx回false，
     * 不抛异常。
     */
    suspend fun deleteDevice(token: String): Boolean = withContext(Dispatchers.IO) {
        // addPathSegment percent-encodes the token, so a token containing '/' stays a single path
        // segment.
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/devices").addPathSegment(token).build()
        val req = Request.Builder().url(url)
            .header("Accept", "application/json").header("User-Agent", "BelrolorApp/0.1 (Android)")
            .delete().build()
        try {
            getClient().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) android.util.Log.w("BelrolorHttp", "设备注销被拒 code=${resp.code}")
                // The value of the use block becomes the function result, and the response is
                // closed once it is read.
                resp.isSuccessful
            }
        } catch (e: IOException) {
            android.util.Log.w("BelrolorHttp", "设备注销失败", e); false
        }
    }

    /**
     * POST /v1/auth/firebase：用Firebase的id token和设备token换取登录响应。
     * 非2xx抛ApiError.Server，网络错误抛ApiError.Offline。
     */
    suspend fun loginFirebase(idToken: String, deviceToken: String): LoginResponse =
        withContext(Dispatchers.IO) {
            // A Map<String, String> encodes as a flat JSON object with exactly these two keys.
            val payload = json.encodeToString(
                mapOf("id_token" to idToken, "device_token" to deviceToken),
            )
            val req = Request.Builder().url(urlOf("/v1/auth/firebase"))
                .header("Accept", "application/json").header("User-Agent", "BelrolorApp/0.1 (Android)")
                .post(payload.toRequestBody(jsonType)).build()
            try {
                getClient().newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw ApiError.Server(resp.code)
                    // A body that fails to parse throws the serializer's exception, which is not
                    // an IOException, so it is not turned into Offline.
                    json.decodeFromString(LoginResponse.serializer(), resp.body?.string().orEmpty())
                }
            } catch (e: IOException) {
                android.util.Log.w("BelrolorHttp", "邮箱登录请求失败", e)
                // The IOException goes only to the log and is not attached to the thrown error.
                throw ApiError.Offline()
            }
        }

}
