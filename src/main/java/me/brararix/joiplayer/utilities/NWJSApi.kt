/*
 * Lets JavaScript in an Android WebView read, write, test and delete files, through
 * @JavascriptInterface methods that work like synchronous file-system calls. Paths from script are
 * joined to a base folder by resolveInside, which rejects any path whose canonical form leaves
 * that base. The sync-named calls work on the game folder, and the save calls work on its "save"
 * subfolder. Both folders are set only by the two-argument constructor. Every other method
 * dereferences them with !!, so that constructor must be used before any bridge call.
 */
package me.brararix.joiplayer.utilities

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

import java.io.File
import java.io.IOException

class NWJSApi {
    private var gameDir: File? = null
    private var saveDir: File? = null
    private var context: Context? = null
    private var id : String? = null
    private var zipFile : String? = null

    constructor(context: Context){
        this.context = context
    }

    constructor(context: Context, gameFolder: File) : this(context){
        gameDir = gameFolder
        // The save folder is not created here; saveFile creates it the first time it writes.
        saveDir = File(gameFolder.absolutePath+File.separator + "save")
    }

    /**
     * Canonical paths resolve ".." and symlinks: with base /g, "../x" becomes /x and gives null.
     * The separator suffix stops /g2 from passing as inside /g, and the equality check lets the
     * base itself through. An IOException from canonicalPath also gives null.
     */
    private fun resolveInside(base: File, relative: String): File? {
        return try {
            val file = File(base.absolutePath + File.separator + relative)
            val basePath = base.canonicalPath
            val filePath = file.canonicalPath
            if (filePath == basePath || filePath.startsWith(basePath + File.separator)) file else null
        } catch (e: IOException) {
            null
        }
    }

    @JavascriptInterface
    fun existsSync(path: String): Boolean {
        var relativePath = path
        // An absolute path under the game folder is reduced to a relative one. For example,
        // "/g/www/a.json" with gameDir "/g" becomes "/www/a.json", and resolveInside turns it into
        // "/g//www/a.json", whose canonical form is /g/www/a.json. Paths that are already relative
        // pass through unchanged.
        if (path.contains(gameDir!!.absolutePath)){
            relativePath = path.replace(gameDir!!.absolutePath, "")
        }
        return try{
            resolveInside(gameDir!!, relativePath)?.exists() ?: false
        } catch (e: Exception) {
            LogUtils.log("NWJSApi : ${Log.getStackTraceString(e)}", false)
            false
        }
    }

    @JavascriptInterface
    fun mkdirSync(path: String) {
        var relativePath = path
        if (path.contains(gameDir!!.absolutePath)){
            relativePath = path.replace(gameDir!!.absolutePath, "")
        }
        try{
            resolveInside(gameDir!!, relativePath)?.run { if (!exists()) { mkdirs() } }
        } catch (e: Exception) {
            LogUtils.log("NWJSApi : ${Log.getStackTraceString(e)}", false)
        }
    }

    @JavascriptInterface
    fun writeFileSync(path: String, data: String) {
        var relativePath = path
        if (path.contains(gameDir!!.absolutePath)){
            relativePath = path.replace(gameDir!!.absolutePath, "")
        }
        try {
            resolveInside(gameDir!!, relativePath)?.run {
                // Missing parent folders are created first, so writeText does not fail on a new
                // subfolder. writeText then replaces the whole file.
                if( parentFile != null && !parentFile.exists() ) {
                    parentFile!!.mkdirs()
                }
                writeText( data, Charsets.UTF_8 )
            }
        } catch (e: IOException) {
            LogUtils.log("NWJSApi : ${Log.getStackTraceString(e)}", false)
        }
    }

    @JavascriptInterface
    fun unlinkSync(path: String){
        var relativePath = path
        if (path.contains(gameDir!!.absolutePath)){
            relativePath = path.replace(gameDir!!.absolutePath, "")
        }
        try {
            resolveInside(gameDir!!, relativePath)?.run {
                if (exists()) {
                    delete()
                }
            }
        } catch( e: IOException ) {
            LogUtils.log("JoiPlayer : ${Log.getStackTraceString(e)}", false)
        }
    }

    @JavascriptInterface
    fun readFileSync(path: String): String {
        var relativePath = path
        if (path.contains(gameDir!!.absolutePath)){
            relativePath = path.replace(gameDir!!.absolutePath, "")
        }
        return try {
            // A rejected path, a read error and an empty file all return "", so callers cannot
            // tell them apart.
            resolveInside(gameDir!!, relativePath)?.readText() ?: ""
        } catch( e: IOException ) {
            LogUtils.log("JoiPlayer : ${Log.getStackTraceString(e)}", false)
            return ""
        }
    }

    @JavascriptInterface
    fun saveFile(name:String, data:String){
        try {
            if( !saveDir!!.exists() ) {
                saveDir!!.mkdirs()
            }
            resolveInside(saveDir!!, name)?.writeText(data, Charsets.UTF_8)
        } catch (e: IOException) {
            LogUtils.log(message = "NWJSApi : Cant write save ${e.message}",remote = true)
        }
    }

    @JavascriptInterface
    fun getFile(name:String) : String {
        return try {
            // A path outside the save folder returns "" at once, before the file is ever touched.
            val file = resolveInside(saveDir!!, name) ?: return ""
            file.run {
                if ( !exists() ){
                    return ""
                }
                readText()
            }
        } catch (e: IOException){
            ""
        }
    }

    @JavascriptInterface
    fun isFileExists(name:String) : Boolean {
        return resolveInside(saveDir!!, name)?.exists() ?: false
    }

    @JavascriptInterface
    fun removeFile(name:String){
        resolveInside(saveDir!!, name)?.run {
            if ( exists() ){
                delete()
            }

        }
    }

    @JavascriptInterface
    fun execDir() : String{
        // The game folder's absolute path is the prefix that the game-folder calls strip from
        // incoming paths.
        return gameDir!!.absolutePath
    }

    @JavascriptInterface
    fun isWebGL(): Boolean = LauncherUtils.isWebGLEnabled()
}
