// The app's start here: the stand-in servers of stubs/ answer the app's hosts, Robolectric hosts
// MainActivity, and the text on screen is printed and the screen saved as a PNG.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.rennenia.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.rennenia.stubs.StubServers
import com.rennenia.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode lets the views draw real pixels into the bitmap. The qualifiers fix the
 * screen's size and density.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubServers.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper is idled 20 times for 100 ms each, about 2 s of simulated time, so
        // start-up work and the first frames can settle.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        val root = activity.window.decorView
        println("=== screen text ===")
        // The !! fails if no view under the decor view is a Compose root.
        texts(composeRoot(root)!!.semanticsOwner.unmergedRootSemanticsNode).forEach(::println)
        // The bitmap takes the laid-out decor view's size, and ARGB_8888 keeps full colour.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path comes from the screenshot system property, with a default under target.
        val file = File(System.getProperty("screenshot", "target/screenshots/start.png")).absoluteFile
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: $file ===")
    }

    /**
     * A depth-first search returns the first view that is a Compose test root, or null if there is
     * none.
     */
    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * The list holds each node's texts and editable text, then its children's, in tree order. The
     * unmerged tree keeps each node's own text separate.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
