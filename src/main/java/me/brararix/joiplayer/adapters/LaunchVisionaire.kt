/*
 * Starts a Visionaire game that is packed in an archive. Inside await, it extracts config.ini from
 * the archive at item.file into a visionaire folder on external storage, but only when that folder
 * already exists. After the await, it shows a notice if the folder is missing, dismisses the
 * caller's progress dialog and starts the player activity through an action intent. That intent
 * carries the game paths, key codes and button settings. If the activity cannot be started, the
 * adapter's missing-plugin dialog is shown; any other error is only logged.
 */
package me.brararix.joiplayer.adapters

import android.content.Intent
import android.os.Environment
import android.util.Log
import android.view.View
import co.metalab.asyncawait.AsyncController
import java.io.File
import me.brararix.joiplayer.R
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.views.JoiDialog
import net.lingala.zip4j.core.ZipFile

internal suspend fun AsyncController.launchVisionaire(
    item: Game,
    fDir: String?,
    view: View,
    dialog: JoiDialog,
    cKeyCode: Int,
    xKeyCode: Int,
    yKeyCode: Int,
    zKeyCode: Int,
    btnOpacity: String,
    btnScale: String,
    adapter: GameListAdapter
) {
    try {
        // This is true only when the folder already existed. If the archive cannot be read or
        // lacks config.ini, the exception reaches the outer catch, so the progress dialog stays
        // open and nothing launches.
        val hasCopyDir = await {
            val zipFile = ZipFile(item.file)
            val externalFilesDirPath = Environment.getExternalStorageDirectory()
            val fileCopyDir = externalFilesDirPath.absolutePath + "/visionaire"
            val copyDir = File(fileCopyDir)
            if (copyDir.exists()) {
                zipFile.extractFile("config.ini", copyDir.absolutePath)
            }
            copyDir.exists()
        }
        // The notice is a dialog, so it is built back on the main thread.
        if (!hasCopyDir) {
            val alertDialog = JoiDialog(view.context)
            alertDialog.icon = R.mipmap.joi_shy
            alertDialog.message = view.context.resources.getString(R.string.no_config_ini)
            alertDialog.positiveBtnText = view.context.resources.getString(R.string.ok)
            alertDialog.positiveBtn.setOnClickListener { alertDialog.dismiss() }
            alertDialog.show()
        }

        // The progress dialog is dismissed and the launch goes ahead even when the config notice
        // was shown.
        dialog.dismiss()
        try {
            val i = Intent("me.brararix.joiplayer.visionaire.MainActivity")
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra("gameFolder", fDir)
            i.putExtra("rgaPath", item.file)
            i.putExtra("cKeyCode", cKeyCode)
            i.putExtra("xKeyCode", xKeyCode)
            i.putExtra("yKeyCode", yKeyCode)
            i.putExtra("zKeyCode", zKeyCode)
            i.putExtra("btnOpacity", btnOpacity)
            i.putExtra("btnScale", btnScale)
            view.context.startActivity(i)
        } catch (se: Exception) {
            adapter.showMissingPlugin(view.context, "visionaire")
            LogUtils.log("Launcher : " + Log.getStackTraceString(se), true)
        }
    } catch (e: Exception) {
        LogUtils.log("Launcher : " + Log.getStackTraceString(e), true)
    }
}
