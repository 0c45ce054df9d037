/*
 * Serves game files to an embedded web page from a zip archive, a plain folder or a WebView
 * request URL, and also provides helpers that scan, copy, delete and classify game files. The two
 * getFile overloads decode the request path and read the stored "settings" map from Paper.
 * Depending on that map, they may rewrite index.html, main.html or js/plugins.js so that extra
 * scripts from the app's assets get loaded. Otherwise they try the exact path, then a substitute
 * extension, then a looser name match, and finally answer with a "404 Not Found" body. Each
 * overload returns the stream paired with a log message and never throws. urlToWebResourceResponse
 * follows the same steps for WebView interception, but only for files under a given folder and
 * with a fixed local port.
 */
package me.brararix.joiplayer.utilities

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import androidx.documentfile.provider.DocumentFile

import io.paperdb.Paper

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import me.brararix.joiplayer.JoiPlayer
import me.brararix.joiplayer.models.Game

import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader

/**
 * Stateless holder object: every member is a function, and nothing is shared between calls except
 * the Paper store and the application context.
 */
object FileUtils {

    /**
     * Looks up a request path among the entries of zF and returns the content stream together with
     * a log line. Substitute paths are resolved by calling this method again, so a substitute
     * passes through every step from the top.
     */
    fun getFile(context: Context, uri: String, zF: ZipFile, id: String, port: Int) : Pair<InputStream, String> {
        var url = uri
        // A literal space becomes %20 so the whole string is in encoded form before decoding.
        // After decoding, any %20 that is left is turned back into a space.
        if (uri.contains(" ")) {
            url = uri.replace(" ", "%20")
        }
        // An encoded plus, in either case of hex digit, becomes a literal "+" before the decode
        // step. The check only looks for the upper-case form.
        if (url.contains("%2B")) {
            url = url.replace("%2B", "+").replace("%2b", "+")
        }
        try {
            val path = URLDecoder.decode(url, "UTF-8").replace("%20"," ")
            LogUtils.log("FileUtils : Sending $path", false)
            // This branch runs only when a settings map is stored and its "uselocalsaves" entry is
            // false; a missing entry counts as true. With no stored settings at all, neither this
            // branch nor the local-saves branch below runs, so pages and plugins.js are served
            // unchanged.
            if (Paper.book().contains("settings") && !(Paper.book().read<Map<String, Any>>("settings").getOrDefault("uselocalsaves", true) as Boolean)) {
                if (path.contains("js/plugins.js")) {
                    var string = ""
                    // getIsFromZip returns an empty stream when the entry can't be opened. In that
                    // case readText gives "", replaceFirst finds no "[", and the response body is
                    // empty.
                    val reader = BufferedReader(InputStreamReader(getIsFromZip(zF, path), "UTF-8"))
                    try {
                        // Kotlin's String replaceFirst is literal, not a regex, so only the first
                        // "[" in the file changes. For example, "var $plugins =\n[\n{...}" becomes
                        // "var $plugins =\n[\n{"name":"Cheat_Menu",...},{...}".
                        string = reader.readText()
                        // Registers the cheat menu as the first plugin
                        string = string.replaceFirst("[", "[\n{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}}," )
                    } catch (e: Exception) {
                        print(e.toString())
                    }
                    reader.close()
                    // toByteArray encodes as UTF-8, which matches the UTF-8 reader above.
                    return Pair(ByteArrayInputStream(string.toByteArray()), "FileUtils : Sending $path")
                }
            }
            // This is the local-saves branch: it covers HTML entry pages and plugins.js, and any
            // other path continues to the normal lookup below.
            if (Paper.book().contains("settings") && Paper.book().read<Map<String, Any>>("settings").getOrDefault("uselocalsaves", true) as Boolean) {
                // This matches main.html or index.html in any directory of the archive, not only
                // at the root.
                if (path.endsWith("main.html") || path.endsWith("index.html")) {
                    // An archive without js/plugins.js at its root gets both RwoStorage.js and
                    // NWJS.js injected. An archive that has one gets only NWJS.js here, because
                    // the RwoJS plugin entry is added to plugins.js further down.
                    if (zF.getFileHeader("js/plugins.js") == null) {
                        val reader = BufferedReader(InputStreamReader(getIsFromZip(zF, path)))
                        try {
                            val str = StringBuffer()
                            var line : String? = reader.readLine()
                            // The whole line that contains </body> is replaced by the script tags
                            // followed by a fresh </body>. Every other line is copied as it is.
                            while (line != null) {
                                // Loads the storage and NW.js shims right before </body>
                                if (line.indexOf("</body>") != -1) {
                                    str.append("\n")
                                    str.append("<script type='text/javascript' src='http://127.0.0.1:"+port+"/RwoStorage.js' defer></script>")
                                    str.append("<script type='text/javascript' src='http://127.0.0.1:"+port+"/NWJS.js' defer></script>")
                                    str.append("\n")
                                    str.append("</body>")
                                    str.append("\n")
                                } else {
                                    str.append(line)
                                }
                                // readLine strips line terminators, so each line is re-emitted
                                // with "\n", whatever line ending the original used.
                                str.append("\n")
                                line = reader.readLine()
                            }
                            // The finally block closes the reader before the method returns. The
                            // returned stream is an in-memory copy, so it stays readable after
                            // that.
                            return Pair(ByteArrayInputStream(str.toString().toByteArray()), "FileUtils : Sending $path")
                        } catch (e: Exception) {
                            // If reading fails, execution falls through to the later lookups, and
                            // the exact-path check serves the page unmodified.
                            System.out.print("erroror")
                            print(e.toString())
                        } finally {
                            reader.close()
                        }
                    } else {
                        val reader = BufferedReader(InputStreamReader(getIsFromZip(zF, path)))
                        try {
                            val str = StringBuffer()
                            var line : String? = reader.readLine()
                            while (line != null) {
                                if (line.indexOf("</body>") != -1) {
                                    str.append("\n")
                                    str.append("<script type='text/javascript' src='http://127.0.0.1:"+port+"/NWJS.js' defer></script>")
                                    str.append("\n")
                                    str.append("</body>")
                                    str.append("\n")
                                } else {
                                    str.append(line)
                                }
                                str.append("\n")
                                line = reader.readLine()
                            }
                            return Pair(ByteArrayInputStream(str.toString().toByteArray()), "FileUtils : Sending $path")
                        } catch (e: Exception) {
                            System.out.print("erroror")
                            print(e.toString())
                        } finally {
                            reader.close()
                        }
                    }
                }
                // With local saves on, two entries are put ahead of the game's own plugins: RwoJS
                // first, then Cheat_Menu. This happens whichever folder holds the plugins.js.
                if (path.contains("js/plugins.js")) {
                    var string = ""
                    val reader = BufferedReader(InputStreamReader(getIsFromZip(zF, path), "UTF-8"))
                    try {
                        string = reader.readText()
                        string = string.replaceFirst("[", "[\n{\"name\":\"RwoJS\",\"status\":true,\"description\":\"Replace StorageManager functions with JoiPlayer functions\",\"parameters\":{}},\n" +
                                "{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},\n")
                    } catch (e: Exception) {
                        System.out.print("erroror")
                        print(e.toString())
                    }
                    reader.close()
                    return Pair(ByteArrayInputStream(string.toByteArray()), "FileUtils : Sending $path")
                }
            }
            // The game's loading image is replaced by the app's Loading.png, in either
            // capitalisation of the file name.
            if (path.contains("system/Loading.png") || path.contains("system/loading.png")) {
                return Pair(context.assets.open("Loading.png"), "FileUtils : Sending $path")
            } else {
                // An exact entry match always comes first, so a real archive file wins over every
                // substitution and asset below.
                if (zF.getFileHeader(path) != null) { return Pair(getIsFromZip(zF, path), "FileUtils : Sending $path") }
                // These are else-if branches, so a path gets at most one substitution per call.
                // For example, "audio/se/Click.m4a" is retried as "audio/se/Click.ogg" only if
                // that entry exists.
                if (path.endsWith("m4a")) {
                    if (zF.getFileHeader(path.replace("m4a", "ogg")) != null) {
                        return getFile(context, path.replace("m4a", "ogg"), zF, id, port)
                    }
                } else if (path.endsWith("bmp")) {
                    if (zF.getFileHeader(path.replace("bmp", "png")) != null) {
                        return getFile(context, path.replace("bmp", "png"), zF, id, port)
                    }
                } else if (path.endsWith("mp4")) {
                    if (zF.getFileHeader(path.replace("mp4", "webm")) != null) {
                        return getFile(context, path.replace("mp4", "webm"), zF, id, port)
                    }
                } else if (path.endsWith("rpgmvm")) {
                    if (zF.getFileHeader(path.replace("rpgmvm", "rpgmvo")) != null) {
                        return getFile(context, path.replace("rpgmvm", "rpgmvo"), zF, id, port)
                    }
                } else if (path.endsWith("rpgmvo")) {
                    if (zF.getFileHeader(path.replace("rpgmvo", "ogg")) != null) {
                        return getFile(context, path.replace("rpgmvo", "ogg"), zF, id, port)
                    }
                } else if (path.endsWith("rpgmvp")) {
                    if (zF.getFileHeader(path.replace("rpgmvp", "png")) != null) {
                        return getFile(context, path.replace("rpgmvp", "png"), zF, id, port)
                    }
                } else if (path.contains("//")) {
                    if (zF.getFileHeader(path.replace("//", "/")) != null) {
                        return getFile(context, path.replace("//", "/"), zF, id, port)
                    }
                } else {
                    // The helper scripts and styles come from the app's assets whenever the path
                    // contains their name, in any folder. This happens only after an exact entry
                    // of the same path was not found.
                    if (path.contains("RwoJS.js")) {
                        return Pair(context.assets.open("RwoJS.js"), "Sending RwoJs.js")
                    }
                    if (path.contains("RwoStorage.js")) {
                        return Pair(context.assets.open("RwoStorage.js"), "Sending RwoStorage.js")
                    }
                    if (path.contains("NWJS.js")) {
                        return Pair(context.assets.open("NWJS.js"), "Sending NWJS.js")
                    }
                    if (path.contains("Cheat_Menu.js")) {
                        return Pair(context.assets.open("Cheat_Menu.js"), "Sending Cheat_Menu.js")
                    }
                    if (path.contains("Cheat_Menu.css")) {
                        return Pair(context.assets.open("Cheat_Menu.css"), "Sending Cheat_Menu.css")
                    }
                }
                // Falls back to a match that ignores case and non-alphanumeric characters
                for (fh in zF.fileHeaders) {
                    fh as FileHeader
                    // Both names are lowercased and stripped to letters and digits, so
                    // "img/Pictures/Title_1.png" and "img/pictures/title-1.png" both become
                    // "imgpicturestitle1png". The first matching header in archive order wins.
                    if (fh.fileName.toLowerCase().replace("[^A-Za-z0-9]".toRegex(), "") == path.toLowerCase().replace("[^A-Za-z0-9]".toRegex(), "")) {
                        return Pair(zF.getInputStream(fh), "FileUtils : Sending ${fh.fileName}")
                    }
                }
                // A missing entry produces a "404 Not Found" body, not an exception. The "Missing
                // file" message is what tells this case apart from a real file.
                return Pair(ByteArrayInputStream("404 Not Found".toByteArray()), "FileUtils : Missing file $path")
            }
        } catch (e: IOException) {
            // Every failure maps to an empty stream with an "Error" message. The
            // NullPointerException and generic catches return the same thing.
            return Pair(ByteArrayInputStream("".toByteArray()), "FileUtils : Error ${e.message}")
        } catch (e: NullPointerException) {
            return Pair(ByteArrayInputStream("".toByteArray()), "FileUtils : Error ${e.message}")
        } catch (e: Exception) {
            return Pair(ByteArrayInputStream("".toByteArray()), "FileUtils : Error ${e.message}")
        }
    }

