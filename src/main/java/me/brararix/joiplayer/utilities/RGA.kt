/*
 * Reads key=value game metadata from a game.cfg file, either inside a zip archive or on disk, and
 * extracts archives with zip4j. It can extract a whole archive while reporting progress to an
 * optional TextView, or extract a single entry. It also checks whether an archive is valid. The
 * methods share no state, and failures are logged through LogUtils instead of thrown. unrga runs
 * zip4j on the calling thread and blocks it until every entry is handled, so text updates are
 * posted to the main looper. Each entry path is checked against the target directory before
 * anything is written.
 */
package me.brararix.joiplayer.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import me.brararix.joiplayer.R
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.UnzipParameters
import net.lingala.zip4j.progress.ProgressMonitor
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

object RGA {

    /**
     * Only the keys title, icon, version and type are kept, and a later line overrides an earlier
     * one with the same key. Any exception discards what was read and returns an empty map.
     */
    fun getGameInfo(zF: ZipFile) : MutableMap<String, String> {
        try {
            val inputStream = zF.getInputStream(zF.getFileHeader("game.cfg"))

            val inputStreamReader = InputStreamReader(inputStream, "UTF-8")
            val br = BufferedReader(inputStreamReader)

            val data = mutableMapOf<String, String>()

            // Reading goes on only while the reader reports buffered or ready data.
            while (br.ready()) {
                val sLine = br.readLine()
                // Lines without "=" are skipped, and so is a null line at the end of the stream.
                if (sLine?.contains("=") != true)
                    continue

                // Splits on every "=", so "title=a=b" gives ["title", "a", "b"] and only "a" is
                // stored.
                val config = sLine.split("=")

                when {
                    config[0] == "title" -> data["title"] = config[1]
                    config[0] == "icon" -> data["icon"] = config[1]
                    config[0] == "version" -> data["version"] = config[1]
                    config[0] == "type" -> data["type"] = config[1]
                }
            }
            // Closed without zip4j's CRC check, which fails when reading stopped before the entry's end
            inputStream.close(true)
            return data
        } catch (e: IOException) {
            LogUtils.log("RGA : ${Log.getStackTraceString(e)}", true)
        } catch (e: Exception) {
            LogUtils.log("RGA : ${Log.getStackTraceString(e)}", true)
        }

        return mutableMapOf()
    }

    /**
     * Same parsing as the archive version; closing br also closes the FileInputStream beneath it.
     */
    fun getGameInfo(cfg: File) : MutableMap<String, String> {
        try {
            val inputStream = FileInputStream(cfg)

            val inputStreamReader = InputStreamReader(inputStream, "UTF-8")
            val br = BufferedReader(inputStreamReader)

            val data = mutableMapOf<String, String>()

            while (br.ready()) {
                val sLine = br.readLine()
                if (sLine?.contains("=") != true)
                    continue

                val config = sLine.split("=")

                when {
                    config[0] == "title" -> data["title"] = config[1]
                    config[0] == "icon" -> data["icon"] = config[1]
                    config[0] == "version" -> data["version"] = config[1]
                    config[0] == "type" -> data["type"] = config[1]
                }
            }
            br.close()
            return data
        } catch (e: IOException) {
            LogUtils.log("RGA : ${Log.getStackTraceString(e)}", true)
        } catch (e: Exception) {
            LogUtils.log("RGA : ${Log.getStackTraceString(e)}", true)
        }

        return mutableMapOf()
    }

