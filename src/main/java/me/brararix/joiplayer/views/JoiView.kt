/*
 * Shows a non-cancelable dialog that steps through a fixed series of screens, each setting a
 * message, a background image and a button label. A counter captured by the button's click
 * listener records how many screens have been advanced. Clicks move the screen forward one at a
 * time until the last screen, whose button reads finish. The click after that writes true under
 * the key "notfirst" to the default Paper book in the background and closes the dialog.
 */
package me.brararix.joiplayer.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import co.metalab.asyncawait.async
import io.paperdb.Paper
import me.brararix.joiplayer.R
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

class JoiView(context : Context) : Dialog(context, R.style.JoiDialog){

    private lateinit var joiLay : RelativeLayout
    private lateinit var joiMessage : TextView
    private lateinit var joiBtn : Button

    override fun onCreate(savedInstanceState : Bundle?){
        super.onCreate(savedInstanceState)

        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_joiview)
        // With cancelling off, back presses and outside taps do nothing, so the only way to close
        // the dialog is the final click, which is also where the flag gets written.
        setCancelable(false)

        joiLay = findViewById(R.id.joiLay)
        joiMessage = findViewById(R.id.joiMessageView)
        joiBtn = findViewById(R.id.joiBtn)

        // The joi_00 screen is shown before any click, so index 0 in the listener means "joi_00 is
        // showing" and its branch moves on to joi_01.
        joiMessage.text = context.resources.getString(R.string.joi_00)
        joiLay.background = context.resources.getDrawable(R.mipmap.joi_00)
        joiBtn.text = context.resources.getString(R.string.next)
        // This local lives in the listener's closure, so each click sees the value left by the
        // previous one. For example, after three clicks it holds 3, the joi_03 screen is showing,
        // and the next click shows joi_04.
        var joyIndex = 0
        joiBtn.setOnClickListener {
            when(joyIndex){
                0 -> {
                    joiMessage.text = context.resources.getString(R.string.joi_01)
                    joiLay.background = context.resources.getDrawable(R.mipmap.joi_01)
                    joiBtn.text = context.resources.getString(R.string.next)
                    joyIndex++
                }
                1 -> {
                    joiMessage.text = context.resources.getString(R.string.joi_02)
                    joiLay.background = context.resources.getDrawable(R.mipmap.joi_02)
                    joiBtn.text = context.resources.getString(R.string.next)
                    joyIndex++
                }
                2 -> {
                    joiMessage.text = context.resources.getString(R.string.joi_03)
                    joiLay.background = context.resources.getDrawable(R.mipmap.joi_03)
                    joiBtn.text = context.resources.getString(R.string.next)
                    joyIndex++
                }
                3 -> {
                    joiMessage.text = context.resources.getString(R.string.joi_04)
                    joiLay.background = context.resources.getDrawable(R.mipmap.joi_04)
                    joiBtn.text = context.resources.getString(R.string.next)
                    joyIndex++
                }
                4 -> {
                    joiMessage.text = context.resources.getString(R.string.joi_05)
                    joiLay.background = context.resources.getDrawable(R.mipmap.joi_05)
                    joiBtn.text = context.resources.getString(R.string.next)
                    joyIndex++
                }
                5 -> {
                    joiMessage.text = context.resources.getString(R.string.joi_06)
                    joiLay.background = context.resources.getDrawable(R.mipmap.joi_06)
                    joiBtn.text = context.resources.getString(R.string.next)
                    joyIndex++
                }
                6 -> {
                    joiMessage.text = context.resources.getString(R.string.joi_07)
                    joiLay.background = context.resources.getDrawable(R.mipmap.joi_07)
                    joiBtn.text = context.resources.getString(R.string.next)
                    joyIndex++
                }
                // Index 7 shows the last screen and changes the label from next to finish; its
                // increment makes the next click take the closing branch.
                7 -> {
                    joiMessage.text = context.resources.getString(R.string.joi_last)
                    joiLay.background = context.resources.getDrawable(R.mipmap.joi_last)
                    joiBtn.text = context.resources.getString(R.string.finish)
                    joyIndex++
                }
                8 -> {
                    // The write runs asynchronously and dismiss does not wait for it. The index is
                    // not incremented here, so 8 is the highest value it reaches.
                    async {
                        Paper.book().write("notfirst", true)
                    }
                    dismiss()

                }
            }
        }


    }
}