    /**
     * Follows the same steps as the archive overload, but resolves paths against files under
     * docFolder. It refuses paths that leave that folder, retries names with "+" and spaces
     * swapped, and ends with a case-insensitive path match.
     */
    fun getFile(context: Context, uri: String, docFolder: File, id: String, port: Int) : Pair<InputStream, String> {
        // The trailing slash lets plain concatenation form child paths: docFolder /data/game with
        // path "www/index.html" gives /data/game/www/index.html.
        val actualFolder = "${docFolder.absolutePath}/"
        var url = uri
        if (uri.contains("%2B")) {
            url = uri.replace("%2B", "+").replace("%2b", "+")
        }
        try {
            val path = URLDecoder.decode(url)!!
            LogUtils.log("FileUtils : Sending $path", false)
            // The check runs before any file is opened, so a path that resolves outside docFolder
            // gets the 404 body without touching the disk.
            if (!isWithinFolder(docFolder, path)) {
                return Pair(ByteArrayInputStream("404 Not Found".toByteArray()), "FileUtils : Missing file $path")
            }
            // The Paper conditions match the archive overload: with no stored settings, neither
            // injection branch runs.
            if (Paper.book().contains("settings") && !(Paper.book().read<Map<String, Any>>("settings").getOrDefault("uselocalsaves", true) as Boolean)) {
                if (path.contains("js/plugins.js")) {
                    var string = ""
                    val reader = BufferedReader(InputStreamReader(File(actualFolder + path).inputStream(), "UTF-8"))
                    try {
                        string = reader.readText()
                        string = string.replaceFirst("[", "[\n{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},")
                    } catch (e: Exception) {
                        print(e.toString())
                    }
                    reader.close()
                    return Pair(ByteArrayInputStream(string.toByteArray()), "FileUtils : Sending $path")
                }
            }
            if (Paper.book().contains("settings") && Paper.book().read<Map<String, Any>>("settings").getOrDefault("uselocalsaves", true) as Boolean) {
                if(path.endsWith("main.html") || path.endsWith("index.html")) {
                    // The plugins.js check uses the folder root, even when the requested page sits
                    // in a subfolder.
                    if (!File("${actualFolder}js/plugins.js").exists()) {
                        val reader = BufferedReader(InputStreamReader(File(actualFolder, path).inputStream()))
                        try {
                            val str = StringBuffer()
                            var line : String? = reader.readLine()
                            while (line != null) {
                                if (line.indexOf("</body>") != -1) {
                                    str.append("\n")
                                    str.append("<script type='text/javascript' src='http://127.0.0.1:"+port+"/RwoStorage.js' defer></script>")
                                    str.append("<script type='text/javascript' src='http://127.0.0.1:"+port+"/NWJS.js' defer></script>")
                                    str.append("\n")
                                    str.append("</body>")
                                    str.append("\n")
                                } else {
                                    str.append(line)
                                }
                                str.append("\n")
                                line = reader.readLine()
                            }
                            return Pair(ByteArrayInputStream(str.toString().toByteArray()), "FileUtils : Sending $path")
                        } catch (e: Exception) {
                            System.out.print("erroror")
                            print(e.toString())
                        } finally {
                            reader.close()
                        }
                    } else {
                        val reader = BufferedReader(InputStreamReader(File("$actualFolder$path").inputStream()))
                        try {
                            val str = StringBuffer()
                            var line : String? = reader.readLine()
                            while (line != null) {
                                if (line.indexOf("</body>") != -1) {
                                    str.append("\n")
                                    str.append("<script type='text/javascript' src='http://127.0.0.1:"+port+"/NWJS.js' defer></script>")
                                    str.append("\n")
                                    str.append("</body>")
                                    str.append("\n")
                                } else {
                                    str.append(line)
                                }
                                str.append("\n")
                                line = reader.readLine()
                            }
                            return Pair(ByteArrayInputStream(str.toString().toByteArray()), "FileUtils : Sending $path")
                        } catch (e: Exception) {
                            System.out.print("erroror")
                            print(e.toString())
                        } finally {
                            reader.close()
                        }
                    }
                }
                if (path.contains("js/plugins.js")) {
                    var string = ""
                    val reader = BufferedReader(InputStreamReader(File(actualFolder + path).inputStream(), "UTF-8"))
                    try {
                        string = reader.readText()
                        string = string.replaceFirst("[", "[\n{\"name\":\"RwoJS\",\"status\":true,\"description\":\"Replace StorageManager functions with JoiPlayer functions\",\"parameters\":{}},\n" +
                                "{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},\n")
                    } catch (e: Exception) {
                        System.out.print("erroror")
                        print(e.toString())
                    }
                    reader.close()
                    return Pair(ByteArrayInputStream(string.toByteArray()), "FileUtils : Sending $path")
                }
            }
            if (path.contains("system/Loading.png") || path.contains("system/loading.png")) {
                return Pair(context.assets.open("Loading.png"), "FileUtils : Sending $path")
            } else {
                // Two File objects are built for the same path: one for the existence check and
                // one for the stream.
                if (File("$actualFolder$path").exists()) { return Pair(File("$actualFolder$path").inputStream(), "FileUtils : Sending $path") }
                // As in the archive overload, substitutes recurse only when they exist, so the
                // recursive call reaches the exact-path check.
                if (path.endsWith("m4a")) {
                    if (File("$actualFolder${path.replace("m4a", "ogg")}").exists()) {
                        return getFile(context, path.replace("m4a", "ogg"), docFolder, id, port)
                    }
                } else if (path.endsWith("bmp")) {
                    if (File("$actualFolder${path.replace("bmp", "png")}").exists()) {
                        return getFile(context, path.replace("bmp", "png"), docFolder, id, port)
                    }
                } else if (path.endsWith("mp4")) {
                    if (File("$actualFolder${path.replace("mp4", "webm")}").exists()) {
                        return getFile(context, path.replace("mp4", "webm"), docFolder, id, port)
                    }
                } else if (path.endsWith("rpgmvm")) {
                    if (File("$actualFolder${path.replace("rpgmvm", "rpgmvo")}").exists()) {
                        return getFile(context, path.replace("rpgmvm", "rpgmvo"), docFolder, id, port)
                    }
                } else if (path.endsWith("rpgmvo")) {
                    if (File("$actualFolder${path.replace("rpgmvo", "ogg")}").exists()) {
                        return getFile(context, path.replace("rpgmvo", "ogg"), docFolder, id, port)
                    }
                } else if (path.endsWith("rpgmvp")) {
                    if (File("$actualFolder${path.replace("rpgmvp", "png")}").exists()) {
                        return getFile(context, path.replace("rpgmvp", "png"), docFolder, id, port)
                    }
                } else if (path.contains("//")) {
                    if (File("$actualFolder${path.replace("//", "/")}").exists()) {
                        return getFile(context, path.replace("//", "/"), docFolder, id, port)
                    }
                } else {
                    if (path.contains("RwoJS.js")) {
                        return Pair(context.assets.open("RwoJS.js"), "Sending RwoJs.js")
                    }
                    if (path.contains("RwoStorage.js")) {
                        return Pair(context.assets.open("RwoStorage.js"), "Sending RwoStorage.js")
                    }
                    if (path.contains("NWJS.js")) {
                        return Pair(context.assets.open("NWJS.js"), "Sending NWJS.js")
                    }
                    if (path.contains("Cheat_Menu.js")) {
                        return Pair(context.assets.open("Cheat_Menu.js"), "Sending Cheat_Menu.js")
                    }
                    if (path.contains("Cheat_Menu.css")) {
                        return Pair(context.assets.open("Cheat_Menu.css"), "Sending Cheat_Menu.css")
                    }
                    // Reached only in the no-substitution branch. "Audio/My+Song.ogg" is retried
                    // as "Audio/My Song.ogg" if that exists, and a path with spaces but no "+" is
                    // retried the other way. Each retry needs its target to exist, so it resolves
                    // in the recursive call instead of bouncing back.
                    if (path.contains("+") && File("$actualFolder${path.replace("+", " ")}").exists()) {
                        return getFile(context, path.replace("+", " "), docFolder, id, port)
                    }
                    if (!path.contains("+") && path.contains(" ") && File("$actualFolder${path.replace(" ", "+")}").exists()) {
                        return getFile(context, path.replace(" ", "+"), docFolder, id, port)
                    }
                }
                // Falls back to a case-insensitive lookup
                val fileMap = getFileMap(docFolder)
                // Keys are lowercased absolute paths, so "www/img/Title.PNG" finds
                // "www/img/title.png" on disk. The map is rebuilt by walking the whole folder on
                // each miss that reaches this point.
                if (fileMap.containsKey("$actualFolder$path".lowercase())) {
                    return Pair(File(fileMap["$actualFolder$path".lowercase()]).inputStream(), "FileUtils : Sending $path")
                } else {
                    return Pair(ByteArrayInputStream("404 Not Found".toByteArray()), "FileUtils : Missing file $path")
                }
            }
        } catch (e: IOException) {
            return Pair(ByteArrayInputStream("".toByteArray()), "FileUtils : Error ${e.message}")
        } catch (e: NullPointerException) {
            return Pair(ByteArrayInputStream("".toByteArray()), "FileUtils : Error ${e.message}")
        } catch (e: Exception) {
            return Pair(ByteArrayInputStream("".toByteArray()), "FileUtils : Error ${e.message}")
        }
    }

    /**
     * Resolves "." and ".." through canonical paths. With folder /data/game, "www/../save/x" gives
     * /data/game/save/x and passes, while "../other/x" gives /data/other/x and fails.
     */
    private fun isWithinFolder(folder: File, path: String): Boolean {
        val root = folder.canonicalPath
        val target = File("${folder.absolutePath}/$path").canonicalPath
        // The separator is appended so that a sibling such as /data/gameX isn't accepted as inside
        // /data/game.
        val prefix = if (root.endsWith(File.separator)) root else root + File.separator
        // Equality admits the folder itself, which is what an empty path resolves to.
        return target == root || target.startsWith(prefix)
    }

    /**
     * Maps each lowercased absolute path under file, the root included, to its real path. When two
     * names differ only in case, associate keeps the one walked last. Any exception during the
     * walk gives an empty map, which callers treat as "not found".
     */
    fun getFileMap(file: File): Map<String, String> {
        return try {
            file.walk().associate { it.absolutePath.lowercase() to it.absolutePath }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Deletes depth-first: children go before their parent, because a directory has to be empty
     * before delete can remove it.
     */
    fun deleteDir(dir: File) {
        try {
            // listFiles returns null for a regular file or an unlistable directory. In that case
            // the method skips straight to deleting the entry itself.
            val files: Array<File>? = dir.listFiles()
            if (files != null) {
                for (entry in files) {
                    deleteDir(entry)
                }
            }
            // A failed delete is only logged. The recursion carries on with the remaining
            // siblings, and the caller gets no signal.
            if (!dir.delete()) {
                LogUtils.log("FileUtils : Failed to delete ${dir.absolutePath}", false)
            }
        } catch(e : Exception) {
            LogUtils.log("FileUtils : ${Log.getStackTraceString(e)}", true)
        }
    }

    /**
     * Copies inputStream into destination, replacing its contents, in chunks of
     * DEFAULT_BUFFER_SIZE. The input stream is left open for the caller to close, and failures are
     * logged, not thrown.
     */
    fun writeIsToFile(inputStream: InputStream, destination: File) {
        try {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // The first chunk is read before the output file is opened, so a failure on that first
            // read leaves destination untouched.
            var len: Int = inputStream.read(buffer)
            FileOutputStream(destination).use { fos ->
                while (len != -1) {
                    fos.write(buffer, 0, len)
                    len = inputStream.read(buffer)
                }
            }
        } catch(e : Exception) {
            LogUtils.log("FileUtils : ${Log.getStackTraceString(e)}", true)
        }
    }

    /**
     * Walks folder recursively and returns the .rga files whose title, read from the archive
     * through RGA.getGameInfo, matches no title in knownGames.
     */
    fun findRGA(folder: File, knownGames: List<Game>) : List<File> {
        val files = arrayListOf<File>()
        try {
            for (file in folder.walk()) {
                // The extension is lowercased first, so "Game.RGA" counts too.
                if (file.extension.lowercase().contentEquals("rga")) {
                    val gameName = RGA.getGameInfo(ZipFile(file))["title"] as String?
                    var exists = false
                    knownGames.forEach {
                        // Titles are compared exactly and case-sensitively. A null title matches
                        // no known game whose title is non-null.
                        if (it.title.contentEquals(gameName)) {
                            exists = true
                        }
                    }
                    if (!exists) { files.add(file) }
                }
            }
        } catch (e : Exception) {
            // One failure, such as a file that can't be opened as a zip, ends the whole walk.
            // Files found before it are still returned.
            LogUtils.log("FileUtils : ${Log.getStackTraceString(e)}", true)
        }
        return files
    }

    /**
     * Recursively collects the .rga documents under a Storage Access Framework tree URI. It
     * descends into every entry that isn't a file, and returns what it has gathered so far if
     * anything throws.
     */
    fun findRGAQ(context: Context, uri: Uri, knownGames: ArrayList<Game>): List<DocumentFile> {
        val files = arrayListOf<DocumentFile>()
        return try {
            if (DocumentFile.isDocumentUri(context, uri)) {
                // fromTreeUri returning null throws here, and the catch below turns that into an
                // empty list.
                val docFolder = DocumentFile.fromTreeUri(context, uri)!!
                if (docFolder.isDirectory) {
                    for (file in docFolder.listFiles()) {
                        if (file.isFile ) {
                            // The suffix match is case-sensitive, unlike findRGA. A null name
                            // throws and ends the scan at this level with the files already
                            // collected.
                            if(file.name!!.endsWith(".rga")) {
                                files.add(file)
                            }
                        } else {
                            // Each subfolder is scanned by its own call, which keeps its own
                            // partial result if it fails.
                            files.addAll(findRGAQ(context, file.uri, knownGames))
                        }
                    }
                }
            }
            files
        } catch (e: Exception) {
            LogUtils.log("Got an exception : ${Log.getStackTraceString(e)}", false)
            files
        }
    }

    /**
     * Opens one archive entry by exact name. Any exception, including a lookup for an entry that
     * doesn't exist, gives an empty stream and a logged stack trace.
     */
    fun getIsFromZip(zF: ZipFile, uri: String): InputStream {
        return try {
            zF.getInputStream(zF.getFileHeader(uri))
        } catch (e: Exception) {
            LogUtils.log("FileUtils : ${Log.getStackTraceString(e)}", true)
            ByteArrayInputStream("".toByteArray())
        }
    }

    /**
     * Copies iS into a file with a random 12-character name made from 62 letters and digits, under
     * the app's external files directory in "bin", and returns that file. Both streams are closed.
     * Copy errors are swallowed, so the file may hold only part of the data.
     */
    fun isToTmp(iS: InputStream) : File {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val fileName = (1..12).map { chars.random() }.joinToString("")
        val tmpFile = File("${JoiPlayer.applicationContext().getExternalFilesDir(null)!!.absolutePath}${File.separator}bin${File.separator}${fileName}")
        // The bin directory is created on first use, so the output stream can open the file.
        if (!tmpFile.parentFile.exists()) { tmpFile.parentFile.mkdirs() }
        val fos = FileOutputStream(tmpFile)
        try {
            iS.copyTo(fos)
        } catch (e: Exception) {
        } finally {
            fos.close()
            iS.close()
        }
        return tmpFile
    }

    /**
     * Reads the whole stream into one string, using Kotlin's default UTF-8 reader. The stream is
     * closed even if reading throws.
     */
    fun isToString(iS: InputStream): String {
        return iS.bufferedReader().use{ it.readText() }
    }

    /**
     * Classifies a game folder by marker files, and the first matching condition wins. For
     * example, a folder with both www/js/rpg_core.js and a renpy entry is reported as "rpgmmv". It
     * returns "" when nothing matches.
     */
    fun findGameType(folder: String): String {
        return when {
            // Kotlin's infix or doesn't short-circuit, so both existence checks always run.
            File(folder+"/www/js/rpg_core.js").exists() or File(folder+"/www/Data/System.json").exists() -> "rpgmmv"
            File(folder+"/renpy").exists() -> "renpy"
            File(folder+"/Game.rgssad").exists() or File(folder+"/Data/System.rxdata").exists() -> "rpgmxp"
            File(folder+"/Game.rgss2a").exists() or File(folder+"/Data/System.rvdata").exists() -> "rpgmvx"
            File(folder+"/Game.rgss3a").exists() or File(folder+"/Data/System.rvdata2").exists() -> "rpgmvxace"
            File(folder+"/tyrano").exists() -> "tyrano"
            File(folder+"/Game.rgss2a").exists() -> "rpgmvx"
            // A bare index.html counts as "rpgmmv" and is checked before main.html, so a folder
            // with both files is reported as "rpgmmv".
            File(folder+"/index.html").exists() -> "rpgmmv"
            File(folder+"/main.html").exists() -> "html"
            else -> ""
        }
    }

    /**
     * Gives fixed types for scripts and web fonts and asks MimeTypeMap for every other extension,
     * which can return null. The fixed cases match only these exact lower-case extensions.
     */
    fun getMimeType(file: File): String? {
        return when {
            file.extension.contentEquals("js") -> {
                "text/javascript"
            }
            file.extension.contentEquals("woff") -> {
                "application/font-woff"
            }
            file.extension.contentEquals("woff2") -> {
                "application/font-woff2"
            }
            file.extension.contentEquals("ttf") -> {
                "font/truetype"
            }
            file.extension.contentEquals("eot") -> {
                "application/vnd.ms-fontobject"
            }
            file.extension.contentEquals("svg") -> {
                "image/svg+xml"
            }
            else ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        }
    }

    /**
     * Turns an intercepted WebView URL into a response. App assets are matched by name first.
     * Files outside folder get an empty body. Existing files may be rewritten, and missing files
     * are retried under substitute names, then by a case-insensitive path match.
     */
    fun urlToWebResourceResponse(url: String,folder: String): WebResourceResponse {
        val path = URLDecoder.decode(url,"UTF-8").replace("file://", "").replace("\\", "/").replace("//", "/")
        val file = File(path)
        // These asset checks look at the raw URL and come before the folder check, so these names
        // are answered from any location.
        if (url.contains("JoiMV.js")) {
            return WebResourceResponse(getMimeType(file), "UTF-8", JoiPlayer.applicationContext().assets.open("JoiMV.js"))
        } else if (url.contains("NWJS.js")) {
            return WebResourceResponse(getMimeType(file), "UTF-8", JoiPlayer.applicationContext().assets.open("NWJS.js"))
        } else if (url.contains("Cheat_Menu.js")) {
            return WebResourceResponse(getMimeType(file), "UTF-8", JoiPlayer.applicationContext().assets.open("Cheat_Menu.js"))
        } else if (url.contains("Cheat_Menu.css")) {
            return WebResourceResponse(getMimeType(file), "UTF-8", JoiPlayer.applicationContext().assets.open("Cheat_Menu.css"))
        } else if (!file.canonicalPath.startsWith(File(folder).canonicalPath + File.separator)) {
            // The game's page reads only the files inside its own folder
            return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream("".toByteArray()))
        } else if (file.exists()) {
            // With local saves on, any .html request gets NWJS.js injected. Here the port is fixed
            // at 4263, unlike getFile, which takes it as a parameter. The infix and evaluates both
            // sides.
            if (url.contains(".html") and LauncherUtils.isLocalSaveEnabled()) {
                Log.d("JoiPlay", "Injecting NWJSApi")
                val reader = BufferedReader(InputStreamReader(File(file.absolutePath).inputStream()))
                try {
                    val str = StringBuffer()
                    var line : String? = reader.readLine()
                    while (line != null) {
                        if (line.indexOf("</body>") != -1) {
                            str.append("\n")
                            str.append("<script type='text/javascript' src='http://127.0.0.1:4263/NWJS.js' defer></script>")
                            str.append("\n")
                            str.append("</body>")
                            str.append("\n")
                        } else {
                            str.append(line)
                        }
                        str.append("\n")
                        line = reader.readLine()
                    }
                    return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(str.toString().toByteArray()))
                } catch (e: Exception) {
                    // If the rewrite fails, the original file is served unchanged.
                    return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath).inputStream())
                } finally {
                    reader.close()
                }
            } else if (file.absolutePath.contains("plugins.js")) {
                Log.d("JoiPlay", "Injecting Plugins")
                if(LauncherUtils.isLocalSaveEnabled()) {
                    val reader = BufferedReader(InputStreamReader(File(file.absolutePath).inputStream(), "UTF-8"))
                    try {
                        var string = reader.readText()
                        reader.close()
                        // This path registers a plugin named JoiMV, where getFile registers RwoJS.
                        // The Cheat_Menu entry follows it, ahead of the game's own plugins.
                        string = string.replaceFirst("[", "[\n{\"name\":\"JoiMV\",\"status\":true,\"description\":\"Replace StorageManager functions with JoiPlayer functions\",\"parameters\":{}},\n"+
                                "{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},\n")
                        return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(string.toByteArray()))
                    } catch (e: Exception) {
                        return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath).inputStream())
                    }
                } else {
                    val reader = BufferedReader(InputStreamReader(File(file.absolutePath).inputStream(), "UTF-8"))
                    return try {
                        var string = reader.readText()
                        // With local saves off, only the Cheat_Menu entry is prepended.
                        string = string.replaceFirst("[", "[\n{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},")
                        WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(string.toByteArray()))
                    } catch (e: Exception) {
                        WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath).inputStream())
                    } finally {
                        reader.close()
                    }
                }
            } else if (file.absolutePath.lowercase().contains("system/loading.png")) {
                // The path is lowercased first, so every capitalisation of system/loading.png maps
                // to the app's Loading.png.
                return WebResourceResponse(getMimeType(file), "UTF-8", JoiPlayer.applicationContext().assets.open("Loading.png"))
            } else {
                return WebResourceResponse(getMimeType(file), "UTF-8", file.inputStream())
            }
        } else if (file.name.contentEquals("index.html") && File(file.absolutePath.replace("index.html","main.html")).exists()) {
            return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath.replace("index.html","main.html")).inputStream())
        } else if (file.extension.contentEquals("m4a") && File(file.absolutePath.replace("m4a","ogg")).exists()) {
            return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath.replace("m4a","ogg")).inputStream())
        } else if (file.extension.contentEquals("bmp") && File(file.absolutePath.replace("bmp","png")).exists()) {
            return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath.replace("bmp","png")).inputStream())
        } else if (file.extension.contentEquals("mp4") && File(file.absolutePath.replace("mp4","webm")).exists()) {
            return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath.replace("mp4","webm")).inputStream())
        } else if (file.extension.contentEquals("rpgmvm") && File(file.absolutePath.replace("rpgmvm","rpgmvo")).exists()) {
            return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath.replace("rpgmvm","rpgmvo")).inputStream())
        } else if (file.extension.contentEquals("rpgmvo") && File(file.absolutePath.replace("rpgmvo","ogg")).exists()) {
            return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath.replace("rpgmvo","ogg")).inputStream())
        } else if (file.extension.contentEquals("rpgmvp") && File(file.absolutePath.replace("rpgmvp","png")).exists()) {
            return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath.replace("rpgmvp","png")).inputStream())
        } else if (url.contains("//") && File(file.absolutePath.replace("//","/")).exists()) {
            return WebResourceResponse(getMimeType(file), "UTF-8", File(file.absolutePath.replace("//", "/")).inputStream())
        } else {
            // The final fallback is a case-insensitive lookup over the whole folder, rebuilt on
            // each call that reaches it.
            val fileMap = getFileMap(File(folder))
            if (fileMap.containsKey(file.absolutePath.lowercase())) {
                return WebResourceResponse(getMimeType(file), "UTF-8", File(fileMap[file.absolutePath.lowercase()]).inputStream())
            } else {
                LogUtils.log("Missing file : ${file.absolutePath}", false)
                // A file that is still missing is logged and answered with an empty body, not with
                // an error status.
                return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream("".toByteArray()))
            }
        }
    }
}
