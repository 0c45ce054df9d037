/*
 * Closes the given JoiDialog whenever the view it is attached to is clicked.
 */
package me.brararix.joiplayer.adapters

import android.view.View
import me.brararix.joiplayer.views.JoiDialog

class DialogDismissListener(private val dialog: JoiDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
