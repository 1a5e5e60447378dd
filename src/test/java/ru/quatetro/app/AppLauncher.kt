/*
 * Runs the app under Robolectric for a wall-clock time set by a system property, then dumps the
 * screen. Each pass of the loop moves the main looper's clock on by 500 ms and then sleeps 250 ms
 * of real time, so the app's delayed work and its network answers can both land before the texts
 * and the screenshot are taken.
 */
package ru.quatetro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches the app under Robolectric against the station stand-in,
 * lets it run, prints the texts on screen and writes target/screenshot.png. Not a test: surefire
 * runs it only when named with -Dtest=AppLauncher.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-mdpi")
class AppLauncher {
    /**
     * Empty rule: launchApp starts the activity itself, and the rule only finds and waits on its
     * Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val scenario = launchApp()
        // The default is 8 s of real time. The looper clock moves 500 ms per pass however long
        // each pass really takes.
        val seconds = System.getProperty("run.seconds", "8").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            compose.advance(Duration.ofMillis(500))
            Thread.sleep(250)
        }
        println("=== texts on screen ===")
        texts(compose.onRoot().fetchSemanticsNode()).forEach(::println)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's size. With the Config qualifiers (400 by 860 dp at
            // mdpi, which is 1 px per dp), that gives about 400 by 860 pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // NATIVE graphics mode is what makes draw paint real pixels into the bitmap.
            view.draw(Canvas(bitmap))
            val out = File("target/screenshot.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== screenshot: ${out.absolutePath} ===")
        }
    }

    /**
     * Walks the semantics tree in pre-order: a node's own Text values come before its children's.
     * Nodes without text add nothing, through orEmpty.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
