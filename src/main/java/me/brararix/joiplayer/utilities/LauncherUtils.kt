package me.brararix.joiplayer.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import co.metalab.asyncawait.async
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.JoiPlayer
import me.brararix.joiplayer.R
import me.brararix.joiplayer.adapters.GameListAdapter
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.views.JoiDialog
import net.lingala.zip4j.core.ZipFile

object LauncherUtils {

    /**
     * Asks the downloads host for the latest version code; a higher one than the app's own shows
     * a dialog whose button opens the downloads page. No answer shows nothing.
     */
    fun checkUpdates(activity: Activity) {
        async {
            val latest = await {
                NetworkUtils.getStringFromUrl("http://downloads.example/version", JoiPlayer.httpClient).trim().toIntOrNull()
            }
            val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            if (latest != null && latest > current && !activity.isFinishing) {
                val dialog = JoiDialog(activity)
                dialog.icon = R.mipmap.joi_default
                dialog.message = activity.getString(R.string.update_available, latest.toString())
                dialog.positiveBtnText = activity.getString(R.string.download)
                dialog.negativeBtnText = activity.getString(R.string.close)
                dialog.positiveBtn.setOnClickListener {
                    dialog.dismiss()
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example")))
                    } catch (e: Exception) {
                        LogUtils.log("Can not open link : ${Log.getStackTraceString(e)}", false)
                    }
                }
                dialog.negativeBtn.setOnClickListener { dialog.dismiss() }
                dialog.show()
            }
        }
    }

    /**
     * The saved games, from the Paper map "gMap"; an absent map is written empty first.
     */
    fun getGameList(): MutableList<Game> {
        if (!Paper.book().contains("gMap")) Paper.book().write("gMap", mutableMapOf<String, Game>())
        return Paper.book().read<MutableMap<String, Game>>("gMap").values.toMutableList()
    }

    /**
     * Reads game.cfg from the archive, extracts it into the data folder named by the cleaned
     * title off the main thread with its progress shown, then saves and lists the game.
     */
    fun addGame(activity: Activity, rView: RecyclerView, games: MutableList<Game>, zipFile: ZipFile) {
        val info = if (RGA.isValid(zipFile)) RGA.getGameInfo(zipFile) else mutableMapOf()
        val title = info["title"]
        if (title.isNullOrBlank()) {
            LogUtils.log("Launcher : ${zipFile.file.absolutePath} is not a game archive.", false)
            val dialog = JoiDialog(activity)
            dialog.icon = R.mipmap.joi_shy
            dialog.message = activity.getString(R.string.error_type)
            dialog.positiveBtnText = activity.getString(R.string.ok)
            dialog.positiveBtn.setOnClickListener { dialog.dismiss() }
            dialog.show()
            return
        }
        val cleanName = title.replace("[^A-Za-z0-9]".toRegex(), "")
        val dataDir = File("${activity.getExternalFilesDir(null)!!.absolutePath}/$cleanName")

        val progressDialog = JoiDialog(activity)
        progressDialog.icon = R.mipmap.joi_loading
        progressDialog.message = activity.getString(R.string.extracting).replace("VALUE", "0.00")
        progressDialog.setCancelable(false)
        progressDialog.show()

        async {
            val extracted = await { RGA.unrga(activity, zipFile, dataDir, progressDialog.messageTextView) }
            progressDialog.dismiss()
            if (extracted) {
                val game = Game(title, zipFile.file.absolutePath, info["icon"], info["version"], info["type"])
                val gMap = Paper.book().read<MutableMap<String, Game>>("gMap", mutableMapOf())
                gMap[cleanName] = game
                Paper.book().write("gMap", gMap)
                games.add(game)
                if (rView.adapter == null) rView.adapter = GameListAdapter(games)
                else rView.adapter!!.notifyItemInserted(games.size - 1)
                LogUtils.log("Launcher : $title is added to launcher.", false)
            }
        }
    }

    /**
     * Walks the folder for archives of games not yet known and adds each of them.
     */
    fun searchGames(activity: Activity, rView: RecyclerView, folder: File, games: MutableList<Game>) {
        async {
            val found = await { FileUtils.findRGA(folder, games) }
            for (file in found) addGame(activity, rView, games, ZipFile(file))
        }
    }

    fun isLocalSaveEnabled(): Boolean = setting("uselocalsaves")

    fun isWebGLEnabled(): Boolean = setting("webgl")

    private fun setting(key: String): Boolean =
            Paper.book().read<Map<String, Any>>("settings", mapOf())[key] as Boolean? ?: true
}
