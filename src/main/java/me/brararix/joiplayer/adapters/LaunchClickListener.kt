/*
 * Turns a click on one game entry into the launch of a player activity for that game. onClick
 * first builds launch options from defaults, then overwrites any that appear in the stored
 * "settings" map read through Paper. It then picks a target by testing the game's type string in a
 * fixed order. The first group of types (external, rpgmxp, rpgmvx, rpgmvxace, renpy) launches
 * without checking the game file; every other type needs item.file to exist. Each target gets an
 * Intent whose extras copy the option values. Targets reached by an action string report a missing
 * plugin through the adapter, or show an error dialog, when startActivity fails.
 */
package me.brararix.joiplayer.adapters

import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.View
import co.metalab.asyncawait.async
import com.afollestad.materialdialogs.MaterialDialog
import io.paperdb.Paper
import java.io.File
import java.io.IOException
import me.brararix.joiplayer.R
import me.brararix.joiplayer.activities.LFActivity
import me.brararix.joiplayer.activities.NWJSActivity
import me.brararix.joiplayer.models.Game
import me.brararix.joiplayer.tyrano.MainActivity
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.views.JoiDialog
import org.renpy.android.PythonSDLActivity

/**
 * Click handler for one game row: the game's folder (srcDir) and its data folder (fDir) are fixed
 * when the card is bound.
 */
