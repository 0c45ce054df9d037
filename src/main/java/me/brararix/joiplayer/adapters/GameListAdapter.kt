/*
 * Shows a mutable list of Game entries as RecyclerView cards, each with a title and an icon, and
 * attaches click and long-click listeners to every card. For each row, onBindViewHolder strips the
 * title down to a cleaned name and makes sure a folder with that name exists under the app's
 * external files directory. It then picks the run folder: the game's own path when that path is a
 * directory, otherwise that data folder. removeItem deletes from the same list in place.
 * showMissingPlugin builds the notice that launchers display when a plugin activity cannot be
 * started.
 */
package me.brararix.joiplayer.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import java.io.IOException
import me.brararix.joiplayer.R
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.views.JoiDialog

class GameListAdapter(private val gList: MutableList<Game>) : RecyclerView.Adapter<GameListAdapter.GLViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GLViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.layout_card, parent, false)
        return GLViewHolder(v)
    }

    // number of games in the list
    override fun getItemCount(): Int = gList.size

    override fun onBindViewHolder(holder: GLViewHolder, position: Int) {
        val item: Game = gList[position]
        var fDir = item.file
        holder.bindItems(item, position)

        // Keeps only ASCII letters and digits, so "Super Game: Part 2!" becomes "SuperGamePart2".
        // Titles that differ only in punctuation map to the same folder. The title must not be
        // null, or the !! throws.
        val cleanName = item.title!!.replace("[^A-Za-z0-9]".toRegex(), "")
        // getExternalFilesDir(null) returns null when shared storage is unavailable, and the !!
        // then throws during binding.
        val dataDir = "${holder.itemView.context.getExternalFilesDir(null)!!.absolutePath}/$cleanName"
        // This runs on every bind. mkdirs also creates missing parents, and an existing folder is
        // left untouched.
        try {
            if (!File(dataDir).exists()) {
                File(dataDir).mkdirs()
            }
        } catch (e: IOException) {
            LogUtils.log("Launcher : " + Log.getStackTraceString(e), true)
        }

        // packed games run from the app's data folder
        if (!File(item.file).isDirectory) {
            fDir = dataDir
        }

        // fDir and dataDir are fixed at bind time, so the click launches with the paths worked out
        // for this row.
        holder.itemView.setOnClickListener(LaunchClickListener(this, item, cleanName, fDir, dataDir, holder))

        // The position is captured at bind time. removeItem calls notifyDataSetChanged, which
        // rebinds every row, so the captured positions are refreshed after a removal.
        holder.itemView.setOnLongClickListener(GameItemLongClickListener(this, holder, item, cleanName, position))
    }

    /**
     * Holds one inflated layout_card row. bindItems fills its title text and icon image.
     */
    class GLViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindItems(item: Game, position: Int) {
            val titleTextView = itemView.findViewById<TextView>(R.id.titleView)
            val icon = itemView.findViewById<ImageView>(R.id.iconView)
            titleTextView.text = item.title

            // Uses the same cleaning as onBindViewHolder, so icon paths point into the folder
            // created there.
            val cleanName = item.title!!.replace("[^A-Za-z0-9]".toRegex(), "")
            // icon lookup: as given, relative to the game, in the app's data folder, else the default icon.png
            val optionalFile: File = if (item.icon.isNullOrBlank()) {
                File(itemView.context.getExternalFilesDir(null)!!.absolutePath + File.separator + cleanName + File.separator + "icon.png")
            } else {
                if (File(item.icon ?: "").exists()) {
                    File(item.icon ?: "")
                } else {
                    // With icon "img/icon.png" and file "/sdcard/Game", this checks
                    // "/sdcard/Game/img/icon.png".
                    if (File((item.file ?: "") + File.separator + (item.icon ?: "")).exists()) {
                        File((item.file ?: "") + File.separator + (item.icon ?: ""))
                    } else {
                        if (File(itemView.context.getExternalFilesDir(null)!!.absolutePath + File.separator + cleanName + File.separator + (item.icon ?: "")).exists()) {
                            File(itemView.context.getExternalFilesDir(null)!!.absolutePath + File.separator + cleanName + File.separator + (item.icon ?: ""))
                        } else {
                            File(itemView.context.getExternalFilesDir(null)!!.absolutePath + File.separator + cleanName + File.separator + "icon.png")
                        }
                    }
                }
            }
            // Exceptions from the Glide call are logged, not rethrown, so a failed icon load does
            // not stop the row from binding.
            try {
                Glide.with(itemView.context)
                    .load(optionalFile)
                    .placeholder(R.mipmap.ic_launcher_round)
                    .centerInside()
                    .into(icon)
            } catch (e: Exception) {
                LogUtils.log("Launcher : " + Log.getStackTraceString(e), true)
            }
        }
    }

    /**
     * The position must lie in 0 until the list size, or removeAt throws. The whole view is then
     * refreshed, not just the removed row.
     */
    fun removeItem(position: Int) {
        gList.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Known plugin keys are turned into display names for the plugin_needed text, and the three
     * RPG Maker keys share one name. Any other key, such as "visionaire" from launchVisionaire, is
     * shown as given. The positive button is wired to the download link listener, and the negative
     * button dismisses the dialog.
     */
    fun showMissingPlugin(context: Context, plugin: String) {
        val alertDialog = JoiDialog(context)
        alertDialog.icon = R.mipmap.joi_default
        val pluginUrl = "http://downloads.example/plugins"
        when (plugin) {
            "as3" -> {
                alertDialog.message = context.getString(R.string.plugin_needed, "AS3 Plugin")
            }
            "crosswalk" -> {
                alertDialog.message = context.getString(R.string.plugin_needed, "Crosswalk Plugin")
            }
            "rpgmxp" -> {
                alertDialog.message = context.getString(R.string.plugin_needed, "RPG Maker Plugin")
            }
            "rpgmvx" -> {
                alertDialog.message = context.getString(R.string.plugin_needed, "RPG Maker Plugin")
            }
            "rpgmvxace" -> {
                alertDialog.message = context.getString(R.string.plugin_needed, "RPG Maker Plugin")
            }
            "renpylegacy" -> {
                alertDialog.message = context.getString(R.string.plugin_needed, "RenPy Legacy Plugin")
            }
            else -> {
                alertDialog.message = context.getString(R.string.plugin_needed, plugin)
            }
        }
        alertDialog.positiveBtn.setOnClickListener(MissingPluginLinkListener(pluginUrl, context))
        alertDialog.positiveBtnText = context.resources.getString(R.string.download)
        alertDialog.negativeBtn.setOnClickListener(DialogDismissListener(alertDialog))
        alertDialog.negativeBtnText = context.resources.getString(R.string.cancel)
        alertDialog.show()
    }
}
