/*
 * Waits up to twenty seconds for the 资讯 tab after the splash, then checks that all five tab labels
 * show and that a bootstrap request reached the stub server.
 */
package xyz.belrolor.app

import org.junit.Assert.assertTrue
import org.junit.Test

/** J1: the splash, then the root with its tab bar and the bootstrap fetched from the server. */
class StartTest : AppTest() {
    @Test
    fun splashThenRootWithTabBar() {
        waitFor("资讯", timeout = 20_000)
        listOf("快讯", "资讯", "日报", "发现", "消息").forEach { assertTrue(it, shows(it)) }
        assertTrue(api.requests.any { it.path!!.startsWith("/v1/meta/bootstrap") })
    }
}
