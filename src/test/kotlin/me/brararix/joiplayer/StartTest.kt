/*
 * Covers what MainActivity shows at start and how it handles the storage permission.
 * Host.start(grant = false) starts without storage access, so the fragment area stays empty until
 * Host.grantStorage answers the request. Only after that are the saved games listed and the log
 * file written. The second test answers the request by hand to check when the app asks again. It
 * then rotates the screen to check that the activity is recreated without finishing and without a
 * second launcher fragment.
 */
package me.brararix.joiplayer

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.fragments.CatalogFragment
import me.brararix.joiplayer.fragments.LauncherFragment
import me.brararix.joiplayer.host.Host
import me.brararix.joiplayer.models.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun fresh() = Host.freshState()

    @Test
    fun startShowsTabsAndAfterStorageIsGrantedTheSavedGames() {
        Paper.book().write("notfirst", true)
        Paper.book().write("user", "Tester")
        // The game path does not exist, yet the game is still listed, so listing does not check
        // the file.
        Paper.book().write("gMap", mutableMapOf("MyGame" to Game("My Game", "/nowhere/MyGame.rga", "", "1.0", "rpgmmv")))

        val activity = Host.start(grant = false).get()
        assertEquals("JoiPlayer", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Launcher", "Catalog", "Settings"), Host.texts(activity.findViewById(R.id.bottomBar)))
        assertEquals(Host.storagePermissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // No fragment is placed before storage is granted.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentLyt))

        Host.grantStorage(activity)
        val list = activity.findViewById<RecyclerView>(R.id.gameList)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(listOf("My Game"), Host.texts(list.getChildAt(0)))
        // Granting storage also writes the log file, with its header and a version line.
        val log = File(activity.getExternalFilesDir(null), "logs/JoiPlayer.txt").readText()
        assertTrue(log.contains("-----JoiPlayer Log File-----") && log.contains("Version = 10436"))

        Host.clickTab(activity, 1)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentLyt) is CatalogFragment)
        // Back from the catalog returns to the launcher fragment instead of closing the activity.
        activity.onBackPressed()
        Host.settle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentLyt) is LauncherFragment)
    }

    @Test
    fun aDeniedStorageRequestIsAskedAgainOnlyWhileTheUserMayBeAskedAndRotationKeepsTheApp() {
        Paper.book().write("notfirst", true)
        Paper.book().write("user", "Tester")
        val controller = Host.start(grant = false)
        val activity = controller.get()
        // Every result in this array is a denial.
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        // The system clears its pending request before it delivers the answer.
        fun deny() = shadowOf(activity).lastRequestedPermission.also {
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, denied)
        }
        // While a rationale may be shown, a denial makes the app request again, so
        // lastRequestedPermission becomes a new object.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(Host.storagePermissions[0], true)
        val first = deny()
        // With the rationale off, one more denial still asks again. The denial after that asks
        // nothing, and the last request stays the same object.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(Host.storagePermissions[0], false)
        val again = deny()
        assertNotSame(first, again)
        deny()
        assertSame(again, shadowOf(activity).lastRequestedPermission)

        Host.grantStorage(activity)
        // Rotation recreates the activity, but the old one must not be finishing. Exactly one
        // LauncherFragment must exist afterwards, so a restored fragment is not joined by a newly
        // added one.
        val rotated = controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).get()
        assertNotSame(activity, rotated)
        assertFalse(activity.isFinishing)
        assertEquals(1, rotated.supportFragmentManager.fragments.count { it is LauncherFragment })
    }
}
