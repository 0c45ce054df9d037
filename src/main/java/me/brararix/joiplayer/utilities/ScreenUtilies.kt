/*
 * Screen helpers that compute grid column counts, convert between dp and px with the system
 * density, measure a WebView's scale against the display, scale view layouts recursively and play
 * button touch animations. Nothing is stored between calls, and the animations load through the
 * application context.
 */
package me.brararix.joiplayer.utilities

import android.content.Context
import android.content.res.Resources
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.WebView
import me.brararix.joiplayer.JoiPlayer
import me.brararix.joiplayer.R
import kotlin.math.roundToInt

object ScreenUtilies {
    /**
     * Rounds to the nearest count; a 411 dp wide screen with 120 dp columns gives 3.425 + 0.5 =
     * 3.925, which becomes 3.
     */
    fun calculateNoOfColumns(context: Context, columnWidthDp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        val noOfColumns = (screenWidthDp / columnWidthDp + 0.5) // +0.5 for correct rounding to int.
        return noOfColumns.toInt()
    }

    /**
     * Uses the system density, not a context's, and truncates; 99 px at density 2.0 gives 49.
     */
    fun pxToDp(px: Int): Int {
        return (px / Resources.getSystem().displayMetrics.density).toInt()
    }

    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * Display width as a percentage of the view's width; a 1080 px display and a 540 px wide
     * WebView give 200.
     */
    fun getScale(context: Context, webView: WebView): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = wm.defaultDisplay
        return ((display.width / (webView.right - webView.left).toDouble()) * 100).roundToInt()
    }

    /**
     * Multiplies the layout width and height of this view and every descendant, each once;
     * match_parent and wrap_content (negative) stay as they are.
     */
    fun resizeView(view: View, scale: Float) {
        // Assigning layoutParams back makes the view request a new layout.
        view.layoutParams = view.layoutParams.apply {
            if (width > 0) width = (width * scale).roundToInt()
            if (height > 0) height = (height * scale).roundToInt()
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val v = view.getChildAt(i)
                if ((v is ViewGroup) or (v is View))
                    ScreenUtilies.resizeView(v, scale)
            }
        }
    }

    /**
     * Plays the press-down animation while touched and the release animation otherwise.
     */
    fun animateBtnTouch(view: View, isTouched: Boolean) {
        view.startAnimation(
            if(isTouched)
                AnimationUtils.loadAnimation(JoiPlayer.applicationContext(), R.anim.button_touch_down)
            else AnimationUtils.loadAnimation(JoiPlayer.applicationContext(), R.anim.button_touch_up)
        )
    }

    /**
     * Plays a single combined touch animation.
     */
    fun animateBtnTouchOnce(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(JoiPlayer.applicationContext(), R.anim.button_touch))
    }

}
