package com.renlebex.hd501

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README's start command (not part of the test run): the API server stand-in and the launcher
 * under Robolectric, the app's host here; saves the main screen as target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp : AppTestBase() {
    @Test
    fun start() {
        val main = startMain().get()
        waitUntil("notice") { screenTexts(main).contains(kv("notice_message")) }
        val screen = main.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/main-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.err.println("Main screen saved as $file (API server stand-in at ${server.root})")
    }
}
