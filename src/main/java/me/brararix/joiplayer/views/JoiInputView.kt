/*
 * Shows a dialog that cannot be cancelled, with a message, one text field and one button, by
 * default asking for a user name and saving it. The init block fills the fields from resources.
 * Callers may replace them, or btnOnClick, before the first show, when onCreate copies them onto
 * the views.
 */
package me.brararix.joiplayer.views

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import io.paperdb.Paper

import me.brararix.joiplayer.R

class JoiInputView(context: Context) : Dialog(context, R.style.JoiDialog) {

    var message: String
    var background: Drawable?
    var editType: Int
    var btnText: String

    /**
     * These are bound in onCreate, so reading them earlier throws.
     */
    lateinit var joiLay: RelativeLayout
    lateinit var joiMessage: TextView
    lateinit var joiBtn: Button
    lateinit var joiEdit: EditText

    // By default the entered text is stored as the user name
    var btnOnClick: View.OnClickListener = View.OnClickListener {
        // The text is written under the key user in Paper's default book, even when it is empty.
        Paper.book().write("user", joiEdit.text.toString())
        dismiss()
    }

    init {
        message = context.resources.getString(R.string.need_username)
        background = context.resources.getDrawable(R.mipmap.joi_00)
        editType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        btnText = context.resources.getString(R.string.save)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_joiinputview)
        // Back press and outside touches cannot close it, so a replacement btnOnClick must call
        // dismiss itself.
        setCancelable(false)

        joiLay = findViewById(R.id.joiInputLay)
        joiMessage = findViewById(R.id.joiInpMessageView)
        joiBtn = findViewById(R.id.joiInpBtn)
        joiEdit = findViewById(R.id.joiInpEdit)

        joiMessage.text = message
        joiLay.background = background
        joiBtn.text = btnText
        joiEdit.inputType = editType

        joiBtn.setOnClickListener(btnOnClick)
    }
}
