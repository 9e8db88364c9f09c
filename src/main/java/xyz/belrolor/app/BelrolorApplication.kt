/*
 * Creates the single AppContainer at startup after trying Firebase init, then forces realtime
 * push, sets up push channels and FCM registration, and starts update checks.
 */
package xyz.belrolor.app

import android.app.Application
import android.util.Log

import com.google.firebase.FirebaseApp

import xyz.belrolor.app.push.ensureFcmRegistered
import xyz.belrolor.app.push.ensurePushChannels

/**
 * Application 入口 —— 持有唯一的 AppContainer。
 */
class BelrolorApplication : Application() {

    /**
     * Assigned only in onCreate, so Context.container() called before then throws.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // 显式初始化 Firebase（FCM）。
        try {
            FirebaseApp.initializeApp(this)
        } catch (t: Throwable) {
            // init 失败不致命：记录日志后继续启动，登录与离线推送降级。
            Log.w("BelrolorApp", "Firebase 初始化失败，登录与离线推送降级", t)
        }
        container = AppContainer(this)
        // 启动即拉起实时推送，并建立推送通道、注册 FCM
        container.realtime
        ensurePushChannels(this)
        ensureFcmRegistered(container)
        // 应用内更新：监听回到前台，并在启动时检查一次
        container.updates.observeForeground()
        container.updates.checkOnLaunch()
    }
}
