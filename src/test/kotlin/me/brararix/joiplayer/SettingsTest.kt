/*
 * Drives the Settings tab of MainActivity under Robolectric and checks what reaches the Paper
 * book. Each test starts from Host.freshState with a user name stored, starts the activity and
 * opens the third tab, so the settings views exist before any find call. Widget changes reach
 * storage only through save(), and assertions read the stored "settings" map back afterwards. The
 * first test follows the saved values further, into the extras of the intent that a game launch
 * starts.
 */
package me.brararix.joiplayer

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.R as MaterialR
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.activities.MainActivity
import me.brararix.joiplayer.activities.NWJSActivity
import me.brararix.joiplayer.host.Host
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.views.JoiInputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * openSettings sets this anew before every test, and find looks views up in it.
     */
    private lateinit var activity: MainActivity

    @Before
    fun openSettings() {
        Host.freshState("Ann")
        activity = Host.start().get()
        // Index 2 is the third tab of the bottom bar. The views found below exist only once this
        // tab is shown.
        Host.clickTab(activity, 2)
    }

    /**
     * Reads the whole stored map again on each call, so a check made after save() sees what that
     * save wrote.
     */
    private fun settings() = Paper.book().read<Map<String, Any>>("settings")
    private fun <T : View> find(id: Int) = activity.findViewById<T>(id)
    /**
     * A click alone is not enough. Host.settle lets queued work finish, so the book and the
     * snackbar are checked only after it.
     */
    private fun save() {
        find<View>(R.id.saveBtn).performClick()
        Host.settle()
    }

    @Test
    fun firstOpenWritesDefaultsSectionsFoldAndSaveWritesWhatALaunchThenUses() {
        val defaults = settings()
        // Passing the key as the message names the failing flag. These defaults are written when
        // the tab first opens, before any save.
        listOf("usesystemwebview", "uselocalsaves", "webgl").forEach { assertEquals(it, true, defaults[it]) }
        // filterKeys keeps only the six button keys, so the default mapping must match exactly,
        // with no extra key and no missing key.
        assertEquals(mapOf("xKeyCode" to 66, "yKeyCode" to 53, "zKeyCode" to 54, "aKeyCode" to 111, "bKeyCode" to 30, "cKeyCode" to 31),
                defaults.filterKeys { it.endsWith("KeyCode") })
        assertEquals(Environment.getExternalStorageDirectory().absolutePath, defaults["rgadir"])

        // Sections start folded. Each tap on the title flips the visibility and swaps the arrow
        // drawable, which createdFromResId identifies.
        val section = find<View>(R.id.appSetsLay)
        assertEquals(View.GONE, section.visibility)
        find<View>(R.id.appSetsTitle).performClick()
        assertEquals(View.VISIBLE, section.visibility)
        assertEquals(R.drawable.arrow_up, shadowOf(find<ImageButton>(R.id.appSetsBtn).drawable).createdFromResId)
        find<View>(R.id.appSetsTitle).performClick()
        assertEquals(View.GONE, section.visibility)
        assertEquals(R.drawable.arrow_down, shadowOf(find<ImageButton>(R.id.appSetsBtn).drawable).createdFromResId)

        // Choices are made by label through indexOf, so the test does not depend on the order of
        // the spinner items.
        val x = find<MaterialSpinner>(R.id.xKeyCodeSpinner)
        x.selectedIndex = x.getItems<String>().indexOf("SPACE")
        val scale = find<MaterialSpinner>(R.id.btnScaleSpinner)
        scale.selectedIndex = scale.getItems<String>().indexOf("1.3")
        find<Switch>(R.id.webglSwitch).isChecked = false
        find<Switch>(R.id.searchOnStartSwitch).isChecked = true
        save()
        // The label SPACE is stored as the number 62, while btnScale keeps its label as a string.
        assertEquals(62, settings()["xKeyCode"])
        assertEquals("1.3", settings()["btnScale"])
        assertEquals(false, settings()["webgl"])
        // searchonstart is kept as its own key outside the settings map. It is present only while
        // the switch is on, and saving with the switch off deletes it.
        assertTrue(Paper.book().contains("searchonstart"))
        assertEquals("Settings saved.", find<TextView>(MaterialR.id.snackbar_text).text)

        find<Switch>(R.id.searchOnStartSwitch).isChecked = false
        save()
        assertFalse(Paper.book().contains("searchonstart"))

        // Leaving for tab 0 and coming back rebuilds the settings views. These checks therefore
        // show that the views load their values from storage.
        Host.clickTab(activity, 0)
        Host.clickTab(activity, 2)
        assertEquals("SPACE", find<MaterialSpinner>(R.id.xKeyCodeSpinner).text.toString())
        assertEquals("1.3", find<MaterialSpinner>(R.id.btnScaleSpinner).text.toString())
        assertFalse(find<Switch>(R.id.webglSwitch).isChecked)

        // A launch needs a game whose folder exists, so one is made under the app's external files
        // dir and written straight into gMap.
        val gameDir = File(activity.getExternalFilesDir(null), "MVGame").apply { mkdirs() }
        Paper.book().write("gMap", mutableMapOf("MVGame" to Game("MV Game", gameDir.absolutePath, "", "1.0", "rpgmmv")))
        Host.clickTab(activity, 0)
        // This call drains the started activities, so single() below sees only the launch caused
        // by the click.
        Host.startedActivities()
        activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.gameList).getChildAt(0).performClick()
        // The launch intent carries the saved key code and button scale, which shows that a save
        // changes how a game is started.
        val launch = Host.startedActivities().single()
        assertEquals(NWJSActivity::class.java.name, launch.component!!.className)
        assertEquals(62, launch.getIntExtra("xKeyCode", 0))
        assertEquals("1.3", launch.getStringExtra("btnScale"))
    }

    @Test
    fun gameFolderChooserSetsTheFolderThatSaveStores() {
        // The folder must exist on the storage root for the chooser to list it. Host.choose then
        // picks it by name in the latest dialog.
        File(Environment.getExternalStorageDirectory(), "Games").mkdirs()
        find<View>(R.id.gameDirBtn).performClick()
        Host.choose(ShadowDialog.getLatestDialog() as MaterialDialog, "Games")
        val chosen = File(Environment.getExternalStorageDirectory(), "Games").absolutePath
        assertEquals(chosen, find<TextView>(R.id.gameDirText).text)
        save()
        // The chooser only updates the label. The path reaches rgadir in storage only after save.
        assertEquals(chosen, settings()["rgadir"])
    }

    @Test
    fun passwordIsStoredOnlyWhenNotBlank() {
        find<View>(R.id.passButton).performClick()
        val input = ShadowDialog.getLatestDialog() as JoiInputView
        // The input must be a masked password field.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, input.joiEdit.inputType)
        input.joiEdit.setText("secret")
        input.joiBtn.performClick()
        save()
        assertEquals("secret", Paper.book().read<String>("password"))

        find<View>(R.id.passButton).performClick()
        (ShadowDialog.getLatestDialog() as JoiInputView).run { joiEdit.setText("  "); joiBtn.performClick() }
        save()
        assertEquals("secret", Paper.book().read<String>("password"))
    }

    @Test
    fun hideAppSwapsTheLauncherAliases() {
        val pm = activity.packageManager
        // Both are launcher components of the app. Hiding disables one and enables the other, so
        // the launcher entry is swapped rather than removed.
        val shown = ComponentName(activity.packageName, "me.brararix.joiplayer.MainActivity")
        val hidden = ComponentName(activity.packageName, "me.brararix.joiplayer.MainActivityHide")
        find<Switch>(R.id.hideSwitch).isChecked = true
        save()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(shown))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(hidden))
        // Turning the switch off and saving restores the first state, which shows the swap works
        // both ways.
        find<Switch>(R.id.hideSwitch).isChecked = false
        save()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(shown))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(hidden))
    }
}
