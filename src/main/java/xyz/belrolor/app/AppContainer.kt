/*
 * Builds and holds the app's shared services by hand: a Room cache database, an HTTP client, a
 * repository over both, realtime push, settings, auth and an update manager. Each is created
 * lazily on first access, and creating realtime or updates also starts work. Construction itself
 * installs an ICU country-name lookup and starts a coroutine that keeps the HTTP client's language
 * in step with the stored setting, which forces settings and http into existence.
 */
package xyz.belrolor.app

import android.app.Application
import android.content.Context

import androidx.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

import xyz.belrolor.app.auth.AuthManager
import xyz.belrolor.app.data.ContentRepository
import xyz.belrolor.app.data.BelrolorDb
import xyz.belrolor.app.data.BelrolorHttp
import xyz.belrolor.app.data.MIGRATION_1_2
import xyz.belrolor.app.data.MIGRATION_2_3
import xyz.belrolor.app.data.MIGRATION_3_4
import xyz.belrolor.app.data.MIGRATION_4_5
import xyz.belrolor.app.data.MIGRATION_5_6
import xyz.belrolor.app.data.MIGRATION_6_7
import xyz.belrolor.app.data.MIGRATION_7_8
import xyz.belrolor.app.data.countryDisplayName
import xyz.belrolor.app.data.icuCountryName
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.push.RealtimePush
import xyz.belrolor.app.settings.SettingsStore
import xyz.belrolor.app.update.UpdateManager

/**
 * 极简手动依赖注入容器，由 Application 持有；各依赖按需懒加载。
 */
class AppContainer(app: Application) {

    private val appContext = app.applicationContext

    /** 国家/地区展示名交给 ICU 按语言本地化。 */
    init {
        countryDisplayName = { code, lang -> icuCountryName(code, lang) }
    }

    /**
     * SupervisorJob lets one failed child coroutine, such as realtime start or the language
     * binding, end without cancelling the others.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each migration advances one schema version, so an existing cache at version 1 is upgraded
     * step by step to version 8.
     */
    val db: BelrolorDb by lazy {
        Room.databaseBuilder(appContext, BelrolorDb::class.java, "belrolor-cache")
            .addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
            )
            .build()
    }

    /**
     * The belrolor.apiBase system property overrides the default base URL; realtime reads it the
     * same way, so both target one server.
     */
    val http: BelrolorHttp by lazy {
        BelrolorHttp(
            baseUrl = System.getProperty("belrolor.apiBase") ?: "https://api.newsfeed.example",
            cacheDir = appContext.cacheDir,
        )
    }

    val repository: ContentRepository by lazy {
        ContentRepository(db.contentDao(), db.inboxDao(), db.bookmarkDao(), db.readDao(), http)
    }

    /**
     * First access also builds the repository and launches start() in appScope without waiting for
     * it.
     */
    val realtime: RealtimePush by lazy {
        RealtimePush(
            apiBase = System.getProperty("belrolor.apiBase") ?: "https://api.newsfeed.example",
            repo = repository,
            scope = appScope,
        ).also { appScope.launch { it.start() } }
    }

    val settings: SettingsStore by lazy { SettingsStore(appContext) }

    // 启动时把当前语言设置到 HTTP 客户端，并随语言偏好变动同步更新。
    init { bindLang() }

    val auth: AuthManager by lazy { AuthManager(appContext) }

    val updates: UpdateManager by lazy {
        UpdateManager(appContext, http, appScope).also { it.pruneApks(null) }
    }

    /**
     * Runs from the init below the settings declaration; the coroutine may start on another thread
     * before construction ends, so settings and http must be declared above that init.
     */
    private fun bindLang() {
        appScope.launch {
            // If the first read fails, Zh is used. drop(1) skips the value already applied, so
            // lang is not set twice for it.
            val initial = runCatching { settings.lang.first() }.getOrDefault(AppLang.Zh)
            http.lang = initial.code
            settings.lang.drop(1).collect { http.lang = it.code }
        }
    }
}

/**
 * Assumes the application class is BelrolorApplication and that onCreate has already assigned
 * container; otherwise this throws.
 */
fun Context.container(): AppContainer =
    (applicationContext as BelrolorApplication).container
