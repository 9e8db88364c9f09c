// Host stand-in: starts the real BelrolorApplication and MainActivity under Robolectric (in place of an
// Android device) against the replacement server in stubs/server, prints the screen's text and writes a
// PNG screenshot to target/screen.png. Optional route: -Droute=detail/news-1041 (the xyz.belrolor.app.route
// extra); -Dwait=SECONDS (default 8).
package stubs.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.ImageReader
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubApi
import xyz.belrolor.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class RunApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("route")?.let { intent.putExtra(MainActivity.extraRoute, it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val until = System.currentTimeMillis() + (System.getProperty("wait") ?: "8").toLong() * 1000
            while (System.currentTimeMillis() < until) {
                // Unlike a device's clock, the compose clock here moves 250 ms per pass, with 100
                // ms of real sleep between passes, until the -Dwait deadline.
                compose.mainClock.advanceTimeBy(250)
                Thread.sleep(100)
            }
            compose.waitForIdle()
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().indices.forEach {
                println(compose.onAllNodes(isRoot(), useUnmergedTree = true)[it].printToString(Int.MAX_VALUE))
            }
            scenario.onActivity { activity ->
                // A hardware-accelerated recording, so the glass bars take their RenderEffect path.
                val view = activity.window.decorView
                val node = RenderNode("screen").apply { setPosition(0, 0, view.width, view.height) }
                view.draw(node.beginRecording())
                node.endRecording()
                val reader = ImageReader.newInstance(view.width, view.height, PixelFormat.RGBA_8888, 1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
                HardwareRenderer().apply {
                    setSurface(reader.surface)
                    setContentRoot(node)
                    createRenderRequest().setWaitForPresent(true).syncAndDraw()
                }
                val plane = reader.acquireNextImage().planes[0]
                val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, view.height, Bitmap.Config.ARGB_8888)
                bitmap.copyPixelsFromBuffer(plane.buffer)
                File("target").mkdirs()
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: target/screen.png")
            }
        }
    }

    companion object {
        lateinit var api: StubApi

        @JvmStatic
        @BeforeClass
        fun startServer() {
            api = StubApi()
            System.setProperty("belrolor.apiBase", api.start())
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
