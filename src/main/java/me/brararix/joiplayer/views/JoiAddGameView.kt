/*
 * Shows a dialog that collects a game title, an optional icon image and a game folder, then
 * registers the result as a new Game. The two picker buttons save the chosen paths into the
 * dialog's fields, and the add button reads those fields later. The add button checks the title,
 * then the folder, then the detected type, and stops with an error dialog at the first failure. On
 * success it stores the game in Paper's "gMap" under a stripped-down title, appends it to the
 * caller's list, replaces the RecyclerView adapter and closes.
 */
package me.brararix.joiplayer.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.R
import me.brararix.joiplayer.adapters.GameListAdapter
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.utilities.FileUtils

/**
 * gList and rview belong to the caller: a successful add appends to gList and replaces rview's
 * adapter directly.
 */
class JoiAddGameView(context: Context, val gList: MutableList<Game>, val rview: RecyclerView) :
    Dialog(context, R.style.JoiDialog) {

    val ctx = context
    /**
     * The path fields stay null until a picker sets them, and they keep the last pick if a picker
     * is opened again and cancelled.
     */
    var gameTitle: String? = null
    var gameIconPath: String? = null
    var gamePath: String? = null
    var gameType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_joiaddgameview)
        setCancelable(false)

        val joiAddGameViewLay = findViewById<RelativeLayout>(R.id.joiAddGameViewLay)
        val joiAddGameViewTitleEdit = findViewById<AppCompatEditText>(R.id.joiAddGameViewTitleEdit)

        val joiAddGameViewIconPathButton =
            findViewById<AppCompatButton>(R.id.joiAddGameViewIconPathButton)
        val joiAddGameViewIconPathText = findViewById<TextView>(R.id.joiAddGameViewIconPathText)

        val joiAddGameViewGamePathButton =
            findViewById<AppCompatButton>(R.id.joiAddGameViewGamePathButton)
        val joiAddGameViewGamePathText = findViewById<TextView>(R.id.joiAddGameViewGamePathText)

        val joiAddGameViewAddGameButton =
            findViewById<AppCompatButton>(R.id.joiAddGameViewAddGameButton)

        // This call leaves the dialog cancelable, so the earlier false setting does not last past
        // onCreate.
        setCancelable(true)

        // Directories pass the filter so the user can browse into them; extensions are compared
        // case-sensitively, so "ICON.PNG" is not listed.
        joiAddGameViewIconPathButton.setOnClickListener { view ->
            // Set file filter
            val fileFilter = { file: File ->
                file.isDirectory || file.extension == "png"
                        || (file.extension == "jpg" || file.extension == "jpeg" || file.extension == "webp")
            }

            MaterialDialog(view.context).title(
                R.string.chose_file
            ).negativeButton(
                R.string.cancel
            ) {
                it.cancel()
            }.positiveButton(
                R.string.choose
            ).fileChooser(
                initialDirectory = Environment.getExternalStorageDirectory(),
                filter = fileFilter
            ) { _, file ->
                if (file.isFile) {
                    // Only a regular file is accepted, so an earlier icon choice survives a
                    // non-file result.
                    gameIconPath = file.path
                    joiAddGameViewIconPathText.text = file.name
                }
            }.show()
        }

        joiAddGameViewGamePathButton.setOnClickListener { v ->
            MaterialDialog(v.context).title(
                R.string.chose_file
            ).negativeButton(
                R.string.cancel
            ) {
                it.cancel()
            }.positiveButton(
                R.string.choose
            ).folderChooser(
                Environment.getExternalStorageDirectory()
            ) { _, file ->
                gamePath = file.path
                // The label shows only the last path segment, while gamePath keeps the full path
                // for type detection.
                joiAddGameViewGamePathText.text = file.name
            }.show()
        }

        // The checks run in order and each returns early, so only the first problem is reported
        // and the dialog stays open for correction.
        joiAddGameViewAddGameButton.setOnClickListener {

            // Fetch new game's title
            gameTitle = joiAddGameViewTitleEdit.text.toString()

            // Check if title is not null or empty
            if (gameTitle.isNullOrBlank()) {
                MaterialDialog(ctx)
                    .title(R.string.error)
                    .message(R.string.joiaddgameview_gamename_null)
                    .positiveButton(R.string.ok) { m -> m.dismiss() }
                    .show()
                Log.d("JoiPlayer", "Title is null.")
                return@setOnClickListener
            }

            // Check if game folder is not null or empty
            if (gamePath.isNullOrBlank()) {
                MaterialDialog(ctx)
                    .title(R.string.error)
                    .message(R.string.joiaddgameview_gamepath_null)
                    .positiveButton(R.string.ok) { m -> m.dismiss() }
                    .show()
                Log.d("JoiPlayer", "Game folder is null.")
                return@setOnClickListener
            }

            // Check the game type
            gameType = FileUtils.findGameType(gamePath!!)

            // If game type is not supported, break here
            if (gameType!!.isBlank()) {
                MaterialDialog(ctx)
                    .title(R.string.error)
                    .message(R.string.joiaddgameview_gametype_not_supported)
                    .positiveButton(R.string.ok) { m -> m.dismiss() }
                    .show()
                Log.d("JoiPlayer", "Unsupported game type.")
                return@setOnClickListener
            }

            // Checking if the new game's icon is null or empty
            if (gameIconPath.isNullOrBlank()) {
                // A missing icon is stored as an empty string rather than null.
                gameIconPath = ""
            }

            // Creating a new game with all the requested data.
            val newGame = Game(
                gameTitle,
                gamePath,
                gameIconPath,
                "",
                gameType
            )

            // Create a regex rule to clear the game's title
            val regexRule = Regex("[^A-Za-z0-9]")

            // Processing the new game's title according to the rule above
            val processedTitle = regexRule.replace(newGame.title!!, "")

            // Get the paper game map
            val gmap: MutableMap<String, Game> = Paper.book().read("gMap")

            // Add the new game to the map
            gmap[processedTitle] = newGame

            // Save the paper mutable map
            Paper.book().write("gMap", gmap)

            // Add the new game to the game list
            gList.add(newGame)

            // Reset the list with the new game included
            rview.adapter =
                GameListAdapter(gList)

            // The dialog is dismissed only on this success path.
            this.dismiss()
        }
    }
}
