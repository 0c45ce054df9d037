/*
 * Tests the catalog tab, store search and paging, post details, the update check and remote
 * logging against StoreStub. Every test begins with a stored user and StoreStub started. @After
 * restores its latest version and starts it again, so a test that stops it or changes the version
 * does not affect the next one. catalog() opens the catalog tab and can give the list a fixed size
 * so that rows are laid out and scroll paging runs. titles() reads every post title by binding a
 * fresh holder at each adapter position, so rows off screen are read too.
 */
package me.brararix.joiplayer

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.activities.MainActivity
import me.brararix.joiplayer.host.Host
import me.brararix.joiplayer.host.StoreStub
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.views.GameInfoView
import me.brararix.joiplayer.views.JoiDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    @Before
    fun state() {
        Host.freshState("Ann")
        StoreStub.start()
    }

    @After
    fun reset() {
        // At this value no update dialog is shown, as the update test checks.
        StoreStub.latestVersion = 10436
        StoreStub.start()
    }

    private fun catalog(layout: Boolean = true): Pair<MainActivity, RecyclerView> {
        val activity = Host.start().get()
        Host.clickTab(activity, 1)
        val list = activity.findViewById<RecyclerView>(R.id.postListView)
        // Without measuring and layout, the RecyclerView creates no rows, so scrolling and
        // findViewHolderForAdapterPosition would find nothing.
        if (layout) list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        if (layout) list.layout(0, 0, 1080, 600)
        return activity to list
    }

    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { i ->
        val holder = list.adapter!!.createViewHolder(list, 0)
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, i)
        holder.itemView.findViewById<TextView>(R.id.postTitleView).text.toString()
    }

    @Test
    fun catalogListsTheStorePostsAndShowsTheStoreErrorWhenItIsDown() {
        val (_, list) = catalog(layout = false)
        // The shown window asks for page 2 at once, being near the end already.
        assertEquals((1..10).map { "Game $it" }, titles(list).take(10))

        // With StoreStub stopped, the next catalog open must show the store error as a dialog
        // message.
        StoreStub.stop()
        ShadowDialog.reset()
        val (activity, _) = catalog()
        assertEquals(activity.getString(R.string.data_err_store), (ShadowDialog.getLatestDialog() as JoiDialog).message)
    }

    @Test
    fun searchMergesPostsFoundByTheWordAndPostsTaggedWithItWithoutRepeats() {
        val (activity, list) = catalog()
        val input = activity.findViewById<AppCompatEditText>(R.id.searchInput)
        input.setText("space")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Host.settle()
        // Each post appears once, whether it matched the word, a tag, or both.
        assertEquals(listOf("Game 3", "Game 8", "Game 4", "Star Sailor"), titles(list))
    }

    @Test
    fun scrollingToTheEndAppendsTheNextPage() {
        val (_, list) = catalog()
        // Scrolling past the end of the first page loads the next page and appends it after the
        // existing titles: Game 11 and Star Sailor after Game 1 to 10.
        list.scrollToPosition(9)
        list.scrollBy(0, 5000)
        Host.settle()
        assertEquals((1..11).map { "Game $it" } + "Star Sailor", titles(list))
    }

    @Test
    fun eachSearchPagesItsOwnListOnceWhetherShorterOrLongerThanTheListBefore() {
        val (activity, list) = catalog()
        list.scrollBy(0, 5000)
        Host.settle()
        val input = activity.findViewById<AppCompatEditText>(R.id.searchInput)
        val games = (1..11).map { "Game $it" } + "Star Sailor"
        // A shorter list than the one read to its end, then a longer one than the list before it.
        for ((word, found) in listOf("game" to games, "space" to listOf("Game 3", "Game 8", "Game 4", "Star Sailor"), "game" to games)) {
            input.setText(word)
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            Host.settle()
            list.scrollBy(0, 5000)
            Host.settle()
            assertEquals(found, titles(list))
        }
    }

    @Test
    fun comingBackToTheCatalogTabShowsTheListsAgain() {
        val (activity, _) = catalog()
        Host.clickTab(activity, 0)
        Host.clickTab(activity, 1)
        // Returning to the tab lists the same posts as after the first open, including the page
        // loaded while the list was laid out.
        assertEquals((1..11).map { "Game $it" } + "Star Sailor", titles(activity.findViewById(R.id.postListView)))
    }

    @Test
    fun aCardOpensThePostDetailsWhoseButtonOpensTheDownload() {
        val (_, list) = catalog()
        // Position 1 is the second card, so the details must show Game 2 with its size, tags and
        // three images.
        val holder = list.findViewHolderForAdapterPosition(1)!!
        holder.itemView.performClick()
        Host.settle()
        val info = ShadowDialog.getLatestDialog() as GameInfoView
        fun text(id: Int) = info.findViewById<TextView>(id).text.toString()
        assertEquals("Game 2", text(R.id.gameInfoViewHeaderTitle))
        assertEquals("The story of game 2.", text(R.id.gameInfoViewBodyContentTextView).trim())
        assertEquals("Download Size : 20 MB", text(R.id.gameInfoViewSizeText))
        assertEquals("Tags : puzzle", text(R.id.gameInfoViewTagText))
        assertEquals(3, info.findViewById<RecyclerView>(R.id.cImageLay).adapter!!.itemCount)

        // Draining the started activities first lets single() catch only the download's view
        // intent.
        Host.startedActivities()
        info.findViewById<View>(R.id.gameInfoViewBodyDownloadButton).performClick()
        val open = Host.startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://downloads.example/102.rga", open.dataString)
    }

    @Test
    fun aNewerVersionOnTheDownloadsHostShowsTheUpdateDialogAndTheSameVersionNothing() {
        Host.start()
        // At the restored version no dialog is left showing. A higher latestVersion makes the next
        // start show an update dialog that names the version, and its positive button opens the
        // downloads address.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        StoreStub.latestVersion = 10500
        Host.start()
        val update = ShadowDialog.getShownDialogs().single { it.isShowing } as JoiDialog
        assertTrue(update.message!!.contains("10500"))
        Host.startedActivities()
        update.positiveBtn.performClick()
        assertEquals("http://downloads.example", Host.startedActivities().single().dataString)
    }

    @Test
    fun logLinesLandInTheLogFileAndRemoteOnesAtTheLogEndpoint() {
        val app = RuntimeEnvironment.getApplication()
        // The remote file name is the user name, the device's ANDROID_ID and ".log" joined
        // together. Deleting the file first makes the check see only this test's lines.
        val key = "Ann" + Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) + ".log"
        File(StoreStub.logDir, key).delete()
        // The second argument decides whether a line is also sent. Both lines always go to the
        // local file.
        LogUtils.log("only local", false)
        LogUtils.log("sent too", true)
        Host.settle()
        val file = File(app.getExternalFilesDir(null), "logs/JoiPlayer.txt").readText()
        assertTrue(file.contains("only local") && file.contains("sent too"))
        val remote = File(StoreStub.logDir, key).readText()
        assertTrue(remote.contains("sent too") && !remote.contains("only local"))
    }
}
