// Replacement API server (stand-in for the app's own server, which can't be had here). It serves the
// endpoints of ../shared/API.md from its own data: the seed file stubs/server/seed.json plus what the app
// writes (sessions, comments, reactions, reports, notifications, author applications, devices), and
// publishes new items over the WebSocket /v1/ws. Runs in-process on a free loopback port (OkHttp's
// MockWebServer with a Dispatcher).
package stubs.server

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest

import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubApi(seedFile: File = File("stubs/server/seed.json")) : Dispatcher() {
    private val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
    private val zone = ZoneId.of("Asia/Shanghai")
    private val now = ZonedDateTime.now(zone).withNano(0)
    private val today = now.toLocalDate()
    private val server = MockWebServer()

    private val seedItems = seed.arr("items").map { it.jsonObject }.map { o ->
        o + ("published_at" to JsonPrimitive(iso(now.minusMinutes(o.long("ago_min")))))
    }.sortedByDescending { it.str("published_at") }

    /** Items newest first; a published item goes to the front. */
    val items = CopyOnWriteArrayList(seedItems)

    private val seedEvents = seed.arr("events").map { it.jsonObject }
    private val seedFinancing = seed.arr("financing").map { it.jsonObject }

    /** Activities and financing rounds listed; a test may empty them. */
    val events = CopyOnWriteArrayList(seedEvents)
    val financing = CopyOnWriteArrayList(seedFinancing)

    class User(val uid: String, val email: String, val name: String, val provider: String)
    class Comment(val id: Long, val slug: String, val uid: String, val author: String, val body: String, val at: String)
    class Notification(val id: Long, val uid: String, val o: JsonObject, var read: Boolean = false)

    val sessions = mutableMapOf<String, User>()
    val comments = mutableListOf<Comment>()
    val reactions = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
    val reports = mutableListOf<JsonObject>()
    val notifications = mutableListOf<Notification>()
    val applications = mutableMapOf<String, JsonObject>()
    val devices = mutableMapOf<String, JsonObject>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private var nextId = 5000L
    private val apk = ByteArray(4096) { (it * 31 % 251).toByte() }

    /** Starts on a free loopback port and returns the API base (http://127.0.0.1:port). */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return baseUrl
    }

    val baseUrl get() = "http://127.0.0.1:${server.port}"

    fun stop() = server.shutdown()

    /** Publishes a new flash item to the connected WebSocket clients and to /v1/flash; returns it. */
    @Synchronized
    fun publish(title: String, summary: String = title, tags: List<String> = listOf("k:defi")): JsonObject {
        val id = nextId++
        val item = JsonObject(mapOf(
            "id" to JsonPrimitive(id), "slug" to JsonPrimitive("flash-$id"), "col" to JsonPrimitive("flash"),
            "event_type" to JsonPrimitive("market"), "title" to JsonPrimitive(title), "summary" to JsonPrimitive(summary),
            "coins" to JsonArray(listOf(JsonPrimitive("BTC"))), "tags" to JsonArray(tags.map { JsonPrimitive(it) }),
            "source_name" to JsonPrimitive("stub"), "published_at" to JsonPrimitive(iso(ZonedDateTime.now(zone).withNano(0))),
        ))
        items.add(0, item)
        val frame = """{"type":"publish","item":${card(item, false)}}"""
        sockets.forEach { it.send(frame) }
        return item
    }

    val connectedSockets get() = sockets.size

    /** Closes every WebSocket from the server's side, as a server restart does. */
    fun dropSockets() = sockets.forEach { it.close(1001, "going away") }

    /** Back to the seed: what earlier runs wrote or published is dropped. */
    @Synchronized
    fun reset() {
        items.clear(); items.addAll(seedItems)
        events.clear(); events.addAll(seedEvents)
        financing.clear(); financing.addAll(seedFinancing)
        listOf(sessions, reactions, applications, devices).forEach { it.clear() }
        listOf(comments, reports, notifications, requests).forEach { it.clear() }
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        requests += request
        val url = request.requestUrl!!
        val path = url.encodedPath
        val seg = url.pathSegments
        val q = { name: String -> url.queryParameter(name).orEmpty() }
        val en = q("lang") == "en"
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        val body = request.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }
        val m = request.method
        try {
            when {
                path == "/v1/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(code, null) }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
                })
                path == "/v1/flash" -> page(request, filter(items.filter { it.str("col") == "flash" }, q), q, en)
                path == "/v1/articles" -> {
                    val cols = q("column").ifEmpty { "news,deep" }.split(',')
                    page(request, filter(items.filter { it.str("col") in cols }, q), q, en)
                }
                path == "/v1/content" -> page(request, filter(items, q), q, en)
                path == "/v1/search" -> {
                    val term = q("q").trim().lowercase()
                    val hits = items.filter { term.isNotEmpty() && matchFields(it, term).isNotEmpty() }
                        .map { it + ("match" to JsonArray(matchFields(it, term).map { f -> JsonPrimitive(f) })) }
                    page(request, hits, q, en)
                }
                seg.size >= 3 && seg[0] == "v1" && seg[1] == "content" -> content(request, seg, user, body, en)
                seg.size == 3 && path.startsWith("/v1/series/") -> {
                    val s = seriesList().firstOrNull { it.str("slug") == seg[2] } ?: return notFound()
                    ok(request, obj("data" to s + ("items" to JsonArray(seriesItems(s).map { card(it, en) }))))
                }
                path == "/v1/meta/bootstrap" -> ok(request, obj("data" to seed.obj("bootstrap") + ("lang" to JsonPrimitive(if (en) "en" else "zh"))))
                path == "/v1/daily" -> ok(request, obj("data" to JsonArray(dailies(en).take(q("limit").toIntOrNull() ?: 31)),
                    "server_time" to JsonPrimitive(iso(now)), "data_as_of" to JsonPrimitive(iso(now))))
                path == "/v1/tags" -> ok(request, obj("data" to JsonArray(seed.arr("popular_tags").map { it.jsonObject }
                    .filter { it.str("tag").startsWith(q("dim").ifEmpty { "k" } + ":") }
                    .map { t -> t + ("hits" to JsonPrimitive(items.count { t.str("tag") in it.strings("tags") })) }
                    .sortedByDescending { it.long("hits") }.take(q("limit").toIntOrNull() ?: 20))))
                path == "/v1/banners" -> ok(request, obj("data" to if (q("position") == "news_top") seed.arr("banners") else JsonArray(emptyList())))
                path == "/v1/metrics" -> ok(request, obj("data" to seed.arr("metrics")))
                path == "/v1/calendar" -> ok(request, obj("data" to JsonArray(calendar().filter { c ->
                    val day = c.str("event_time").take(10)
                    (q("from").isEmpty() || day >= q("from").take(10)) && (q("to").isEmpty() || day <= q("to").take(10)) &&
                        (q("type").isEmpty() || c.str("event_type") in q("type").split(','))
                })))
                path == "/v1/events" -> ok(request, obj("data" to JsonArray(events.map { e ->
                    val start = now.plusDays(e.long("start_offset_days"))
                    e - "start_offset_days" + ("start_at" to JsonPrimitive(iso(start))) + ("ended_at" to JsonPrimitive(iso(start.plusDays(2))))
                }.sortedByDescending { it.str("start_at") }.take(q("limit").toIntOrNull() ?: 20))))
                path == "/v1/financing" -> ok(request, obj("data" to JsonArray(financing.map { f ->
                    f - "day_offset" + ("time" to JsonPrimitive(now.plusDays(f.long("day_offset")).toEpochSecond()))
                }.take(q("limit").toIntOrNull() ?: 20))))
                path == "/download/version.json" -> {
                    val u = seed.obj("update")
                    ok(request, u + mapOf("sha256" to JsonPrimitive(sha256(apk)), "size" to JsonPrimitive(apk.size),
                        "released_at" to JsonPrimitive(iso(now.minusDays(1)))))
                }
                path == "/download/" + seed.obj("update").str("file") -> MockResponse().setBody(okio.Buffer().write(apk))
                    .setHeader("Content-Type", "application/vnd.android.package-archive")
                path == "/v1/reports" && m == "POST" -> {
                    if (body.str("slug").isEmpty() || body.str("reason").isBlank()) return json(400, obj("error" to JsonPrimitive("missing fields")))
                    reports += body
                    json(201, obj("data" to obj("id" to JsonPrimitive(reports.size))))
                }
                path == "/v1/auth/firebase" && m == "POST" -> signIn(body)
                path == "/v1/devices" && m == "POST" -> {
                    if (body.str("token").isEmpty()) return json(400, obj("error" to JsonPrimitive("token required")))
                    devices[body.str("token")] = body
                    json(201, obj("ok" to JsonPrimitive(true)))
                }
                seg.size == 3 && path.startsWith("/v1/devices/") && m == "DELETE" ->
                    if (devices.remove(seg[2]) != null) MockResponse().setResponseCode(204) else notFound()
                path.startsWith("/v1/comments/") && m == "DELETE" -> {
                    user ?: return unauthorized()
                    val c = comments.firstOrNull { it.id == seg[2].toLongOrNull() && it.uid == user.uid } ?: return notFound()
                    comments -= c
                    MockResponse().setResponseCode(204)
                }
                path.startsWith("/v1/me") || path == "/v1/auth/logout" -> me(request, path, user ?: return unauthorized(), body, q)
                else -> notFound()
            }
        } catch (e: NoSuchElementException) {
            json(400, obj("error" to JsonPrimitive("bad request")))
        }
    }

    private fun content(request: RecordedRequest, seg: List<String>, user: User?, body: JsonObject, en: Boolean): MockResponse {
        val slug = seg[2]
        val item = items.firstOrNull { it.str("slug") == slug } ?: return notFound()
        val limit = request.requestUrl!!.queryParameter("limit")?.toIntOrNull()
        return when (seg.getOrNull(3)) {
            null -> ok(request, obj("data" to detail(item, en)))
            "related" -> {
                val tags = item.strings("tags").toSet()
                val related = items.filter { it !== item && it.strings("tags").any { t -> t in tags } }
                    .sortedByDescending { it.strings("tags").count { t -> t in tags } }
                ok(request, obj("data" to JsonArray(related.take(limit ?: 6).map { card(it, en) }), "has_more" to JsonPrimitive(false)))
            }
            "series" -> ok(request, obj("data" to JsonArray(seriesList().filter { slug in it.strings("items") }.map { it - "items" })))
            "summary" -> if (item.str("col") == "flash") notFound() else ok(request, obj("data" to obj(
                "summary" to JsonPrimitive(text(item, "summary", en)), "model" to JsonPrimitive("stub-summarizer"), "cached" to JsonPrimitive(true))))
            "comments" -> if (request.method == "POST") {
                user ?: return unauthorized()
                val text = body.str("body").trim()
                if (text.isEmpty()) return json(400, obj("error" to JsonPrimitive("empty comment")))
                val c = Comment(nextId++, slug, user.uid, user.name, text, iso(ZonedDateTime.now(zone)))
                comments += c
                json(201, obj("data" to commentJson(c, user)))
            } else {
                val all = comments.filter { it.slug == slug }.sortedByDescending { it.id }
                paged(request, all.map { commentJson(it, user) })
            }
            "reactions" -> {
                val bySlug = reactions.getOrPut(slug) { mutableMapOf() }
                if (request.method == "PUT") {
                    user ?: return unauthorized()
                    val kind = body.str("kind")
                    if (kind !in KINDS) return json(400, obj("error" to JsonPrimitive("unknown kind")))
                    val set = bySlug.getOrPut(kind) { mutableSetOf() }
                    if (!set.remove(user.uid)) set += user.uid
                }
                json(200, obj("data" to obj(
                    "counts" to JsonObject(KINDS.associateWith { JsonPrimitive(bySlug[it]?.size ?: 0) }),
                    "mine" to JsonArray(KINDS.filter { user != null && bySlug[it]?.contains(user.uid) == true }.map { JsonPrimitive(it) }),
                )))
            }
            else -> notFound()
        }
    }

    private fun signIn(body: JsonObject): MockResponse {
        // The Firebase stand-in's ID token reads "stub:<uid>:<email>".
        val parts = body.str("id_token").split(':', limit = 3)
        if (parts.size != 3 || parts[0] != "stub" || parts[1].isEmpty()) return json(401, obj("error" to JsonPrimitive("invalid token")))
        val known = seed.obj("users").values.map { it.jsonObject }.firstOrNull { it.str("uid") == parts[1] }
        val user = User(parts[1], parts[2], known?.str("display_name") ?: parts[2].substringBefore('@'), if (known != null) "google.com" else "password")
        val token = "s-" + UUID.randomUUID()
        sessions[token] = user
        if (notifications.none { it.uid == user.uid }) {
            seed.arr("notifications").forEach { n ->
                notifications += Notification(nextId++, user.uid, n.jsonObject + ("created_at" to JsonPrimitive(iso(now.minusHours(notifications.size + 1L)))))
            }
        }
        return json(200, obj("session_token" to JsonPrimitive(token), "uid" to JsonPrimitive(user.uid), "email" to JsonPrimitive(user.email),
            "display_name" to JsonPrimitive(user.name), "expires_at" to JsonPrimitive(iso(now.plusDays(30)))))
    }

    private fun me(request: RecordedRequest, path: String, user: User, body: JsonObject, q: (String) -> String): MockResponse {
        val mine = notifications.filter { it.uid == user.uid }.sortedByDescending { it.id }
        return when (path) {
            "/v1/auth/logout" -> { sessions.values.removeIf { it.uid == user.uid }; MockResponse().setResponseCode(204) }
            "/v1/me" -> json(200, obj("uid" to JsonPrimitive(user.uid), "email" to JsonPrimitive(user.email),
                "display_name" to JsonPrimitive(user.name), "provider" to JsonPrimitive(user.provider)))
            "/v1/me/notifications" -> paged(request, mine.map { n ->
                n.o + mapOf("id" to JsonPrimitive(n.id), "read" to JsonPrimitive(n.read), "content_version" to JsonPrimitive(1))
            })
            "/v1/me/notifications/unread" -> json(200, obj("data" to obj("count" to JsonPrimitive(mine.count { !it.read }))))
            "/v1/me/notifications/read" -> {
                val all = body["all"]?.jsonPrimitive?.booleanOrNull == true
                val ids = body["ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.longOrNull }.orEmpty()
                val hit = mine.filter { !it.read && (all || it.id in ids) }
                hit.forEach { it.read = true }
                json(200, obj("data" to obj("updated" to JsonPrimitive(hit.size))))
            }
            "/v1/me/author" -> json(200, obj("is_author" to JsonPrimitive(false), "application" to (applications[user.uid] ?: JsonNull)))
            "/v1/me/author-application" -> {
                val pen = body.str("pen_name").trim()
                val error = when {
                    pen.isEmpty() || pen.length > 30 -> "笔名需为 1–30 个字"
                    body.str("bio").length > 500 -> "简介最多 500 字"
                    !body.str("sample_url").startsWith("http") -> "作品链接需以 http 开头"
                    applications[user.uid]?.str("status") == "pending" -> "已有待审核的申请"
                    else -> null
                }
                if (error != null) return json(400, obj("error" to JsonPrimitive(error)))
                // Every application is stored as pending with an empty review note, and nothing
                // here changes that status, so the approved and rejected states never come from
                // this server.
                applications[user.uid] = obj("uid" to JsonPrimitive(user.uid), "pen_name" to JsonPrimitive(pen), "bio" to JsonPrimitive(body.str("bio")),
                    "sample_url" to JsonPrimitive(body.str("sample_url")), "status" to JsonPrimitive("pending"),
                    "review_note" to JsonPrimitive(""), "created_at" to JsonPrimitive(iso(ZonedDateTime.now(zone))))
                json(201, obj("data" to applications[user.uid]!!))
            }
            else -> notFound()
        }
    }

    // ── data ──

    private fun filter(list: List<JsonObject>, q: (String) -> String): List<JsonObject> = list.filter { o ->
        (q("coin").isEmpty() || o.strings("coins").any { it.equals(q("coin"), ignoreCase = true) }) &&
            (q("type").isEmpty() || o.str("event_type") in q("type").split(',')) &&
            (q("tag").isEmpty() || q("tag") in o.strings("tags"))
    }

    private fun matchFields(o: JsonObject, term: String) = listOf("title", "summary", "title_en", "summary_en")
        .filter { o.str(it).lowercase().contains(term) }.map { it.removeSuffix("_en") }.distinct()

    private fun page(request: RecordedRequest, list: List<JsonObject>, q: (String) -> String, en: Boolean): MockResponse {
        val resp = paged(request, list.map { card(it, en) })
        return resp
    }

    /** Cursor paging: the cursor is the offset of the next row. */
    private fun paged(request: RecordedRequest, rows: List<JsonElement>): MockResponse {
        val url = request.requestUrl!!
        val from = url.queryParameter("cursor")?.toIntOrNull() ?: 0
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 20
        val slice = rows.drop(from).take(limit)
        val more = from + slice.size < rows.size
        return ok(request, obj("data" to JsonArray(slice), "next_cursor" to JsonPrimitive(if (more) "${from + slice.size}" else ""),
            "has_more" to JsonPrimitive(more), "server_time" to JsonPrimitive(iso(ZonedDateTime.now(zone))), "data_as_of" to JsonPrimitive(iso(now))))
    }

    private fun card(o: JsonObject, en: Boolean): JsonObject = JsonObject(CARD.mapNotNull { k -> o[k]?.let { k to it } }.toMap()
        + mapOf("title" to JsonPrimitive(text(o, "title", en)), "summary" to JsonPrimitive(text(o, "summary", en))))

    private fun detail(o: JsonObject, en: Boolean): JsonObject = card(o, en) + JsonObject(
        listOf("blocks", "html", "source_refs", "correction").mapNotNull { k -> o[k]?.let { k to it } }.toMap()
            + mapOf("status" to JsonPrimitive("live"), "lang" to JsonPrimitive(if (en) "en" else "zh")))

    private fun text(o: JsonObject, key: String, en: Boolean) = if (en && o.str(key + "_en").isNotEmpty()) o.str(key + "_en") else o.str(key)

    private fun seriesList() = seed.arr("series").map { s ->
        val o = s.jsonObject
        o + mapOf("item_count" to JsonPrimitive(o.strings("items").size), "updated_at" to JsonPrimitive(iso(now)))
    }

    private fun seriesItems(s: JsonObject) = s.strings("items").mapNotNull { slug -> items.firstOrNull { it.str("slug") == slug } }

    private fun dailies(en: Boolean) = seed.arr("dailies").mapIndexed { i, d ->
        val o = d.jsonObject
        val day = today.plusDays(o.long("day_offset"))
        obj("id" to JsonPrimitive(100 + i), "day" to JsonPrimitive(day.toString()), "slot" to JsonPrimitive(o.str("slot")),
            "title" to JsonPrimitive(text(o, "title", en)), "body" to JsonPrimitive(text(o, "body", en)),
            "updated_at" to JsonPrimitive(iso(day.atTime(if (o.str("slot") == "am") 8 else 20, 0).atZone(zone))))
    }.filter { it.str("updated_at") <= iso(now) || it.str("day") < today.toString() }

    private fun calendar() = seed.arr("calendar").map { c ->
        val o = c.jsonObject
        val at = today.plusDays(o.long("day_offset")).atTime(LocalTime.parse(o.str("time"))).atZone(zone)
        o - "day_offset" - "time" + mapOf("event_time" to JsonPrimitive(iso(at)), "display_tz" to JsonPrimitive("Asia/Shanghai"),
            "checked_at" to JsonPrimitive(iso(now.minusHours(3))))
    }

    private fun commentJson(c: Comment, viewer: User?) = obj("id" to JsonPrimitive(c.id), "author" to JsonPrimitive(c.author),
        "body" to JsonPrimitive(c.body), "created_at" to JsonPrimitive(c.at), "mine" to JsonPrimitive(viewer?.uid == c.uid))

    // ── responses ──

    /** 200 with an ETag; a matching If-None-Match gets 304. */
    private fun ok(request: RecordedRequest, body: JsonObject): MockResponse {
        val text = body.toString()
        val etag = "\"" + sha256(text.toByteArray()).take(16) + "\""
        if (request.getHeader("If-None-Match") == etag) return MockResponse().setResponseCode(304).setHeader("ETag", etag)
        return json(200, body).setHeader("ETag", etag)
    }

    private fun json(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun notFound() = json(404, obj("error" to JsonPrimitive("not found")))
    private fun unauthorized() = json(401, obj("error" to JsonPrimitive("unauthorized")))

    private companion object {
        val KINDS = listOf("like", "fire", "wow", "sad")
        val CARD = listOf("id", "slug", "col", "event_type", "coins", "tags", "source_name", "source_url", "cover_url", "image_url",
            "author_id", "published_at", "match")

        fun iso(t: ZonedDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        fun obj(vararg p: Pair<String, JsonElement>) = JsonObject(p.toMap())
        fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
        fun JsonObject.long(k: String) = this[k]?.jsonPrimitive?.long ?: 0L
        fun JsonObject.arr(k: String) = this[k]?.jsonArray ?: JsonArray(emptyList())
        fun JsonObject.obj(k: String) = this[k]!!.jsonObject
        fun JsonObject.strings(k: String) = arr(k).map { it.jsonPrimitive.content }
        operator fun JsonObject.plus(p: Pair<String, JsonElement>) = JsonObject(this.toMap() + p)
        operator fun JsonObject.plus(m: Map<String, JsonElement>) = JsonObject(this.toMap() + m)
        operator fun JsonObject.minus(k: String) = JsonObject(this.toMap() - k)
    }
}
