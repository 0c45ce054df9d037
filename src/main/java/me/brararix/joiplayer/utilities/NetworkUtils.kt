/*
 * Blocks on an OkHttp call and returns the response body as text, or "" on any exception,
 * including a null body.
 */
package me.brararix.joiplayer.utilities

import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkUtils {

    fun getStringFromUrl(url: String, client: OkHttpClient): String {
        val request = Request.Builder()
            .url(url)
            .build()

        return try {
            client.newCall(request).execute().body()!!.string()
        } catch (e: Exception) {
            ""
        }
    }
}
