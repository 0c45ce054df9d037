/*
 * On click, shows a dark input prompt and saves the entered text as the settings fragment's master
 * pass when its button is pressed.
 */
package me.brararix.joiplayer.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.View

import me.brararix.joiplayer.R
import me.brararix.joiplayer.views.JoiInputView

internal class SettingsFragmentPassClickListener(private val fragment: SettingsFragment): View.OnClickListener {
    override fun onClick(clickedView: View?) {
        val view = JoiInputView(this.fragment.activity!!)
        val background = ColorDrawable(Color.DKGRAY)

        view.background = background

        view.message = fragment.getString(R.string.pass_enter)
        // Masks the typed characters as a password.
        view.editType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        view.btnText = fragment.getString(R.string.enter)

        view.btnOnClick = View.OnClickListener {
            // The text is read when the button is pressed, not when the prompt opens.
            fragment.masterPass = view.joiEdit.text.toString()
            view.dismiss()
        }

        view.show()
    }
}
