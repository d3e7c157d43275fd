package com.renvanix.fabvault

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric (created, started, resumed) until
 * the first screen lists bundled cards, then a PNG of the screen in target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Bulwark Crash").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        val file = File("target/app-start.png").absoluteFile.also { it.parentFile.mkdirs() }
        rule.runOnUiThread {
            val view = rule.activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen written to $file")
    }
}