    /**
     * Returns false only when the archive file is missing. Entries that fail are logged and
     * skipped, and the method still returns true.
     */
    fun unrga(context: Context, zF: ZipFile, dir: File, textView: TextView?): Boolean {
        if (!dir.exists())
            dir.mkdirs()

        if(!zF.file.exists()) {
            LogUtils.log("RGA : File ${zF.file.absolutePath} does not exists.", false)
            return false
        }

        LogUtils.log("RGA : Extracting ${zF.file.name}", false)

        val mainHandler = Handler(Looper.getMainLooper())

        var progress = 0f
        val fileHeaders = zF.fileHeaders
        // Counts down once for each entry handled without an exception, so its final value is the
        // number of failed entries, which is logged as the error count.
        var nbOfFile = fileHeaders.size
        // Progress is measured in compressed bytes against the archive's file length; after
        // entries with 2 MB compressed in a 10 MB archive, it shows 20.00.
        val totalProgress = zF.file.length().toFloat()

        val unzipParameters = UnzipParameters()
        unzipParameters.setIgnoreAllFileAttributes(false)
        unzipParameters.setIgnoreArchiveFileAttribute(false)
        unzipParameters.setIgnoreDateTimeAttributes(false)
        unzipParameters.setIgnoreHiddenFileAttribute(false)
        unzipParameters.setIgnoreReadOnlyFileAttribute(false)
        unzipParameters.setIgnoreSystemFileAttribute(false)

        // Synchronous mode makes extractFile do its work on this thread before the busy-wait
        // below.
        zF.isRunInThread = false

        val extractionError = mutableListOf<String>()

        // Compressed bytes of the entries extracted so far
        var extractedSize = 0f

        fileHeaders.forEach { fileHeader ->
            val fh = fileHeader as FileHeader

            // Re-decode the name as UTF-8 when the header is not flagged as UTF-8 (zip4j read it as Cp850)
            var fileNameUTF8: String = fh.fileName
            if(!fh.isFileNameUTF8Encoded)
                fileNameUTF8 = String(fh.fileName.toByteArray(charset("Cp850")), Charsets.UTF_8)

            // Computed before the current entry is added, so the displayed value trails by one
            // entry and the first file shows 0.00.
            progress = (extractedSize / totalProgress) * 100

            try {
                // Rejects names such as "../x" that resolve outside dir.
                if (!isInsideDir(dir, fileNameUTF8))
                    throw IOException("Entry path is outside of ${dir.absolutePath}")

                if (!fh.isDirectory) {
                    zF.extractFile(fh, dir.absolutePath, unzipParameters, fileNameUTF8)
                    while (zF.progressMonitor.state == ProgressMonitor.STATE_BUSY);

                    // Replaces the VALUE placeholder in the string resource with the percentage.
                    mainHandler.post { textView?.text = context.resources.getString(R.string.extracting).replace("VALUE", String.format("%.2f", progress)) }

                    extractedSize += fh.compressedSize.toFloat()
                    nbOfFile--
                } else {
                    File("${dir.absolutePath}${File.separator}$fileNameUTF8").mkdirs()
                    nbOfFile--
                }
            } catch (e: Exception) {
                // Records the raw header name, not the UTF-8 decoded one.
                extractionError.add(fh.fileName)
                LogUtils.log("Could not extract : ${fh.fileName}. Exception : ${e.message}", false)
            }
        }

        if(extractionError.isNotEmpty())
            LogUtils.log("RGA : Could not extract ${extractionError.size} file(s)", false)

        LogUtils.log("RGA : File ${zF.file.absolutePath} extracted. "+ "Error count = $nbOfFile", false)
        return true
    }

    /**
     * Deletes any existing destination first. The entry is written under destination's parent
     * directory by zip4j using the entry's own name, so destination picks the directory and the
     * file to delete.
     */
    fun extractFile(uri: String, zF: ZipFile, destination: File): Boolean {
        if(!zF.file.exists()) {
            LogUtils.log("RGA : File ${zF.file.absolutePath} does not exists.", false)
            return false
        }

        if (destination.exists())
            destination.delete()

        if (!destination.parentFile.exists())
            destination.parentFile.mkdirs()

        try {
            // While another extraction holds this instance busy, a separate ZipFile over the same
            // file is used.
            if(zF.progressMonitor.state == ProgressMonitor.STATE_BUSY) {
                LogUtils.log("RGA : Zip4j is busy. Creating new ZipFile to extract file.", false)
                val z = ZipFile(zF.file)
                z.extractFile(uri, destination.parentFile.absolutePath)
            } else zF.extractFile(uri, destination.parentFile.absolutePath)
        } catch (e: Exception) {
            LogUtils.log("RGA : ${Log.getStackTraceString(e)}", true)
            return false
        }

        LogUtils.log("RGA : File ${destination.absolutePath} extracted.", false)
        return true
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator keeps "/a/game2" from
     * counting as inside "/a/game".
     */
    private fun isInsideDir(dir: File, name: String): Boolean {
        val basePath = dir.canonicalFile.path
        val targetPath = File(dir, name).canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath == basePath || targetPath.startsWith(prefix)
    }

    /**
     * Any exception is treated as an invalid archive.
     */
    fun isValid(zF: ZipFile) : Boolean {
        return try {
            zF.isValidZipFile
        } catch (e: Exception) {
            LogUtils.log("RGA : ${Log.getStackTraceString(e)}", true)
            false
        }
    }
}
