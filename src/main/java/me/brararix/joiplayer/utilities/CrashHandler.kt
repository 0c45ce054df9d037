/*
 * Replaces the process's uncaught-exception handling with a restart policy. Lifecycle callbacks
 * keep track of the most recently started activity. On a crash the handler logs the stack trace,
 * then either relaunches MainActivity in a fresh task or passes the exception to the wrapped
 * systemHandler. The relaunch carries a restarted flag and the exception as intent extras, so
 * isSameException can spot a second crash identical to the previous one and hand it to the system
 * handler instead of looping. Every path ends by killing the current process.
 */
package me.brararix.joiplayer.utilities

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import me.brararix.joiplayer.activities.MainActivity
import kotlin.system.exitProcess

class CrashHandler(private val systemHandler: Thread.UncaughtExceptionHandler, application: Application) :
        Thread.UncaughtExceptionHandler {

    private var lastStartedActivity: Activity? = null
    /**
     * Counts started minus stopped activities. For example, A and B start (2), then A stops (1,
     * and lastStartedActivity stays B), then B stops (0) and the reference is cleared, so a
     * stopped activity is never used for a restart.
     */
    private var startCount = 0

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startCount++
                lastStartedActivity = activity
            }

            override fun onActivityStopped(activity: Activity) {
                startCount--
                if (startCount <= 0) {
                    lastStartedActivity = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        if (e != null)
            LogUtils.log("JoiPlayer crashed : ${Log.getStackTraceString(e)}", true)
        val activity = lastStartedActivity
        if (activity != null) {
            // The extras are read from the intent of the last started activity, so the repeat
            // check only finds them when that activity is the MainActivity launched by the restart
            // below.
            val restartOnCrash = activity.intent.getBooleanExtra(RESTARTED, false)
            val lastException = activity.intent.getSerializableExtra(LAST_EXCEPTION) as Throwable?
            LogUtils.log("JoiPlayer crashed : ${Log.getStackTraceString(e)}", true)

            //návrat do systému
            if (restartOnCrash && isSameException(e!!, lastException)) {
                LogUtils.log("Let system exception handle the uncaught exception.", false)

                killThisProcess {
                    systemHandler.uncaughtException(t, e)
                }
                return
            }

            // A first crash, or a different one, relaunches MainActivity with NEW_TASK and
            // CLEAR_TASK so the old task stack is dropped. The start request is made inside the
            // action, before the process is killed.
            killThisProcess {
                val restartIntent = Intent(activity, MainActivity::class.java)
                        .putExtra(RESTARTED, true)
                        .putExtra(LAST_EXCEPTION, e)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.finish()
                activity.startActivity(restartIntent)
            }
        } else {
            killThisProcess {
                systemHandler.uncaughtException(t, e)
            }
        }
    }

    /**
     * Two crashes count as the same only when the class, the top stack frame and the message all
     * match.
     */
    private fun isSameException(oException: Throwable, lastException: Throwable?): Boolean {
        return when {
            lastException == null -> false
            oException.javaClass != lastException.javaClass -> false
            oException.stackTrace[0] != lastException.stackTrace[0] -> false
            oException.message != lastException.message -> false
            else -> true
        }
    }

    /**
     * Runs the given action first, then kills the process by its own pid; exitProcess(10) is
     * reached only if killProcess returns.
     */
    private fun killThisProcess(action: () -> Unit = {}) {
        action()
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(10)
    }

    companion object {
        private const val LAST_EXCEPTION = "appExceptionHandler_lastException"
        private const val RESTARTED = "appExceptionHandler_restarted"
    }
}
