package me.brararix.joiplayer.tyrano

import android.webkit.JavascriptInterface

/**
 * The page's "appJsInterface": hands each call on to the activity, which keeps the storage
 * files inside the game's folder.
 */
class MyJavaScriptInterface(private val activity: MainActivity, val basePath: String) {

    @JavascriptInterface
    fun setStorage(key: String, `val`: String) = activity.setStorage(key, `val`)

    @JavascriptInterface
    fun getStorage(key: String): String = activity.getStorage(key)

    @JavascriptInterface
    fun finishGame() = activity.finishGame()

    @JavascriptInterface
    fun openUrl(url: String) = activity.openUrl(url)
}
