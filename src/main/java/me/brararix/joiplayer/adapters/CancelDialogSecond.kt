/*
 * Callback object that cancels the MaterialDialog passed to it when invoked.
 */
package me.brararix.joiplayer.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal object CancelDialogSecond : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.cancel()
    }
}
