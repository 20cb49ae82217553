package com.example.chamtn2025cs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import backend.BackendServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B -q test -Dtest=StartApp`, left out of the test run): starts the
 * backend stand-in, launches the launcher activity under Robolectric and writes a screenshot of its
 * screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        BackendServer.start()
        val app = RuntimeEnvironment.getApplication()
        // This goes by the manifest's launcher entry, so it starts whatever activity that entry
        // names.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().visible().get()
        // This runs posted startup work before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        // The size follows the qualifiers: 360 by 640 dp at xhdpi, which is 2 px per dp.
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        // The path is relative to the working directory. Writing fails if target is missing.
        val file = File("target/start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("started ${activity.javaClass.simpleName}; screenshot: ${file.absolutePath}")
    }
}
