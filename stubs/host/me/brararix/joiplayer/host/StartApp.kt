// The start command's entry (run through Maven and Robolectric, see README): launches the app as
// a user would, optionally taps a tab (-Dtab=0..2), prints what the window shows and, where the
// machine's native graphics can draw, saves a picture of it to target/screenshots/.
package me.brararix.joiplayer.host

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Host.start().get()
        System.getProperty("tab")?.toIntOrNull()?.let { Host.clickTab(activity, it) }
        println("\n===== JoiPlayer main window =====\n" + Host.describe(activity) + "=================================")
        try {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            Host.latestDialog()?.window?.decorView?.let { d ->
                val canvas = Canvas(bitmap)
                canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
                d.draw(canvas)
            }
            File("target/screenshots").mkdirs()
            FileOutputStream("target/screenshots/main.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/screenshots/main.png")
        } catch (e: Throwable) {
            println("No picture: this machine's native graphics cannot draw (${e.javaClass.simpleName})")
        }
    }
}
