/*
 * Launches MainActivity under Robolectric with native graphics and prints every text in its
 * semantics tree. It then draws the window's decor view into a bitmap and writes it to
 * target/pantalla.png, so the first screen can be checked without a device.
 */
package com.lorvilix.showtrax

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: `mvn -q test -Dtest=Arranque` launches MainActivity in Robolectric as a
 * new install, prints the texts its screen shows and saves target/pantalla.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun arrancar() {
        app.waitForIdle()
        fun textos(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::textos)
        textos(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val vista = app.activity.window.decorView
        // The bitmap matches the decor view's laid-out size, and drawing into it captures the
        // whole window.
        val foto = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(foto))
        File("target/pantalla.png").outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/pantalla.png")
    }
}
