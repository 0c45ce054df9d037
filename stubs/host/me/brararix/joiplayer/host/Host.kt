// Plays the Android host's part under Robolectric for the start command and the tests: starts the
// app through its launcher alias, answers the storage request as a user who grants it, lets the
// main looper and the background work run, and reads back what the window shows.
package me.brararix.joiplayer.host

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import io.paperdb.Paper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import me.brararix.joiplayer.R
import me.brararix.joiplayer.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

object Host {

    /**
     * Paper keeps its books in static state, which outlives Robolectric's per-test application:
     * each test starts from an empty book, or from a later run's (help seen, name given) with a user.
     */
    fun freshState(user: String? = null) {
        Paper.book().destroy()
        if (user != null) {
            Paper.book().write("notfirst", true)
            Paper.book().write("user", user)
        }
    }

    /** The launcher intent, resolved through the manifest's activity-alias to its activity. */
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        val target = info.targetActivity ?: info.name
        return intent.setClassName(app.packageName, target)
    }

    /** Starts the main window as the launcher does and grants the storage request it makes. */
    fun start(intent: Intent = launcherIntent(), grant: Boolean = true): ActivityController<MainActivity> {
        // A shown window gets the input focus on a device; Robolectric leaves that to the host.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true)
        settle()
        if (grant) grantStorage(controller.get())
        return controller
    }

    fun grantStorage(activity: MainActivity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        settle()
    }

    /** Runs the main looper until it and the background work have been quiet for a while. */
    fun settle(maxMillis: Long = 10_000) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMillis
        var quiet = 0
        while (quiet < 8 && System.currentTimeMillis() < end) {
            if (looper.isIdle) quiet++ else quiet = 0
            looper.idle()
            Thread.sleep(25)
        }
    }

    fun clickTab(activity: MainActivity, index: Int) {
        (activity.findViewById<ViewGroup>(R.id.bottomBar)).getChildAt(index).performClick()
        settle()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotBlank()) listOf(view.text.toString()) else listOf()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * Taps the entry named name in a material-dialogs file or folder chooser (opening it), then
     * its positive button.
     */
    fun choose(dialog: MaterialDialog, vararg names: String) {
        for (name in names) entries(dialog).single { texts(it).contains(name) }.performClick()
        settle()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        settle()
    }

    /** The entries a chooser lists, once it has read its folder. */
    fun entries(dialog: MaterialDialog): List<View> {
        settle()
        val list = views(dialog.window!!.decorView).filterIsInstance<RecyclerView>().single()
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()

    /** The activities the app has started since the last call, as the system received them. */
    fun startedActivities(): List<Intent> =
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The message a material-dialogs dialog shows. */
    fun message(dialog: MaterialDialog): String =
            dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

    /** Writes a zip archive (a game's .rga) holding the given entries. */
    fun archive(file: File, entries: Map<String, ByteArray>): File {
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (path, bytes) -> zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry() }
        }
        return file
    }

    /** A plain description of the window: title, tabs, the visible fragment's texts and cards, any dialog. */
    fun describe(activity: MainActivity): String {
        val out = StringBuilder()
        out.append("Toolbar: ").append(activity.findViewById<Toolbar>(R.id.toolbar).title).append('\n')
        out.append("Tabs: ").append(texts(activity.findViewById(R.id.bottomBar)).joinToString(" | ")).append('\n')
        val content = activity.findViewById<ViewGroup>(R.id.fragmentLyt)
        val lists = mutableListOf<RecyclerView>()
        fun collect(v: View) {
            if (v is RecyclerView) lists.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(content)
        lists.forEach { list ->
            out.append("List (${list.adapter?.itemCount ?: 0} items):\n")
            (0 until list.childCount).forEach { out.append("  [card] ").append(texts(list.getChildAt(it)).joinToString(" / ")).append('\n') }
        }
        val other = texts(content)
        if (other.isNotEmpty()) out.append("Screen text: ").append(other.joinToString(" | ")).append('\n')
        latestDialog()?.let { out.append("Dialog: ").append(texts(it.window!!.decorView).joinToString(" | ")).append('\n') }
        return out.toString()
    }

    val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
