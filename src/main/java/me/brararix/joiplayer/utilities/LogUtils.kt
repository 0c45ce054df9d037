/*
 * Writes a message to logcat and appends it to logs/JoiPlayer.txt under the app's external files
 * directory, creating the folder and file when absent. Each entry is stamped with the local date
 * and time and the application context's class name. With remote set, the same entry is also sent
 * as an HTTP request inside an async block. Any exception, such as a null external files
 * directory, is caught and reported only to logcat.
 */
package me.brararix.joiplayer.utilities

import android.provider.Settings
import android.util.Log
import co.metalab.asyncawait.async
import io.paperdb.Paper
import me.brararix.joiplayer.JoiPlayer
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object LogUtils {

    fun log(message: String, remote: Boolean) {
        val c = JoiPlayer.applicationContext()
        try {
            Log.d("JoiPlayer", message)
            val path = "${c.getExternalFilesDir(null)!!.absolutePath}/logs"
            if (! File(path).exists()) {
                File("${c.getExternalFilesDir(null)!!.absolutePath}/logs").mkdirs()
            }
            val logPath = "${c.getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt"
            if (! File(logPath).exists()) {
                File("${c.getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt").createNewFile()
            }
            val entry = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time) + " --> " + c.javaClass.simpleName + "--> " + message + "\n"
            File("${c.getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt").appendText(entry)
            if (remote) {
                async {
                    var key = ""
                    if (Paper.book().contains("user")) key += Paper.book().read<String>("user")
                    // The key is the stored user name, if Paper holds one, followed by the device
                    // ANDROID_ID and .log, with all spaces then removed. Both the key and the
                    // entry are URL-encoded into the query string.
                    key += Settings.Secure.getString(JoiPlayer.applicationContext().contentResolver, Settings.Secure.ANDROID_ID) + ".log"
                    key = key.replace(" ", "")
                    await {
                        NetworkUtils.getStringFromUrl("https://logs.example/joiplayer/log.php?key=${URLEncoder.encode(key, "UTF-8")}&data=${URLEncoder.encode(entry, "UTF-8")}", JoiPlayer.httpClient)
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("LogUtils", e.message)
        }
    }

}
