/*
 * Shows a title-less dialog on a transparent background with an optional icon, message and up to
 * two buttons. Callers set the public fields and then show the dialog. onCreate runs on the first
 * show and reads those fields once. It loads the icon with Glide and adds a button to the row only
 * for each non-null label. Both Button objects exist from construction, so callers can attach
 * click listeners to positiveBtn and negativeBtn at any time.
 */
package me.brararix.joiplayer.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import java.io.File

import me.brararix.joiplayer.R

class JoiDialog(context: Context) : Dialog(context, R.style.JoiDialog) {

    /**
     * These are icon sources read in onCreate. When both are set, the resource id load is issued
     * second into the same view and replaces the file load.
     */
    var iconFile: File? = null
    var icon: Int? = null
    var message: String? = null
    var positiveBtnText: String? = null
    var negativeBtnText: String? = null

    private val backgroundDrawable = ColorDrawable(Color.TRANSPARENT)
    /**
     * These stay null until onCreate binds them from the layout.
     */
    var iconView: ImageView? = null
    var messageTextView: TextView? = null
    val positiveBtn = Button(context)
    val negativeBtn = Button(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_joidialog)

        val inputLay = findViewById<RelativeLayout>(R.id.dialogLay)
        val btnLay = findViewById<LinearLayout>(R.id.dialogBtnLay)
        iconView = findViewById<ImageView>(R.id.joiImageView)
        messageTextView = findViewById<TextView>(R.id.dialogText)


        inputLay.background = backgroundDrawable

        if (iconFile != null) {
            Glide.with(context).load(iconFile!!).placeholder(R.mipmap.ic_launcher_round).centerInside().into(iconView!!)
        }

        if (icon != null) {
            Glide.with(context).load(icon!!).placeholder(R.mipmap.ic_launcher_round).centerInside().into(iconView!!)
        }
        // Buttons are appended in this order, so a positive button sits before the negative one. A
        // null label leaves that button out of the row entirely.
        if (positiveBtnText != null) {
            positiveBtn.text = positiveBtnText
            positiveBtn.setTextColor(context.resources.getColor(R.color.colorText))
            positiveBtn.background = ColorDrawable(Color.TRANSPARENT)
            btnLay.addView(positiveBtn)
            positiveBtn.bringToFront()
            positiveBtn.invalidate()
        }

        if (negativeBtnText != null) {
            negativeBtn.text = negativeBtnText
            negativeBtn.background = ColorDrawable(Color.TRANSPARENT)
            negativeBtn.setTextColor(context.resources.getColor(R.color.colorText))
            btnLay.addView(negativeBtn)
            negativeBtn.bringToFront()
            negativeBtn.invalidate()
        }

        if (message != null) {
            messageTextView!!.text = message
        }
    }
}
