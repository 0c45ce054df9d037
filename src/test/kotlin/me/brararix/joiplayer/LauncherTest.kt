package me.brararix.joiplayer

import android.os.Environment
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.activities.MainActivity
import me.brararix.joiplayer.host.Host
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.utilities.FileUtils
import me.brararix.joiplayer.utilities.RGA
import me.brararix.joiplayer.views.JoiAddGameView
import me.brararix.joiplayer.views.JoiDialog
import net.lingala.zip4j.core.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    private val games = File(Environment.getExternalStorageDirectory(), "Games")

    @Before
    fun state() {
        Host.freshState("Ann")
        games.mkdirs()
    }

    private fun rga(name: String, title: String, extra: Map<String, String> = mapOf("www/index.html" to "<html></html>")): File {
        val entries = mapOf("game.cfg" to "title=$title\nicon=icon.png\nversion=1.2\ntype=rpgmmv\n", "icon.png" to "png") + extra
        return Host.archive(File(games, name), entries.mapValues { it.value.toByteArray() })
    }

    private fun settings(vararg pairs: Pair<String, Any>) =
            Paper.book().write("settings", mutableMapOf<String, Any>("rgadir" to games.absolutePath, *pairs))

    private fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.gameList)
    private fun titles(activity: MainActivity) = list(activity).let { l -> (0 until l.childCount).flatMap { Host.texts(l.getChildAt(it)) } }
    private fun dataDir(title: String) = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), title)
    private fun gMap() = Paper.book().read<Map<String, Game>>("gMap")

    @Test
    fun addButtonExtractsAChosenArchiveSavesAndListsIt() {
        settings()
        rga("space.rga", "Space Quest: 2!")
        File(games, "notes.txt").writeText("not a game")
        val activity = Host.start().get()
        activity.findViewById<View>(R.id.addBtn).performClick()
        val chooser = ShadowDialog.getLatestDialog() as MaterialDialog
        val listed = Host.entries(chooser).flatMap { Host.texts(it) }
        assertTrue(listed.toString(), listed.contains("space.rga") && !listed.contains("notes.txt"))

        Host.choose(chooser, "space.rga")
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<JoiDialog>().single()
        assertTrue(progress.message!!.startsWith("Extracting"))
        assertFalse(progress.isShowing)
        assertEquals("<html></html>", File(dataDir("SpaceQuest2"), "www/index.html").readText())
        assertEquals("Space Quest: 2!", gMap()["SpaceQuest2"]!!.title)
        assertEquals(listOf("Space Quest: 2!"), titles(activity))
    }

    @Test
    fun aFileThatIsNoArchiveAddsNothingAndSaysSo() {
        // Settings without a game folder: the chooser opens at the storage root.
        Paper.book().write("settings", mutableMapOf<String, Any>("experimental" to false))
        File(games, "broken.rga").writeText("not a zip")
        val activity = Host.start().get()
        activity.findViewById<View>(R.id.addBtn).performClick()
        Host.choose(ShadowDialog.getLatestDialog() as MaterialDialog, "Games", "broken.rga")
        assertEquals(activity.getString(R.string.error_type), (Host.shownDialogs().single() as JoiDialog).message)
        assertTrue(gMap().isEmpty())
        assertEquals(0, list(activity).adapter!!.itemCount)
    }

    @Test
    fun searchOnStartAddsOnlyTheArchivesNotYetKnownOncePerActivity() {
        settings()
        Paper.book().write("searchonstart", true)
        rga("a.rga", "Alpha")
        rga("b.rga", "Beta")
        rga("known.rga", "Known")
        Paper.book().write("gMap", mutableMapOf("Known" to Game("Known", File(games, "known.rga").absolutePath, "", "1", "rpgmmv")))
        val activity = Host.start().get()
        assertEquals(setOf("Alpha", "Beta", "Known"), gMap().values.map { it.title }.toSet())
        assertEquals(3, list(activity).adapter!!.itemCount)
        assertTrue(activity.isGamesScanned)

        rga("c.rga", "Gamma")
        Host.clickTab(activity, 2)
        Host.clickTab(activity, 0)
        assertEquals(3, gMap().size)
    }

    @Test
    fun addFolderChecksTitleFolderAndTypeThenSavesTheGame() {
        settings("experimental" to true)
        val folder = File(Environment.getExternalStorageDirectory(), "MyMV")
        File(folder, "www/js").mkdirs()
        File(Environment.getExternalStorageDirectory(), "Empty").mkdirs()
        val activity = Host.start().get()
        val button = activity.findViewById<View>(R.id.addFolderBtn)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val addView = ShadowDialog.getLatestDialog() as JoiAddGameView
        val addBtn = addView.findViewById<View>(R.id.joiAddGameViewAddGameButton)
        fun errorAfterAdd(): String {
            addBtn.performClick()
            Host.settle()
            val error = ShadowDialog.getLatestDialog() as MaterialDialog
            val text = Host.message(error)
            error.dismiss()
            assertTrue(addView.isShowing)
            return text
        }
        assertEquals(activity.getString(R.string.joiaddgameview_gamename_null), errorAfterAdd())
        addView.findViewById<AppCompatEditText>(R.id.joiAddGameViewTitleEdit).setText("My MV")
        assertEquals(activity.getString(R.string.joiaddgameview_gamepath_null), errorAfterAdd())

        addView.findViewById<View>(R.id.joiAddGameViewGamePathButton).performClick()
        Host.choose(ShadowDialog.getLatestDialog() as MaterialDialog, "Empty")
        assertEquals(activity.getString(R.string.joiaddgameview_gametype_not_supported), errorAfterAdd())

        File(folder, "www/js/rpg_core.js").writeText("")
        addView.gamePath = folder.path
        addBtn.performClick()
        Host.settle()
        assertFalse(addView.isShowing)
        assertEquals("rpgmmv", gMap()["MyMV"]!!.type)
        assertEquals(listOf("My MV"), titles(activity))
    }

    @Test
    fun longPressShowsInfoAndYesRemovesTheGameWhileNoKeepsIt() {
        val data = File(dataDir("Demo"), "www").apply { mkdirs() }
        Paper.book().write("gMap", mutableMapOf("Demo" to Game("Demo", File(games, "demo.rga").absolutePath, "icon.png", "2.0", "rpgmmv")))
        val activity = Host.start().get()
        fun deleteDialog(): JoiDialog {
            list(activity).getChildAt(0).performLongClick()
            val info = Host.shownDialogs().single() as JoiDialog
            assertEquals(activity.getString(R.string.game_info, "Demo", "2.0", "rpgmmv"), info.message)
            info.positiveBtn.performClick()
            return Host.shownDialogs().single() as JoiDialog
        }
        deleteDialog().negativeBtn.performClick()
        assertTrue(data.exists() && gMap().containsKey("Demo") && list(activity).adapter!!.itemCount == 1)

        deleteDialog().positiveBtn.performClick()
        Host.settle()
        assertFalse(dataDir("Demo").exists())
        assertFalse(gMap().containsKey("Demo"))
        assertEquals(0, list(activity).adapter!!.itemCount)
    }

    @Test
    fun unpackingRefusesEntriesOutsideTheDataFolderAndGameTypesFollowTheirOrder() {
        val archive = rga("evil.rga", "Evil", mapOf("../outside.txt" to "x", "inside.txt" to "y"))
        val target = dataDir("Evil")
        assertTrue(RGA.unrga(RuntimeEnvironment.getApplication(), ZipFile(archive), target, null))
        assertEquals("y", File(target, "inside.txt").readText())
        assertFalse(File(target.parentFile, "outside.txt").exists())
        // A stream that tells less than it holds is copied whole.
        val packed = java.io.ByteArrayOutputStream().also { out -> java.util.zip.DeflaterOutputStream(out).use { it.write(ByteArray(5000)) } }.toByteArray()
        assertEquals(5000L, FileUtils.isToTmp(java.util.zip.InflaterInputStream(packed.inputStream())).length())

        val folder = File(games, "typed").apply { mkdirs() }
        assertEquals("", FileUtils.findGameType(folder.path))
        File(folder, "index.html").writeText("")
        assertEquals("rpgmmv", FileUtils.findGameType(folder.path))
        File(folder, "tyrano").mkdirs()
        assertEquals("tyrano", FileUtils.findGameType(folder.path))
        File(folder, "renpy").mkdirs()
        assertEquals("renpy", FileUtils.findGameType(folder.path))
    }
}
