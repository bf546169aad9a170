package com.soltabex.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Launches the app as a launcher does: the activity that the manifest names for MAIN/LAUNCHER, started with the
 * intent that the package manager gives for this package, through the whole activity start-up.
 */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activity, intent).setup().get()
}

/**
 * The host's part of the README's start command (mvn test -Dtest=Start), not a test: Robolectric stands in for
 * the Android TV device. It starts the stand-in API server, launches the app, and saves a PNG of the screen that
 * the app shows, drawn by Robolectric's native graphics, under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class Start {
    @Test
    fun start() {
        StandInServer.start()
        val screen = launchApp().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app's screen is saved in $file")
    }
}
