/*
 * Shared callback object that cancels whichever MaterialDialog it is handed.
 */
package me.brararix.joiplayer.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal object CancelDialogFirst : (MaterialDialog) -> Unit {
    override fun invoke(materialDialog: MaterialDialog) {
        materialDialog.cancel()
    }
}
