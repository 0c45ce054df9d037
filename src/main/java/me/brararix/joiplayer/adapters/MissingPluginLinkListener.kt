package me.brararix.joiplayer.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import kotlin.jvm.internal.Ref
import me.brararix.joiplayer.utilities.LogUtils

/**
 * Opens the link in a viewing app; element is read at click time, so later assignments to the
 * shared ref are used.
 */
class MissingPluginLinkListener(
    private val url: Ref.ObjectRef<Any?>,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.element as String))
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.log("Launcher : ${Log.getStackTraceString(e)}",true)
        }
    }
}
