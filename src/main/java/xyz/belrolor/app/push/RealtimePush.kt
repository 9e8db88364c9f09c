package xyz.belrolor.app.push

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.ContentRepository
import xyz.belrolor.app.data.WsFrame
import xyz.belrolor.app.data.belrolorJson

/**
 * 实时推送通道：连到服务端 `v1/ws`，把新发布的情报推给前台/通知层。
 *
 * ── 契约 ──────────────────────────────────────────────────────────────
 *  · 帧 = JSON WsFrame{ type, item }。只认 type == "publish"，item 为一条 ContentItem。
 *  · 除 publish 外的帧一律忽略。
 *
 * ── 行为 ──────────────────────────────────────────────────────────────
 *  · 仅前台连接：经 ProcessLifecycleOwner 观察前后台，进入 ON_START 才开，
 *    ON_STOP 立即关。
 *  · 掉线指数退避自动重连（1s,2s,4s…上限 60s）；OkHttpClient.pingInterval 保活。
 *  · 新帧入库（仓库去重）成功后 emit 到 SharedFlow，由上层接给通知层。
 */
class RealtimePush(
    apiBase: String,
    private val repo: ContentRepository,
    private val scope: CoroutineScope,
) {
    /** ws 端点：base 拼上 v1/ws 路径，再把开头的 http 换成 ws。 */
    private val wsUrl: String = apiBase.toHttpUrl().newBuilder()
        .addPathSegments("v1/ws")
        .build()
        .toString()
        .replaceFirst(Regex("^http"), "ws")

    private val json = belrolorJson
    // 常驻 WS 不设整体 call timeout，但开 ping 保活抗 NAT 空闲回收。
    private val client = OkHttpClient.Builder()
        .pingInterval(45, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow<LinkState>(LinkState.Idle)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /** 新入库（真新）的实时情报流；上层把它接给通知层弹出即时推送。 */
    private val _newItems = MutableSharedFlow<ContentItem>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val newItems: SharedFlow<ContentItem> = _newItems.asSharedFlow()

    // socket, wantOpen, attempt and retry are also touched from OkHttp's threads, so whatever reads
    // or writes them holds this object's lock.
    private var socket: WebSocket? = null
    /** 是否处于“应保持连接”的语义（前台且未主动关闭）。 */
    private var wantOpen = false
    /** 退避尝试次数，用于计算下一次重连延迟。 */
    private var attempt = 0
    /** 排着的那次重连；切后台时取消。 */
    private var retry: Job? = null

    /**
     * start：在主线程（lifecycle 要求）注册前后台观察。调用一次即可；
     * 它只登记监听，不阻塞。
     */
    suspend fun start() = withContext(Dispatchers.Main) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> open()   // 回到前台 → 建连
                Lifecycle.Event.ON_STOP -> closeNow() // 切后台 → 主动断，不占资源
                else -> Unit
            }
        })
    }

    /** 前台可见：置意图并立即连。 */
    @Synchronized
    private fun open() {
        // Repeated ON_START events must not open a second socket while one is wanted.
        if (wantOpen) return
        wantOpen = true
        attempt = 0
        connect()
    }

    /** 切后台：取消当前连接与重连，不再重试。 */
    @Synchronized
    private fun closeNow() {
        // Clearing the intent first means any failure callback caused by cancel() returns early
        // instead of reconnecting. The pending retry is cancelled, so a quick return to the
        // foreground does not get a second socket from it.
        wantOpen = false
        retry?.cancel()
        socket?.cancel()
        socket = null
        _state.value = LinkState.Idle
    }

    /** 真正建连一次（重连也走这里）。 */
    @Synchronized
    private fun connect() {
        // A retry whose delay ends after the app went to the background is dropped here.
        if (!wantOpen) return
        _state.value = LinkState.Connecting
        val req = Request.Builder().url(wsUrl).header("User-Agent", "BelrolorApp/0.1 (Android)").build()
        socket = client.newWebSocket(req, listener)
    }

    /** 安排下一次重连（指数退避 1s→上限 60s）。仍处于 wantOpen 才排，避免切后台后还重试。 */
    @Synchronized
    private fun scheduleRetry(from: WebSocket, why: String) {
        // A late callback of a socket cancelled or replaced since is not the current link's.
        if (!wantOpen || from !== socket) return
        // The failed or closed socket is finished; it is forgotten before a new one is created.
        socket = null
        _state.value = LinkState.Retry
        // The shift is capped at 6 so it cannot overflow. Delays run 1s, 2s, 4s … 32s; at attempt
        // 6 and above, 1000 shl 6 = 64000 ms is clamped to 60000.
        val delayMs = (1_000L shl attempt.coerceAtMost(6)).coerceAtMost(maxBackoffMs) // 6 次后已到顶,钳住防位移溢出
        attempt++
        Log.i(tag, "$why，${delayMs}ms 后重连（第 $attempt 次）")
        retry = scope.launch {
            delay(delayMs)
            connect()
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@RealtimePush) {
                // A successful open resets the backoff, so the next drop starts again at 1s.
                attempt = 0
                _state.value = LinkState.Live
            }
            Log.i(tag, "实时通道已连接 $wsUrl")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handle(text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the close finishes the close handshake, so onClosed fires and schedules a
            // retry.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(tag, "实时通道被服务端关闭 code=$code reason=$reason")
            scheduleRetry(webSocket, "连接已关闭")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // 连接/握手失败 → 走退避重连。掉线重连属正常态，记 debug 级。
            Log.d(tag, "实时通道失败（将重连）: ${t.message} code=${response?.code}")
            scheduleRetry(webSocket, "连接失败")
        }
    }

    /**
     * 解析一帧推送。只处理 type == "publish"：
     * item 经 ContentRepository.ingest 入库，之后只把「真正新入库」的条目 emit 给通知层，避免重复提醒。
     * type 非 publish / item 缺失 → 忽略。解析失败兜底吞错，保证不影响 UI 主线。
     */
    private fun handle(text: String) {
        // Only the first 160 characters are logged, so huge frames do not flood the log.
        val frame = runCatching { json.decodeFromString(WsFrame.serializer(), text) }
            .onFailure { Log.w(tag, "不认识的推送帧: ${text.take(160)}", it) }
            .getOrNull() ?: return

        val item = frame.item
        if (frame.type != "publish" || item == null) {
            Log.d(tag, "忽略 type=${frame.type} 的帧")
            return
        }
        // 关键字段守卫：缺 slug/title 不入库也不推，记 warn 后丢掉。
        if (item.slug.isEmpty() || item.title.isEmpty()) {
            Log.w(tag, "publish 帧缺 slug/title，丢弃: ${text.take(160)}")
            return
        }
        // The ingest runs in the scope, off the WebSocket callback thread, so a slow repository
        // does not stall message delivery.
        scope.launch {
            // With no collector, tryEmit drops the item. When 16 items are buffered, the oldest is
            // discarded, so emitting never blocks ingest.
            if (repo.ingest(item)) _newItems.tryEmit(item) // 只对真新的条目推通知
        }
    }

    private companion object {
        const val tag = "RealtimePush"
        const val maxBackoffMs = 60_000L // 重连退避上限 60s
    }
}
