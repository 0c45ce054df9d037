// The start command's entry (run through Maven and Robolectric, see README): sets up the stored
// state asked for (-Duser=NAME: not the first run; -Dpassword=PW: app hidden behind a password;
// -Dgame=TITLE: a saved game; -Dcrashed: started after a crash), launches the app as a user would,
// optionally taps a tab (-Dtab=0..2), prints what the window shows and, where the machine's native
// graphics can draw, saves a picture of it to target/screenshots/.
package me.brararix.joiplayer.host

import android.graphics.Bitmap
import android.graphics.Canvas
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.models.Game
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StoreStub.start()
        System.getProperty("user")?.let { Host.freshState(it) }
        System.getProperty("password")?.let {
            Paper.book().write("settings", mutableMapOf<String, Any>("hideApp" to true))
            Paper.book().write("password", it)
        }
        System.getProperty("game")?.let { title ->
            Paper.book().write("gMap", mutableMapOf(title.replace("[^A-Za-z0-9]".toRegex(), "") to Game(title, "/sdcard/$title.rga", "", "1.0", "rpgmmv")))
        }
        val intent = Host.launcherIntent()
        if (System.getProperty("crashed") != null) intent.putExtra("appExceptionHandler_restarted", true)
        val activity = Host.start(intent).get()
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
