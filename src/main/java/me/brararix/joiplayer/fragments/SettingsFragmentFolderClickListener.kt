/*
 * Opens a folder-picking dialog when a settings view is clicked, stores the chosen folder on the
 * owning settings fragment, and shows its absolute path in the given text view. Any failure while
 * building or showing the dialog is logged instead of crashing.
 */
package me.brararix.joiplayer.fragments

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser

import java.io.File

import me.brararix.joiplayer.R
import me.brararix.joiplayer.utilities.LogUtils

internal class SettingsFragmentFolderClickListener(private val fragment: SettingsFragment, private val gameDirText: TextView): View.OnClickListener {
    override fun onClick(clickedView: View?) {
        try {
            // Throws if the fragment has no activity; the catch below logs that case too.
            val context: Context = this.fragment.activity!!

            val dialog = MaterialDialog(context)
                    .title(R.string.choose_folder)
                    .negativeButton(R.string.cancel) { dialog -> dialog.cancel() }
                    .positiveButton(R.string.choose)

            dialog.folderChooser { _: MaterialDialog, file: File ->
                this.fragment.initRGADir = file
                // Reads the path back from the fragment's field, so the text always matches what
                // the fragment holds.
                gameDirText.text = this.fragment.initRGADir.absolutePath
            }

            dialog.show()

        } catch (error: Exception) {
            LogUtils.log("Launcher : " + Log.getStackTraceString(error), true)
        }
    }
}
