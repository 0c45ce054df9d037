/*
 * Starts an ACTION_VIEW intent for the stored URL from the stored context when clicked; any
 * exception, such as no app being able to open it, is logged instead of thrown.
 */
package me.brararix.joiplayer.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import me.brararix.joiplayer.utilities.LogUtils

/**
 * Opens the link in a viewing app.
 */
class MissingPluginLinkListener(
    private val url: String,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.log("Launcher : ${Log.getStackTraceString(e)}",true)
        }
    }
}
