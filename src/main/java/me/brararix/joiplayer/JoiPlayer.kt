package me.brararix.joiplayer

import android.app.Application
import android.content.Context
import io.paperdb.Paper
import me.brararix.joiplayer.utilities.CrashHandler
import okhttp3.OkHttpClient

/**
 * Starts Paper, the shared OkHttp client and the crash handler, and hands the application context
 * to the helpers that have no context of their own.
 */
class JoiPlayer : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Paper.init(this)
        // Outside Android's runtime there may be no system handler: the trace is printed instead.
        val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
                ?: Thread.UncaughtExceptionHandler { _, e -> e.printStackTrace() }
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(systemHandler, this))
    }

    companion object {
        private lateinit var instance: JoiPlayer

        val httpClient: OkHttpClient by lazy { OkHttpClient() }

        fun applicationContext(): Context = instance.applicationContext
    }
}
