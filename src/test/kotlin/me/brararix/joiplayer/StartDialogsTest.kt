/*
 * Checks the dialogs MainActivity shows when it starts, and the crash handler's restart path,
 * under Robolectric. Each test starts from an empty Host.freshState and stores only the keys it
 * needs, such as notfirst, user, settings and password, before Host.start. Which dialog appears
 * depends on those keys. The click helper taps a button inside a dialog and then settles pending
 * work, so the next assertion sees the dialog's reaction. ShadowDialog.reset runs before each
 * later start within a test.
 */
package me.brararix.joiplayer

import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import io.paperdb.Paper
import me.brararix.joiplayer.activities.MainActivity
import me.brararix.joiplayer.host.Host
import me.brararix.joiplayer.utilities.CrashHandler
import me.brararix.joiplayer.views.JoiDialog
import me.brararix.joiplayer.views.JoiInputView
import me.brararix.joiplayer.views.JoiView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartDialogsTest {

    @Before
    fun fresh() = Host.freshState()

    /**
     * Looks the button up inside the given dialog, not in an activity, so the same ids can be
     * reused across different dialogs.
     */
    private fun click(dialog: Dialog, id: Int) {
        dialog.findViewById<Button>(id).performClick()
        Host.settle()
    }

    @Test
    fun firstRunShowsTheHelpThenAsksTheNameAndLaterStartsAskOnlyWhatIsMissing() {
        Host.start()
        val help = Host.shownDialogs().single { it is JoiView }
        // Each tap on the help button moves one page on. After eight taps the last page shows with
        // a Finish button, and a ninth tap closes the dialog.
        repeat(8) { click(help, R.id.joiBtn) }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.joi_last), help.findViewById<TextView>(R.id.joiMessageView).text)
        assertEquals("Finish", help.findViewById<Button>(R.id.joiBtn).text)
        click(help, R.id.joiBtn)
        assertFalse(help.isShowing)
        // The name prompt is checked only after the help closes and notfirst is stored.
        assertTrue(Paper.book().read<Boolean>("notfirst"))

        val name = Host.shownDialogs().single() as JoiInputView
        name.joiEdit.setText("Ann")
        click(name, R.id.joiInpBtn)
        assertFalse(name.isShowing)
        assertEquals("Ann", Paper.book().read<String>("user"))

        // With notfirst stored, removing only the user makes the next start ask only for the name.
        // With both keys stored, no dialog shows at all.
        Paper.book().delete("user")
        ShadowDialog.reset()
        Host.start()
        assertTrue(Host.shownDialogs().single() is JoiInputView)

        Paper.book().write("user", "Ann")
        ShadowDialog.reset()
        Host.start()
        assertTrue(Host.shownDialogs().isEmpty())
    }

    @Test
    fun passwordLockOpensOnlyForTheRightPassword() {
        Paper.book().write("notfirst", true)
        Paper.book().write("user", "Ann")
        // With hideApp set and a password stored, the start shows a password prompt. A wrong entry
        // keeps it open with a new message, and only the right entry closes it.
        Paper.book().write("settings", mutableMapOf<String, Any>("hideApp" to true))
        Paper.book().write("password", "secret")
        Host.start()
        val lock = Host.shownDialogs().single() as JoiInputView
        assertEquals("Password needed", lock.joiMessage.text)

        lock.joiEdit.setText("guess")
        click(lock, R.id.joiInpBtn)
        assertTrue(lock.isShowing)
        assertEquals("Wrong password", lock.joiMessage.text)

        lock.joiEdit.setText("secret")
        click(lock, R.id.joiInpBtn)
        assertFalse(lock.isShowing)
    }

    @Test
    fun crashRestartsTheMainWindowWithItsNoticeAndTheSameCrashAgainGoesToTheSystem() {
        Paper.book().write("notfirst", true)
        Paper.book().write("user", "Ann")
        val app = RuntimeEnvironment.getApplication()
        // The app installs CrashHandler as the default handler. The test builds its own handler
        // with a lambda as the next handler, so anything passed on is collected in toSystem.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        val toSystem = mutableListOf<Throwable>()
        val handler = CrashHandler({ _, e -> toSystem.add(e) }, app)
        val crash = IllegalStateException("boom")

        val first = Host.start().get()
        // On the first crash, the running activity finishes and MainActivity is started again with
        // the restarted flag. Nothing is passed on.
        uncaughtWithoutExit(handler, crash)
        assertTrue(first.isFinishing)
        val restart = Host.startedActivities().single { it.component?.className == MainActivity::class.java.name }
        assertTrue(restart.getBooleanExtra("appExceptionHandler_restarted", false))
        assertTrue(toSystem.isEmpty())

        ShadowDialog.reset()
        // Starting from a copy of the restart intent carries the flag, and the flag makes the new
        // window show the crash notice.
        Host.start(Intent(restart))
        val notice = Host.shownDialogs().single() as JoiDialog
        assertEquals(app.getString(R.string.app_crashed), notice.messageTextView!!.text)

        // The same crash after a restart goes to the next handler, and no new MainActivity is
        // started.
        uncaughtWithoutExit(handler, crash)
        assertSame(crash, toSystem.single())
        assertTrue(Host.startedActivities().none { it.component?.className == MainActivity::class.java.name })
    }

    /** CrashHandler ends the process after its work; the test keeps the JVM. */
    @Suppress("DEPRECATION")
    private fun uncaughtWithoutExit(handler: CrashHandler, e: Throwable) {
        // The current manager is kept so that finally can put it back, whatever the handler
        // throws.
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Any exit call now throws instead of ending the JVM. The empty checkPermission allows
            // this manager to be installed and the old one to be restored.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: java.security.Permission?) {}
        })
        try {
            // The SecurityException from the blocked exit is expected and swallowed. The handler's
            // work before the exit has already run.
            handler.uncaughtException(Thread.currentThread(), e)
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(before)
        }
        // Settling after the restore makes the restart, or the hand-over to the system, visible to
        // the assertions.
        Host.settle()
    }

    @Test
    fun toolbarMenuShowsAboutAndHelpAndOpensTheBugTracker() {
        Paper.book().write("notfirst", true)
        Paper.book().write("user", "Ann")
        val activity = Host.start().get()

        // clickMenuItem returns true only when the item was handled. The about text must contain
        // the version string.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.actionbar_about))
        Host.settle()
        val about = Host.shownDialogs().single() as JoiDialog
        assertTrue(about.messageTextView!!.text.contains("1.04.36"))
        about.dismiss()

        assertTrue(shadowOf(activity).clickMenuItem(R.id.actionbar_help))
        Host.settle()
        assertTrue(Host.shownDialogs().single() is JoiView)

        assertTrue(shadowOf(activity).clickMenuItem(R.id.actionbar_report))
        // The report item starts a view intent rather than showing a dialog.
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("http://tracker.example/bug-tracker", link.dataString)
    }
}