class LaunchClickListener(
        private val listAdapter: GameListAdapter,
        private val item: Game,
        private val id: String,
        private val srcDir: String?,
        private val fDir: String,
        private val holder: GameListAdapter.GLViewHolder
) : View.OnClickListener {
        /**
         * Every launch path below reads the local option variables, so the stored settings are
         * applied before any branching. Settings are re-read on every click, so a change to them
         * takes effect at the next launch without rebinding the row.
         */
        override fun onClick(view: View) {
                LogUtils.log("Launcher : Launching ${item.title}", true)
                // These are the default key codes for the on-screen buttons, and each is replaced
                // only when the settings map holds a key of the same name. Only the NWJSActivity
                // launches receive aKeyCode and bKeyCode. The other targets get c, x, y and z,
                // except the xenpy path, which gets only x and y.
                var cKeyCode = KeyEvent.KEYCODE_C
                var xKeyCode = KeyEvent.KEYCODE_ENTER
                var yKeyCode = KeyEvent.KEYCODE_Y
                var zKeyCode = KeyEvent.KEYCODE_Z

                // Button opacity and scale are kept as strings here and sent as String extras. A
                // stored value must therefore be a String for the cast below to succeed.
                var btnOpacity = "100"

                var btnScale = "1.0"

                var aKeyCode = KeyEvent.KEYCODE_ESCAPE
                var bKeyCode = KeyEvent.KEYCODE_B
                // This is the inverse of the stored "usesystemwebview" flag. With no stored value,
                // html games go to the in-app NWJSActivity.
                var useCrosswalk = false
                // The rendering flags from smoothScaling to pathCache are forwarded only to the
                // rpgmxp, rpgmvx and rpgmvxace plugin launches.
                var smoothScaling = true
                // The three renpy flags are stored under underscore keys such as "renpy_hw_video".
                // Only the in-app renpy launch on API levels above 18 forwards them.
                var renpyHwVideo = false
                var renpyDeveloper = false
                var renpyAutosave = false
                var vsync = true
                var frameSkip = false
                var solidFonts = false
                var maxTextureSize = false
                var pathCache = true


                // When the "settings" key is absent, every default above stands. When it is
                // present, each option is overwritten on its own, so a map holding only "vsync"
                // changes vsync and leaves the rest at their defaults.
                if (Paper.book().contains("settings")) {
                        try {
                                // Entries are cast without type checks, so each stored value must
                                // have the type used here: Int for key codes, String for opacity
                                // and scale, and Boolean for the flags. A value of another type
                                // throws ClassCastException, which the IOException handler below
                                // does not catch.
                                var map = Paper.book().read<Map<String, Any>>("settings")
                                // Each key is tested with containsKey before its cast, so an
                                // absent key never reaches a cast. A key that is present but holds
                                // null still fails the cast to a non-null type.
                                if (map.containsKey("aKeyCode")) {
                                        aKeyCode = map["aKeyCode"] as Int
                                }
                                if (map.containsKey("bKeyCode")) {
                                        bKeyCode = map["bKeyCode"] as Int
                                }
                                if (map.containsKey("cKeyCode")) {
                                        cKeyCode = map["cKeyCode"] as Int
                                }
                                if (map.containsKey("xKeyCode")) {
                                        xKeyCode = map["xKeyCode"] as Int
                                }
                                if (map.containsKey("yKeyCode")) {
                                        yKeyCode = map["yKeyCode"] as Int
                                }
                                if (map.containsKey("zKeyCode")) {
                                        zKeyCode = map["zKeyCode"] as Int
                                }
                                if (map.containsKey("btnOpacity")) {
                                        btnOpacity = map["btnOpacity"] as String
                                }
                                if (map.containsKey("btnScale")) {
                                        btnScale = map["btnScale"] as String
                                }
                                if (map.containsKey("usesystemwebview")) {
                                        // For example, a stored usesystemwebview of false gives
                                        // useCrosswalk true, which sends html games to the
                                        // crosswalk plugin instead of NWJSActivity.
                                        useCrosswalk = !(map["usesystemwebview"] as Boolean)
                                }
                                if (map.containsKey("smoothScaling")) {
                                        smoothScaling = map["smoothScaling"] as Boolean
                                }
                                if (map.containsKey("vsync")) {
                                        vsync = map["vsync"] as Boolean
                                }
                                if (map.containsKey("frameSkip")) {
                                        frameSkip = map["frameSkip"] as Boolean
                                }
                                if (map.containsKey("solidFonts")) {
                                        solidFonts = map["solidFonts"] as Boolean
                                }
                                if (map.containsKey("maxTextureSize")) {
                                        maxTextureSize = map["maxTextureSize"] as Boolean
                                }
                                if (map.containsKey("pathCache")) {
                                        pathCache = map["pathCache"] as Boolean
                                }
                                if (map.containsKey("renpy_autosave")) {
                                        renpyAutosave = map["renpy_autosave"] as Boolean
                                }
                                if (map.containsKey("renpy_developer")) {
                                        renpyDeveloper = map["renpy_developer"] as Boolean
                                }
                                if (map.containsKey("renpy_hw_video")) {
                                        renpyHwVideo = map["renpy_hw_video"] as Boolean
                                }
                        } catch (e: IOException) {
                                // The stack trace is logged and the launch goes on. Values
                                // assigned before the failure are kept, and the rest keep their
                                // defaults.
                                LogUtils.log("Launcher : ${Log.getStackTraceString(e)}", true)
                        }
                }

                // Types in this group are launched without checking that the game file exists. A
                // null type makes every test fall back to false and leads to the else branch. For
                // example, type "external html" enters here through "external" and later reaches
                // the html test.
                if (item.type?.contains("external")?:false  || item.type?.contains("rpgmxp")?:false  || item.type?.contains("rpgmvx")?:false || item.type?.contains("rpgmvxace")?:false || item.type?.contains("renpy")?:false) {
                        // Inside the group, order decides the target. renpy is tested first, then
                        // rpgmxp by substring, then rpgmvx and rpgmvxace by exact match after
                        // removing spaces, then html by substring. For example, "rpgm vx" becomes
                        // "rpgmvx" and launches the rpgmvx plugin. A type that passes the group
                        // test but matches none of these, such as plain "external", starts no
                        // activity.
                        if (item.type?.contains("renpy")?:false) {
                                // Above API 18 (JELLY_BEAN_MR2), the bundled PythonSDLActivity is
                                // started by class. At API 18 and below, the game is handed to a
                                // separate activity found by its action string.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        //API >18
                                        val intent = Intent(view.context, PythonSDLActivity::class.java)
                                        // This path sends the game location as item.file in
                                        // "rgaPath", not srcDir. It is the only launch that
                                        // forwards the three renpy_* flags.
                                        intent.action = "android.intent.action.MAIN"
                                        intent.putExtra("id", id)
                                        intent.putExtra("rgaPath", item.file)
                                        intent.putExtra("cKeyCode", cKeyCode)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("zKeyCode", zKeyCode)
                                        intent.putExtra("btnOpacity", btnOpacity)
                                        intent.putExtra("btnScale", btnScale)
                                        intent.putExtra("renpy_autosave", renpyAutosave)
                                        intent.putExtra("renpy_developer", renpyDeveloper)
                                        intent.putExtra("renpy_hw_video", renpyHwVideo)
                                        view.context.startActivity(intent)
                                }else{
                                        //API <= 18
                                        try {
                                                // This is an implicit intent matched by action name.
                                                // If no installed app declares that action,
                                                // startActivity throws ActivityNotFoundException,
                                                // and the catch turns it into a missing-plugin
                                                // notice for "renpylegacy". FLAG_ACTIVITY_NEW_TASK
                                                // lets the activity start in its own task.
                                                val intent = Intent("me.brararix.joiplayer.renpylegacy.MainActivity")
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                intent.putExtra("id", id)
                                                intent.putExtra("rgaPath", item.file)
                                                intent.putExtra("cKeyCode", cKeyCode)
                                                intent.putExtra("xKeyCode", xKeyCode)
                                                intent.putExtra("yKeyCode", yKeyCode)
                                                intent.putExtra("zKeyCode", zKeyCode)
                                                intent.putExtra("btnOpacity", btnOpacity)
                                                intent.putExtra("btnScale", btnScale)
                                                view.context.startActivity(intent)
                                        } catch (e: Exception) {
                                                // The catch covers any exception raised while
                                                // building or starting the intent, not only a
                                                // missing handler. The stack trace is logged after
                                                // showMissingPlugin returns.
                                                listAdapter.showMissingPlugin(view.context, "renpylegacy")
                                                LogUtils.log("Launcher : ${Log.getStackTraceString(e)}", true)
                                        }

                                }
                        }else if (item.type?.contains("rpgmxp")?:false){
                                // rpgmxp is matched by substring, so a type such as "external
                                // rpgmxp" also lands here. Both "gameFolder" and "rgaPath" carry
                                // srcDir, the game's folder, rather than item.file.
                                try {
                                        val intent = Intent("me.brararix.joiplayer.rpgmxp.MainActivity")
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        intent.putExtra("gameFolder", srcDir)
                                        intent.putExtra("rgaPath", srcDir)
                                        intent.putExtra("cKeyCode", cKeyCode)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("zKeyCode", zKeyCode)
                                        intent.putExtra("btnOpacity", btnOpacity)
                                        intent.putExtra("btnScale", btnScale)
                                        intent.putExtra("smoothScaling",smoothScaling)
                                        intent.putExtra("vsync",vsync)
                                        intent.putExtra("frameSkip",frameSkip)
                                        intent.putExtra("solidFonts",solidFonts)
                                        // The plugin receives the maxTextureSize setting under the
                                        // extra name "forcedDim".
                                        intent.putExtra("forcedDim",maxTextureSize)
                                        intent.putExtra("pathCache",pathCache)
                                        // The runtime archive path is fixed at the root of
                                        // external storage plus "/RTPXP.zip". The launcher passes
                                        // the path without checking that the file exists.
                                        intent.putExtra("rtpPath", Environment.getExternalStorageDirectory().absolutePath +"/RTPXP.zip")
                                        view.context.startActivity(intent)
                                }catch (e: Exception){
                                        listAdapter.showMissingPlugin(view.context, "rpgmxp")
                                        LogUtils.log("Launcher : ${Log.getStackTraceString(e)}", true)

                                }
                        }else if ((item.type?:"").replace(" ","").contentEquals("rpgmvx")){
                                // This is reached only when the type, with spaces removed, equals
                                // "rpgmvx" exactly. The intent matches the rpgmxp one except for
                                // the action name and the "/RTPVX.zip" archive path.
                                try {
                                        val intent = Intent("me.brararix.joiplayer.rpgmvx.MainActivity")
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        intent.putExtra("gameFolder", srcDir)
                                        intent.putExtra("rgaPath", srcDir)
                                        intent.putExtra("cKeyCode", cKeyCode)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("zKeyCode", zKeyCode)
                                        intent.putExtra("btnOpacity", btnOpacity)
                                        intent.putExtra("btnScale", btnScale)
                                        intent.putExtra("smoothScaling",smoothScaling)
                                        intent.putExtra("vsync",vsync)
                                        intent.putExtra("frameSkip",frameSkip)
                                        intent.putExtra("solidFonts",solidFonts)
                                        intent.putExtra("forcedDim",maxTextureSize)
                                        intent.putExtra("pathCache",pathCache)
                                        intent.putExtra("rtpPath", Environment.getExternalStorageDirectory().absolutePath + "/RTPVX.zip")
                                        view.context.startActivity(intent)
                                }catch (e: Exception){
                                        listAdapter.showMissingPlugin(view.context, "rpgmvx")
                                        LogUtils.log("Launcher : ${Log.getStackTraceString(e)}", true)
                                }
                        }else if ((item.type?:"").replace(" ","").contentEquals("rpgmvxace")){
                                // This is reached only for an exact "rpgmvxace" after removing
                                // spaces. The extras match the rpgmvx launch, with "/RTPVXACE.zip"
                                // as the archive path and "rpgmvxace" as the plugin name in the
                                // failure notice.
                                try {
                                        val intent = Intent("me.brararix.joiplayer.rpgmvxace.MainActivity")
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        intent.putExtra("gameFolder", srcDir)
                                        intent.putExtra("rgaPath", srcDir)
                                        intent.putExtra("cKeyCode", cKeyCode)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("zKeyCode", zKeyCode)
                                        intent.putExtra("btnOpacity", btnOpacity)
                                        intent.putExtra("btnScale", btnScale)
                                        intent.putExtra("smoothScaling",smoothScaling)
                                        intent.putExtra("vsync",vsync)
                                        intent.putExtra("frameSkip",frameSkip)
                                        intent.putExtra("solidFonts",solidFonts)
                                        intent.putExtra("forcedDim",maxTextureSize)
                                        intent.putExtra("pathCache",pathCache)
                                        intent.putExtra("rtpPath", Environment.getExternalStorageDirectory().absolutePath + "/RTPVXACE.zip")
                                        view.context.startActivity(intent)
                                }catch (e: Exception){
                                        listAdapter.showMissingPlugin(view.context, "rpgmvxace")
                                        LogUtils.log("Launcher : ${Log.getStackTraceString(e)}", true)

                                }
                        }else if (item.type?.contains("html")?:false){
                                // In this group, html games go to the crosswalk plugin with
                                // external=true and uselocalsaves=true when useCrosswalk is set.
                                // Otherwise NWJSActivity is started by class, with no plugin
                                // check.
                                if(useCrosswalk) {
                                        try {
                                                val intent = Intent("me.brararix.joiplayer.crosswalk.MainActivity")
                                                intent.putExtra("rgaPath", item.file)
                                                intent.putExtra("id", id)
                                                intent.putExtra("external", true)
                                                intent.putExtra("uselocalsaves", true)
                                                intent.putExtra("cKeyCode", cKeyCode)
                                                intent.putExtra("xKeyCode", xKeyCode)
                                                intent.putExtra("yKeyCode", yKeyCode)
                                                intent.putExtra("zKeyCode", zKeyCode)
                                                intent.putExtra("btnOpacity", btnOpacity)
                                                intent.putExtra("btnScale", btnScale)
                                                view.context.startActivity(intent)
                                        }catch (e: Exception){
                                                // Unlike the other plugin launches, this failure is
                                                // not logged; only the missing-plugin notice is
                                                // shown.
                                                listAdapter.showMissingPlugin(view.context, "crosswalk")
                                        }
                                }else{
                                        // NWJSActivity receives item.file as both "file" and
                                        // "rgaPath", and srcDir as "gameFolder". Among the targets
                                        // in this group, it is the only one that gets aKeyCode and
                                        // bKeyCode.
                                        val intent = Intent(view.context, NWJSActivity::class.java)
                                        intent.putExtra("file", item.file)
                                        intent.putExtra("gameFolder", srcDir)
                                        intent.putExtra("rgaPath", item.file)
                                        intent.putExtra("id", id)
                                        intent.putExtra("aKeyCode", aKeyCode)
                                        intent.putExtra("bKeyCode", bKeyCode)
                                        intent.putExtra("cKeyCode", cKeyCode)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("zKeyCode", zKeyCode)
                                        intent.putExtra("external", true)
                                        intent.putExtra("btnOpacity", btnOpacity)
                                        intent.putExtra("btnScale", btnScale)
                                        view.context.startActivity(intent)
                                }
                        }
                }else {
                        // Every type outside the first group needs the game file to exist. A
                        // missing file skips all launches and shows the game_not_found dialog.
                        // From here on, item.type is read with !!, so it must be non-null whenever
                        // the file exists.
                        if (File(item.file).exists()) {
                                // The checks below run in order and mostly test substrings, so the
                                // first match wins. For example, a type containing both "html" and
                                // "tyrano" takes the html path. Only "visionaire" is an exact test
                                // after removing spaces, and anything else falls through to the
                                // action built from the type.
                                LogUtils.log("Launcher : Game type = ${item.type}", true)
                                LogUtils.log("Launcher : File Location = ${item.file}", true)
                                //activity select
                                if (item.type!!.contains("xenpy")) {
                                        //start renpy
                                        val intent = Intent(view.context, PythonSDLActivity::class.java)
                                        // The xenpy path passes the file as "expansionFile" as
                                        // well as "rgaPath". It sends only the x and y key codes
                                        // plus the button settings, without the c and z codes or
                                        // any renpy flags.
                                        intent.action = "android.intent.action.MAIN"
                                        intent.putExtra("expansionFile", item.file)
                                        intent.putExtra("rgaPath", item.file)
                                        intent.putExtra("id", id)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("btnScale", btnScale)
                                        intent.putExtra("btnOpacity", btnOpacity)
                                        view.context.startActivity(intent)
                                } else if (item.type!!.contains("html")) {
                                        //start nwjs
                                        if(useCrosswalk) {
                                                // This uses the same crosswalk and NWJSActivity
                                                // split as the first group. The crosswalk intent
                                                // here also carries srcDir as "gameFolder" and sets
                                                // external=false.
                                                try {
                                                        val intent = Intent("me.brararix.joiplayer.crosswalk.MainActivity")
                                                        intent.putExtra("rgaPath", item.file)
                                                        intent.putExtra("id", id)
                                                        intent.putExtra("gameFolder", srcDir)
                                                        intent.putExtra("external", false)
                                                        intent.putExtra("uselocalsaves", true)
                                                        intent.putExtra("cKeyCode", cKeyCode)
                                                        intent.putExtra("xKeyCode", xKeyCode)
                                                        intent.putExtra("yKeyCode", yKeyCode)
                                                        intent.putExtra("zKeyCode", zKeyCode)
                                                        intent.putExtra("btnOpacity", btnOpacity)
                                                        intent.putExtra("btnScale", btnScale)
                                                        view.context.startActivity(intent)
                                                }catch (e: Exception){
                                                        listAdapter.showMissingPlugin(view.context, "crosswalk")
                                                }
                                        }else{
                                                // The extras are the same as the first group's
                                                // NWJSActivity launch except that external is false.
                                                // The order of putExtra calls differs, but extras
                                                // are keyed by name, so order has no effect.
                                                val intent = Intent(view.context, NWJSActivity::class.java)
                                                intent.putExtra("file", item.file)
                                                intent.putExtra("id", id)
                                                intent.putExtra("gameFolder", srcDir)
                                                intent.putExtra("rgaPath", item.file)
                                                intent.putExtra("aKeyCode", aKeyCode)
                                                intent.putExtra("bKeyCode", bKeyCode)
                                                intent.putExtra("cKeyCode", cKeyCode)
                                                intent.putExtra("xKeyCode", xKeyCode)
                                                intent.putExtra("yKeyCode", yKeyCode)
                                                intent.putExtra("zKeyCode", zKeyCode)
                                                intent.putExtra("external", false)
                                                intent.putExtra("btnOpacity", btnOpacity)
                                                intent.putExtra("btnScale", btnScale)
                                                view.context.startActivity(intent)
                                        }
                                } else if (item.type!!.contains("tyrano")) {
                                        //start tyrano
                                        val intent = Intent(view.context, MainActivity::class.java)
                                        // The tyrano MainActivity is started by class, so it needs
                                        // no plugin check. It gets the file as both "file" and
                                        // "rgaPath", with external=false.
                                        intent.putExtra("file", item.file)
                                        intent.putExtra("id", id)
                                        intent.putExtra("rgaPath", item.file)
                                        intent.putExtra("cKeyCode", cKeyCode)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("zKeyCode", zKeyCode)
                                        intent.putExtra("external", false)
                                        intent.putExtra("btnOpacity", btnOpacity)
                                        intent.putExtra("btnScale", btnScale)
                                        view.context.startActivity(intent)
                                } else if (item.type!!.contains("flash")) {
                                        try {
                                                // Flash games go to the plugin action built on
                                                // "as3". A failure is therefore reported as missing
                                                // plugin "as3", not "flash".
                                                val intent = Intent("me.brararix.joiplayer.as3.MainActivity")
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                intent.putExtra("rgaPath", item.file)
                                                intent.putExtra("btnOpacity", btnOpacity)
                                                intent.putExtra("cKeyCode", cKeyCode)
                                                intent.putExtra("xKeyCode", xKeyCode)
                                                intent.putExtra("yKeyCode", yKeyCode)
                                                intent.putExtra("zKeyCode", zKeyCode)
                                                intent.putExtra("btnScale", btnScale)
                                                view.context.startActivity(intent)
                                        } catch (e: Exception) {
                                                listAdapter.showMissingPlugin(view.context, "as3")
                                                LogUtils.log("Launcher : ${Log.getStackTraceString(e)}", true)
                                        }
                                } else if (item.type!!.contains("interactiveporn")) {
                                        // LFActivity receives the file, the id and the c, x, y and
                                        // z key codes, but no button opacity or scale extras.
                                        val intent = Intent(view.context, LFActivity::class.java)
                                        intent.putExtra("file", item.file)
                                        intent.putExtra("id", id)
                                        intent.putExtra("rgaPath", item.file)
                                        intent.putExtra("cKeyCode", cKeyCode)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("zKeyCode", zKeyCode)
                                        view.context.startActivity(intent)
                                } else if (item.type!!.contains("rpgmmv")) {
                                        //start rpgmmv
                                        val intent = Intent(view.context, NWJSActivity::class.java)
                                        // rpgmmv goes to NWJSActivity like html, and it
                                        // additionally forwards the raw type string under "type".
                                        // No other launch in this method does that.
                                        intent.putExtra("file", item.file)
                                        intent.putExtra("gameFolder", srcDir)
                                        intent.putExtra("id", id)
                                        intent.putExtra("type", item.type)
                                        intent.putExtra("rgaPath", item.file)
                                        intent.putExtra("aKeyCode", aKeyCode)
                                        intent.putExtra("bKeyCode", bKeyCode)
                                        intent.putExtra("cKeyCode", cKeyCode)
                                        intent.putExtra("xKeyCode", xKeyCode)
                                        intent.putExtra("yKeyCode", yKeyCode)
                                        intent.putExtra("zKeyCode", zKeyCode)
                                        intent.putExtra("btnOpacity", btnOpacity)
                                        intent.putExtra("btnScale", btnScale)
                                        view.context.startActivity(intent)

                                } else if (item.type!!.replace(" ", "").contentEquals("visionaire")) {
                                        //start visionaire
                                        val pDialog = JoiDialog(view.context)
                                        // Nothing in this method closes this dialog. The dialog is
                                        // handed to launchVisionaire inside the async block below.
                                        pDialog.icon = R.mipmap.joi_default
                                        pDialog.message = view.context.resources.getString(R.string.starting_game)
                                        // The dialog is shown before the async block starts, and
                                        // the dialog itself is passed to launchVisionaire along
                                        // with the launch options.
                                        pDialog.show()
                                        listAdapter.async {
                                                // launchVisionaire receives fDir, the data folder,
                                                // rather than srcDir. It also gets the key codes,
                                                // the button settings and the adapter itself.
                                                launchVisionaire(item, fDir, view, pDialog, cKeyCode, xKeyCode, yKeyCode, zKeyCode, btnOpacity, btnScale, listAdapter)
                                        }
                                } else {
                                        try {
                                                // The action is built from the raw type string. For
                                                // example, type "foo" gives
                                                // "me.brararix.joiplayer.foo.MainActivity". If no
                                                // installed activity handles that action,
                                                // startActivity throws, and the catch below reports
                                                // the type as unknown.
                                                val appIntent = "me.brararix.joiplayer.${item.type!!}.MainActivity"
                                                val intent = Intent(appIntent)
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                // Unlike the typed launches above, this fallback
                                                // passes fDir as "gameFolder". It always sends the
                                                // "/RTPVXACE.zip" archive path, whatever the type.
                                                intent.putExtra("gameFolder", fDir)
                                                intent.putExtra("rgaPath", item.file)
                                                intent.putExtra("cKeyCode", cKeyCode)
                                                intent.putExtra("xKeyCode", xKeyCode)
                                                intent.putExtra("yKeyCode", yKeyCode)
                                                intent.putExtra("zKeyCode", zKeyCode)
                                                intent.putExtra("btnOpacity", btnOpacity)
                                                intent.putExtra("btnScale", btnScale)
                                                intent.putExtra("rtpPath", Environment.getExternalStorageDirectory().absolutePath + "/RTPVXACE.zip")
                                                view.context.startActivity(intent)
                                        } catch (e: Exception) {
                                                // Any exception from this block, including a missing
                                                // handler, is reported as an unknown game type. No
                                                // stack trace is logged on this path.
                                                LogUtils.log("Launcher : Unknown game type.", false)
                                                MaterialDialog(view.context)
                                                        .title(R.string.error)
                                                        .message(R.string.error_type)
                                                        .positiveButton(R.string.ok){

                                                        }
                                                        .show()
                                        }
                                }
                        } else {
                                //file does not exist
                                LogUtils.log("Launcher : Game file does not exist.", false)
                                // This dialog is built on holder.itemView.context, the bound row's
                                // context, rather than the clicked view's context. The OK callback
                                // is empty, so pressing it adds no further action.
                                MaterialDialog(holder.itemView.context)
                                        .title(R.string.error)
                                        .message(R.string.game_not_found)
                                        .positiveButton(R.string.ok){

                                        }
                                        .show()
                        }
                }
        }
}
