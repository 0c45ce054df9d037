/*
 * Builds the launcher screen: it reads saved settings from the Paper store to pick the start
 * folder and whether the add-folder button shows, then loads the game list in the background and
 * binds it to a grid. The `games` list, `gListView` and `initRGADir` are shared with LauncherUtils
 * and JoiAddGameView, so games added or found by a scan go into the list the adapter shows.
 * `initRGADir` is only set in the settings block, so every later use depends on that block having
 * run.
 */
package me.brararix.joiplayer.fragments

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import co.metalab.asyncawait.async

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser

import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.paperdb.Paper

import java.io.File

import net.lingala.zip4j.core.ZipFile

import me.brararix.joiplayer.R
import me.brararix.joiplayer.activities.MainActivity
import me.brararix.joiplayer.adapters.GameListAdapter
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.utilities.LauncherUtils
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.utilities.ScreenUtilies
import me.brararix.joiplayer.views.GridListManager
import me.brararix.joiplayer.views.JoiAddGameView

class LauncherFragment : Fragment() {

    private lateinit var gListView : RecyclerView
    private lateinit var games: MutableList<Game>

    /**
     * Start folder for the file chooser and the start-up search; being lateinit, reading it before
     * it is assigned throws.
     */
    private lateinit var initRGADir: File

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_launcher_fragment, container, false)
        gListView = view.findViewById(R.id.gameList)
        val addBtn: FloatingActionButton = view.findViewById(R.id.addBtn)
        val addFolderBtn: FloatingActionButton = view.findViewById(R.id.addFolderBtn)

        // Starts empty so the button handlers have a list before the background load replaces it;
        // the handlers read the property, so they see the replacement.
        games = mutableListOf()

        try {
            async {
                if (Paper.book().contains("settings")) {
                    val settings: Map<String, Any> = Paper.book().read("settings")
                    if (settings.containsKey("rgadir")) {
                        // Saved settings give the start folder; without one, the external
                        // storage root is used.
                        initRGADir = File(settings["rgadir"] as String)
                    } else initRGADir = Environment.getExternalStorageDirectory().absoluteFile
                    // Without this key, the button keeps the visibility set in the layout.
                    if (settings.containsKey("experimental")) {
                        if ((settings["experimental"] as Boolean)) {
                            LogUtils.log("Experimental features are enabled.", false)
                            addFolderBtn.visibility = View.VISIBLE
                        } else addFolderBtn.visibility = View.GONE
                    }
                }else {
                    initRGADir = Environment.getExternalStorageDirectory().absoluteFile
                    addFolderBtn.visibility = View.GONE // Disable experimental features by default
                }
            }
        }catch (e: Exception) {
            // Errors here are only logged with their stack trace, and the view is still built.
            LogUtils.log("Launcher : ${Log.getStackTraceString(e)}", true)
        }


        async {
            // Replaces the empty list with the stored games, loaded inside await.
            games = await { LauncherUtils.getGameList() }

            gListView.adapter = GameListAdapter(games)
            gListView.setLayoutManager(GridListManager(activity!!, ScreenUtilies.dpToPx(100)).apply {
                orientation = RecyclerView.VERTICAL
            })

            // Runs when a "searchonstart" entry exists, whatever its value; the activity's flag
            // stops a repeat scan when this view is rebuilt.
            if (Paper.book().contains("searchonstart") and !(activity as MainActivity).isGamesScanned) {
                LauncherUtils.searchGames(activity!!, gListView, initRGADir, games)
                (activity as MainActivity).isGamesScanned = true
            }

        }

        addFolderBtn.setOnClickListener {
            JoiAddGameView(activity!!, games, gListView).show()
        }


        addBtn.setOnClickListener { view ->
            try {
                // Directories pass so the user can browse into them, and files pass only with the
                // rga extension, e.g. "game.rga" but not "game.zip".
                val filter: (File) -> Boolean = { file ->
                    (file.isDirectory) || (file.extension == "rga")
                }
                val dialog = MaterialDialog(view.context)
                        .title(R.string.chose_file)
                        .negativeButton(R.string.cancel) {
                            it.cancel()
                        }.positiveButton(R.string.choose)

                // The chosen file is opened as a zip archive and added to the shared list and
                // view.
                dialog.fileChooser(initRGADir, filter = filter) { _, file ->
                    LauncherUtils.addGame(activity!!, gListView, games, ZipFile(file))
                }

                dialog.show()
            }catch (e: Exception) {
                LogUtils.log("Launcher : ${Log.getStackTraceString(e)}", true)
            }


        }

        return view
    }

}
