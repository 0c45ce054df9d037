package me.brararix.joiplayer.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * The round image button that shows and hides the on-screen controls.
 */
class JoystickButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatImageButton(context, attrs)
