/*
 * Handles a long press on a game row: an info dialog shows the game's title, version, type and
 * icon, and its positive button leads to a yes/no delete confirmation. Confirming runs an async
 * block on the adapter that shows a non-cancelable progress dialog, deletes the game's folder
 * named by id under the app's external files directory, removes id from the Paper map stored under
 * "gMap", and removes the row at the captured position from the adapter.
 */
package me.brararix.joiplayer.adapters

import android.os.Build
import android.util.Log
import android.view.View
import co.metalab.asyncawait.async
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.JoiPlayer
import me.brararix.joiplayer.R
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.utilities.FileUtils
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.views.JoiDialog

class GameItemLongClickListener(
    private val adapter: GameListAdapter,
    private val holder: GameListAdapter.GLViewHolder,
    private val item: Game,
    private val id: String,
    private val position: Int
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val infoDialog = JoiDialog(holder.itemView.context).apply {
            message = v.context.resources.getString(R.string.game_info, item.title, item.version, item.type)
            positiveBtnText = v.context.resources.getString(R.string.delete)
            // The icon is read from the game's folder, named by id, under external files; for id
            // "abc" and icon "icon.png" the path is <files dir>/abc/icon.png.
            iconFile = File("""${JoiPlayer.applicationContext().getExternalFilesDir(null)!!.absolutePath}${File.separator}$id${File.separator}${item.icon}""")
        }
        infoDialog.positiveBtn.setOnClickListener {
            infoDialog.dismiss()

            val progressDialog = JoiDialog(it.context).apply {
                setCancelable(false)
                message = it.context.getString(R.string.deleting_game)
                icon = R.mipmap.joi_shy
            }

            val deleteDialog = JoiDialog(holder.itemView.context).apply {
                message = it.context.getString(R.string.remove_game_message, id)
                positiveBtnText = it.context.resources.getString(R.string.yes)
                icon = R.mipmap.joi_shy
            }

            deleteDialog.positiveBtn.setOnClickListener {

                adapter.async {
                    try {
                        deleteDialog.dismiss()
                        progressDialog.show()

                        // Removes the game's data folder off the main thread
                        await {
                            FileUtils.deleteDir(File("""${it.context.getExternalFilesDir(null)!!.absolutePath}${File.separator}$id"""))
                        }
                        val f = File(item.file)
                        if (f.exists()) {
                            // The game file itself is deleted only when it exists and the API
                            // level is above Android 9 (P); otherwise it stays on disk.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                f.delete()
                            }
                        }
                        val map = Paper.book().read<MutableMap<String,Any>>("gMap")
                        map.remove(id)
                        Paper.book().write<MutableMap<String,Any>>("gMap",map)
                        adapter.removeItem(position)
                        LogUtils.log("Launcher : ${item.title} is removed from launcher.",false)
                        progressDialog.dismiss()
                    } catch (e: Exception) {
                        // The progress dialog is not cancelable, so it must be closed here or it
                        // would stay on screen after a failure.
                        progressDialog.dismiss()
                        LogUtils.log("Launcher : ${Log.getStackTraceString(e)}",true)
                    }
                }
            }

            deleteDialog.negativeBtnText = it.context.resources.getString(R.string.no)
            deleteDialog.negativeBtn.setOnClickListener { deleteDialog.dismiss() }

            deleteDialog.show()
        }
        infoDialog.show()
        // Returning true consumes the long press, so no normal click is also dispatched.
        return true
    }
}
