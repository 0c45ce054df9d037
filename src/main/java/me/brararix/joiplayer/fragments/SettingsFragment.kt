/*
 * Builds a settings screen of collapsible sections holding switches and spinners. It fills them
 * from a map that Paper stores under "settings", and writes them back when the save button is
 * tapped. onCreateView first resolves initRGADir, then loads each control from the stored map; on
 * first run it sets defaults and stores them at once, so later loads take the stored-map path. Key
 * bindings are stored as Android key codes but shown as names without the "KEYCODE_" prefix, and
 * save turns the chosen name back into a code. Save also updates the presence-only "searchonstart"
 * flag, swaps which of two launcher components is enabled, and may store masterPass under
 * "password".
 */
package me.brararix.joiplayer.fragments

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.metalab.asyncawait.async
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import java.io.File
import me.brararix.joiplayer.R
import me.brararix.joiplayer.activities.MainActivity
import me.brararix.joiplayer.utilities.Constants
import me.brararix.joiplayer.utilities.LogUtils

/**
 * Every control reference is a local of onCreateView that the click listeners capture, so each
 * listener acts on the views of the inflation that created it.
 */
class SettingsFragment: Fragment() {

    var hwvideo = false
    var autosave = false
    var solidFonts = false
    var frameSkip = false
    var maxTextureSize = false
    var smoothScaling = true
    var vsync = true
    /**
     * Read by the save handler, which writes it under "password" only when it is not blank; an
     * empty or whitespace-only value leaves any stored password as it was.
     */
    var masterPass = ""
    var pathCache = true
    var developer = false
    var webGL = true
    /**
     * This is assigned in onCreateView from the stored "rgadir" entry, or from the external
     * storage root when none is stored. It is read when defaults are written, when the directory label is
     * filled, and on save. Reading a lateinit property before assignment throws.
     */
    internal lateinit var initRGADir: File

    /**
     * Inflates the layout, looks up every control, collapses all sections, fills the controls from
     * storage, then attaches the listeners and returns the view. Storage is read before any
     * listener is attached, so the save handler starts from controls already showing the loaded
     * values.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // framework adds the returned view itself.
        val view = inflater.inflate(R.layout.layout_settings_fragment, container, false)

        val appSetsLay = view.findViewById<LinearLayout>(R.id.appSetsLay)
        val gameSetLay = view.findViewById<LinearLayout>(R.id.gameSetLay)
        val renpySetLay = view.findViewById<LinearLayout>(R.id.renpySetLay)
        val rpgmSetLay = view.findViewById<LinearLayout>(R.id.rpgmSetLay)
        val gamepadSetLay = view.findViewById<LinearLayout>(R.id.gamepadSetLay)

        val appSetsTitle = view.findViewById<RelativeLayout>(R.id.appSetsTitle)
        val gameSetsTitle = view.findViewById<RelativeLayout>(R.id.gameSetsTitle)
        val renpySetsTitle = view.findViewById<RelativeLayout>(R.id.renpySetsTitle)
        val rpgmSetsTitle = view.findViewById<RelativeLayout>(R.id.rpgmSetsTitle)
        val gamepadSetsTitle = view.findViewById<RelativeLayout>(R.id.gamepadSetsTitle)

        val appSetsBtn = view.findViewById<ImageButton>(R.id.appSetsBtn)
        val gameSetsBtn = view.findViewById<ImageButton>(R.id.gameSetsBtn)
        val renpySetsBtn = view.findViewById<ImageButton>(R.id.renpySetsBtn)
        val rpgmSetsBtn = view.findViewById<ImageView>(R.id.rpgmSetsBtn)
        val gamepadSetsBtn = view.findViewById<ImageButton>(R.id.gamepadSetsBtn)

        val saveBtn = view.findViewById<FloatingActionButton>(R.id.saveBtn)
        val passButton = view.findViewById<Button>(R.id.passButton)

        val hideSwitch = view.findViewById<Switch>(R.id.hideSwitch)
        val webviewSwitch = view.findViewById<Switch>(R.id.webviewSwitch)
        val localSaveSwitch = view.findViewById<Switch>(R.id.localSaveSwitch)
        val webglSwitch = view.findViewById<Switch>(R.id.webglSwitch)
        val searchOnStartSwitch = view.findViewById<Switch>(R.id.searchOnStartSwitch)

        val deskmodeSwitch = view.findViewById<Switch>(R.id.deskmodeSwitch)
        val experimentalSwitch = view.findViewById<Switch>(R.id.experimentalSwitch)
        val smoothScalingSwitch = view.findViewById<Switch>(R.id.smoothScalingSwitch)
        val vsyncSwitch = view.findViewById<Switch>(R.id.vsyncSwitch)
        val frameSkipSwitch = view.findViewById<Switch>(R.id.frameSkipSwitch)
        val solidFontsSwitch = view.findViewById<Switch>(R.id.solidFontsSwitch)
        val maxTextureSizeSwitch = view.findViewById<Switch>(R.id.maxTextureSizeSwitch)
        val pathCacheSwitch = view.findViewById<Switch>(R.id.pathCacheSwitch)

        val autosaveSwitch = view.findViewById<Switch>(R.id.autosaveSwitch)
        val devmodeSwitch = view.findViewById<Switch>(R.id.devmodeSwitch)
        val hwvideoSwitch = view.findViewById<Switch>(R.id.hwvideoSwitch)

        val xSpinner = view.findViewById<MaterialSpinner>(R.id.xKeyCodeSpinner)
        val ySpinner = view.findViewById<MaterialSpinner>(R.id.yKeyCodeSpinner)
        val zSpinner = view.findViewById<MaterialSpinner>(R.id.zKeyCodeSpinner)
        val aSpinner = view.findViewById<MaterialSpinner>(R.id.aKeyCodeSpinner)
        val bSpinner = view.findViewById<MaterialSpinner>(R.id.bKeyCodeSpinner)
        val cSpinner = view.findViewById<MaterialSpinner>(R.id.cKeyCodeSpinner)
        val btnSpinner = view.findViewById<MaterialSpinner>(R.id.btnOpSpinner)
        val btnScaleSpinner = view.findViewById<MaterialSpinner>(R.id.btnScaleSpinner)

        val gameDirBtn = view.findViewById<Button>(R.id.gameDirBtn)
        val gameDirText = view.findViewById<TextView>(R.id.gameDirText)


        // All five sections start collapsed. The title listeners below switch between GONE and
        // VISIBLE, so the first tap on any title expands its section.
        appSetsLay.visibility = View.GONE
        gameSetLay.visibility = View.GONE
        renpySetLay.visibility = View.GONE
        rpgmSetLay.visibility = View.GONE
        gamepadSetLay.visibility = View.GONE

        // An exception reaching the catch of this block is logged with its stack trace rather than
        // rethrown, so the screen is still returned.
        try {
            async {
                // Sets initRGADir before the defaults and the directory label below read it. If
                // stored settings lack "rgadir", it starts at the external storage root.
                if (Paper.book().contains("settings")) {
                    // The stored value is read back as a String-keyed map of mixed values.
                    // Booleans, Ints and Strings share it, so each read below casts to the type
                    // its key was written with.
                    val settings = Paper.book().read<MutableMap<String, Any>>("settings")
                    if (settings.containsKey("rgadir")) {
                        // The stored string is whatever absolutePath produced when it was written,
                        // by either the first-run defaults or the save handler.
                        initRGADir = File(settings["rgadir"] as String)
                    } else initRGADir = Environment.getExternalStorageDirectory().absoluteFile
                } else {
                    initRGADir = Environment.getExternalStorageDirectory().absoluteFile
                }
            }

        } catch (e: Exception) {
            LogUtils.log("Launcher : " + Log.getStackTraceString(e), true)
        }

        // Items must be set on the spinners before any selectedIndex assignment below, because
        // every index is found with indexOf over these item lists.
        try {
            async {
                xSpinner.setItems(Constants.keyCodeStrings)
                ySpinner.setItems(Constants.keyCodeStrings)
                zSpinner.setItems(Constants.keyCodeStrings)
                aSpinner.setItems(Constants.keyCodeStrings)
                bSpinner.setItems(Constants.keyCodeStrings)
                cSpinner.setItems(Constants.keyCodeStrings)
                // Opacity choices are stored as these label strings, not as numbers. Choosing "70"
                // stores "70", and on the next load indexOf("70") selects index 3.
                btnSpinner.setItems(mutableListOf("100", "90", "80", "70", "60", "50", "40", "30", "20", "10", "0"))
                // Scale labels work the same way: the default "1.0" sits at index 5, and "0.5" at
                // index 0.
                btnScaleSpinner.setItems(mutableListOf("0.5", "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4", "1.5"))

                // searchonstart is a presence flag. The switch is on whenever the key exists,
                // whatever value is stored under it, which is why save deletes the key rather than
                // writing false.
                searchOnStartSwitch.isChecked = Paper.book().contains("searchonstart")

                // Each switch is set only when its key is present. A missing key leaves the
                // checked state the layout gave it, and the next save writes that state back.
                if (Paper.book().contains("settings")) {
                    // This is a fresh read of the same map, separate from the read in the block
                    // above; the two blocks share no local state beyond initRGADir.
                    val settings = Paper.book().read<MutableMap<String, Any>>("settings")
                    if (settings.containsKey("hideApp")) {
                        hideSwitch.isChecked = settings["hideApp"] as Boolean
                    }
                    if (settings.containsKey("usesystemwebview")) {
                        webviewSwitch.isChecked = settings["usesystemwebview"] as Boolean
                    }
                    if (settings.containsKey("uselocalsaves")) {
                        localSaveSwitch.isChecked = settings["uselocalsaves"] as Boolean
                    }
                    if (settings.containsKey("deskmode")) {
                        deskmodeSwitch.isChecked = settings["deskmode"] as Boolean
                    }
                    if (settings.containsKey("webgl")) {
                        webglSwitch.isChecked = settings["webgl"] as Boolean
                    }
                    if (settings.containsKey("experimental")) {
                        experimentalSwitch.isChecked = settings["experimental"] as Boolean
                    }
                    if (settings.containsKey("smoothScaling")) {
                        smoothScalingSwitch.isChecked = settings["smoothScaling"] as Boolean
                    }
                    if (settings.containsKey("vsync")) {
                        vsyncSwitch.isChecked = settings["vsync"] as Boolean
                    }
                    if (settings.containsKey("frameSkip")) {
                        frameSkipSwitch.isChecked = settings["frameSkip"] as Boolean
                    }
                    if (settings.containsKey("solidFonts")) {
                        solidFontsSwitch.isChecked = settings["solidFonts"] as Boolean
                    }
                    if (settings.containsKey("maxTextureSize")) {
                        maxTextureSizeSwitch.isChecked = settings["maxTextureSize"] as Boolean
                    }
                    if (settings.containsKey("pathCache")) {
                        pathCacheSwitch.isChecked = settings["pathCache"] as Boolean
                    }
                    if (settings.containsKey("renpy_autosave")) {
                        autosaveSwitch.isChecked = settings["renpy_autosave"] as Boolean
                    }
                    if (settings.containsKey("renpy_developer")) {
                        devmodeSwitch.isChecked = settings["renpy_developer"] as Boolean
                    }
                    if (settings.containsKey("renpy_hw_video")) {
                        hwvideoSwitch.isChecked = settings["renpy_hw_video"] as Boolean
                    }
                    // Stored codes become spinner labels. Code 66 gives "KEYCODE_ENTER" from
                    // keyCodeToString, "ENTER" after removePrefix, and the position of "ENTER" in
                    // Constants.keyCodeStrings is selected. A missing key falls back to the same
                    // code the first-run branch stores. When the label is not among the items,
                    // indexOf yields -1.
                    if (settings.containsKey("xKeyCode")) {
                        xSpinner.selectedIndex = xSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings["xKeyCode"] as Int).removePrefix("KEYCODE_"))
                    } else {
                        xSpinner.selectedIndex = xSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ENTER).removePrefix("KEYCODE_"))
                    }
                    if (settings.containsKey("yKeyCode")) {
                        ySpinner.selectedIndex = ySpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings["yKeyCode"] as Int).removePrefix("KEYCODE_"))
                    } else {
                        ySpinner.selectedIndex = ySpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Y).removePrefix("KEYCODE_"))
                    }
                    if (settings.containsKey("zKeyCode")) {
                        zSpinner.selectedIndex = zSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings["zKeyCode"] as Int).removePrefix("KEYCODE_"))
                    } else {
                        zSpinner.selectedIndex = zSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Z).removePrefix("KEYCODE_"))
                    }
                    if (settings.containsKey("aKeyCode")) {
                        aSpinner.selectedIndex = aSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings["aKeyCode"] as Int).removePrefix("KEYCODE_"))
                    } else {
                        aSpinner.selectedIndex = aSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ESCAPE).removePrefix("KEYCODE_"))
                    }
                    if (settings.containsKey("bKeyCode")) {
                        bSpinner.selectedIndex = bSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings["bKeyCode"] as Int).removePrefix("KEYCODE_"))
                    } else {
                        bSpinner.selectedIndex = bSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_B).removePrefix("KEYCODE_"))
                    }
                    if (settings.containsKey("cKeyCode")) {
                        cSpinner.selectedIndex = cSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings["cKeyCode"] as Int).removePrefix("KEYCODE_"))
                    } else {
                        cSpinner.selectedIndex = cSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_C).removePrefix("KEYCODE_"))
                    }
                    // The stored opacity is cast to String and matched directly against the
                    // labels. Without a stored value, "100" is selected, which is index 0.
                    if (settings.containsKey("btnOpacity")) {
                        val label = settings["btnOpacity"] as String
                        btnSpinner.selectedIndex = btnSpinner.getItems<String>().indexOf(label)
                    } else {
                        btnSpinner.selectedIndex = btnSpinner.getItems<String>().indexOf("100")
                    }
                    // The scale is matched the same way as opacity, falling back to "1.0" when no
                    // value is stored.
                    if (settings.containsKey("btnScale")) {
                        val label = settings["btnScale"] as String
                        btnScaleSpinner.selectedIndex = btnScaleSpinner.getItems<String>().indexOf(label)
                    } else {
                        btnScaleSpinner.selectedIndex = btnScaleSpinner.getItems<String>().indexOf("1.0")
                    }
                } else {
                    // First run, with no stored map. Only some switches are forced to defaults
                    // here; smoothScaling, vsync, frameSkip, solidFonts, maxTextureSize and
                    // pathCache keep their layout state. The map is then filled by reading every
                    // switch back, so the stored values match what the screen shows.
                    webviewSwitch.isChecked = true
                    localSaveSwitch.isChecked = true
                    deskmodeSwitch.isChecked = false
                    webglSwitch.isChecked = true
                    hideSwitch.isChecked = false

                    experimentalSwitch.isChecked = false

                    autosaveSwitch.isChecked = false
                    devmodeSwitch.isChecked = false
                    hwvideoSwitch.isChecked = false

                    val saveHash: MutableMap<String, Any> = LinkedHashMap()
                    saveHash["hideApp"] = hideSwitch.isChecked
                    saveHash["usesystemwebview"] = webviewSwitch.isChecked
                    saveHash["uselocalsaves"] = localSaveSwitch.isChecked
                    saveHash["deskmode"] = deskmodeSwitch.isChecked
                    saveHash["webgl"] = webglSwitch.isChecked
                    saveHash["experimental"] = experimentalSwitch.isChecked

                    saveHash["smoothScaling"] = smoothScalingSwitch.isChecked
                    saveHash["vsync"] = vsyncSwitch.isChecked
                    saveHash["frameSkip"] = frameSkipSwitch.isChecked
                    saveHash["solidFonts"] = solidFontsSwitch.isChecked
                    saveHash["maxTextureSize"] = maxTextureSizeSwitch.isChecked
                    saveHash["pathCache"] = pathCacheSwitch.isChecked

                    saveHash["renpy_autosave"] = autosaveSwitch.isChecked
                    saveHash["renpy_developer"] = devmodeSwitch.isChecked
                    saveHash["renpy_hw_video"] = hwvideoSwitch.isChecked

                    // Key codes are stored as Ints; the stored-map branch above casts them with
                    // "as Int" on later visits.
                    saveHash["xKeyCode"] = KeyEvent.KEYCODE_ENTER //66
                    saveHash["yKeyCode"] = KeyEvent.KEYCODE_Y //53
                    saveHash["zKeyCode"] = KeyEvent.KEYCODE_Z //54
                    saveHash["aKeyCode"] = KeyEvent.KEYCODE_ESCAPE //111
                    saveHash["bKeyCode"] = KeyEvent.KEYCODE_B //30
                    saveHash["cKeyCode"] = KeyEvent.KEYCODE_C //31
                    // Reads initRGADir, so the directory must already have been resolved by the
                    // earlier block, or reading the lateinit field throws.
                    saveHash["rgadir"] = initRGADir.absolutePath
                    // The spinners show the same codes just stored. Saving without changes
                    // therefore writes back 66, 53, 54, 111, 30 and 31.
                    xSpinner.selectedIndex = xSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ENTER).removePrefix("KEYCODE_"))
                    ySpinner.selectedIndex = ySpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Y).removePrefix("KEYCODE_"))
                    zSpinner.selectedIndex = zSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Z).removePrefix("KEYCODE_"))
                    aSpinner.selectedIndex = aSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ESCAPE).removePrefix("KEYCODE_"))
                    bSpinner.selectedIndex = bSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_B).removePrefix("KEYCODE_"))
                    cSpinner.selectedIndex = cSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_C).removePrefix("KEYCODE_"))
                    btnSpinner.selectedIndex = btnSpinner.getItems<String>().indexOf("100")
                    btnScaleSpinner.selectedIndex = btnScaleSpinner.getItems<String>().indexOf("1.0")
                    // Written at once, so the next onCreateView takes the stored-map branch. This
                    // map has no btnOpacity or btnScale entries, so later loads use the "100" and
                    // "1.0" fallbacks until the user saves.
                    Paper.book().write("settings", saveHash)

                }
            }
            // This read has its own try. If initRGADir is not yet assigned, the label keeps its
            // layout text and the failure is logged here.
            try {
                gameDirText.text = initRGADir.absolutePath
            } catch (e: Exception) {
                LogUtils.log("Launcher : " + Log.getStackTraceString(e), true)
            }
        } catch (e: Exception) {
            LogUtils.log("Launcher : " + Log.getStackTraceString(e), true)
        }

        // The folder listener is given this fragment and the directory label. initRGADir is
        // internal, so code in that class can reach it.
        gameDirBtn.setOnClickListener(SettingsFragmentFolderClickListener(this, gameDirText))

        // Save collects the current state of every control. Values the user did not touch on this
        // visit are written back as they were loaded.
        saveBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    // With no stored map, a complete map is built from scratch. With one, the
                    // stored map is updated and written back, so any entries this screen does not
                    // manage stay in it.
                    if (!Paper.book().contains("settings")) {
                        val saveHash: MutableMap<String, Any> = LinkedHashMap()
                        saveHash["hideApp"] = hideSwitch.isChecked
                        saveHash["usesystemwebview"] = webviewSwitch.isChecked
                        saveHash["uselocalsaves"] = localSaveSwitch.isChecked
                        saveHash["deskmode"] = deskmodeSwitch.isChecked
                        saveHash["webgl"] = webglSwitch.isChecked
                        saveHash["experimental"] = experimentalSwitch.isChecked

                        saveHash["smoothScaling"] = smoothScalingSwitch.isChecked
                        saveHash["vsync"] = vsyncSwitch.isChecked
                        saveHash["solidFonts"] = solidFontsSwitch.isChecked
                        saveHash["frameSkip"] = frameSkipSwitch.isChecked
                        saveHash["maxTextureSize"] = maxTextureSizeSwitch.isChecked
                        saveHash["pathCache"] = pathCacheSwitch.isChecked

                        saveHash["renpy_autosave"] = autosaveSwitch.isChecked
                        saveHash["renpy_developer"] = devmodeSwitch.isChecked
                        saveHash["renpy_hw_video"] = hwvideoSwitch.isChecked

                        saveHash["rgadir"] = initRGADir.absolutePath

                        // This reverses the load mapping: label "ENTER" becomes "KEYCODE_ENTER",
                        // which keyCodeFromString turns into 66. The item list is indexed by
                        // selectedIndex, so an index outside the list throws; the catch below then
                        // logs it and no confirmation is shown.
                        saveHash["xKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + xSpinner.getItems<String>()[xSpinner.selectedIndex])
                        saveHash["yKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + ySpinner.getItems<String>()[ySpinner.selectedIndex])
                        saveHash["zKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + zSpinner.getItems<String>()[zSpinner.selectedIndex])
                        saveHash["aKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + aSpinner.getItems<String>()[aSpinner.selectedIndex])
                        saveHash["bKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + bSpinner.getItems<String>()[bSpinner.selectedIndex])
                        saveHash["cKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + cSpinner.getItems<String>()[cSpinner.selectedIndex])
                        // Opacity and scale are saved as the selected label strings, matching the
                        // String casts in the load branch.
                        saveHash["btnOpacity"] = btnSpinner.getItems<String>()[btnSpinner.selectedIndex]
                        saveHash["btnScale"] = btnScaleSpinner.getItems<String>()[btnScaleSpinner.selectedIndex]
                        Paper.book().write("settings", saveHash)
                    } else {
                        // Every managed key is removed and then put again with the current control
                        // value. The result is the stored map with each of these keys replaced.
                        val settings = Paper.book().read<MutableMap<String, Any>>("settings")
                        if (settings.containsKey("hideApp")) {
                            settings.remove("hideApp")
                        }
                        settings.put("hideApp", hideSwitch.isChecked)
                        if (settings.containsKey("usesystemwebview")) {
                            settings.remove("usesystemwebview")
                        }
                        settings.put("usesystemwebview", webviewSwitch.isChecked)
                        if (settings.containsKey("uselocalsaves")) {
                            settings.remove("uselocalsaves")
                        }
                        settings.put("uselocalsaves", localSaveSwitch.isChecked)
                        if (settings.containsKey("deskmode")) {
                            settings.remove("deskmode")
                        }
                        settings.put("deskmode", deskmodeSwitch.isChecked)
                        if (settings.containsKey("webgl")) {
                            settings.remove("webgl")
                        }
                        settings.put("webgl", webglSwitch.isChecked)
                        if (settings.containsKey("experimental")) {
                            settings.remove("experimental")
                        }
                        settings.put("experimental", experimentalSwitch.isChecked)

                        if (settings.containsKey("smoothScaling")) {
                            settings.remove("smoothScaling")
                        }
                        settings.put("smoothScaling", smoothScalingSwitch.isChecked)

                        if (settings.containsKey("vsync")) {
                            settings.remove("vsync")
                        }
                        settings.put("vsync", vsyncSwitch.isChecked)

                        if (settings.containsKey("solidFonts")) {
                            settings.remove("solidFonts")
                        }
                        settings.put("solidFonts", solidFontsSwitch.isChecked)

                        if (settings.containsKey("frameSkip")) {
                            settings.remove("frameSkip")
                        }
                        settings.put("frameSkip", frameSkipSwitch.isChecked)

                        if (settings.containsKey("maxTextureSize")) {
                            settings.remove("maxTextureSize")
                        }
                        settings.put("maxTextureSize", maxTextureSizeSwitch.isChecked)

                        if (settings.containsKey("pathCache")) {
                            settings.remove("pathCache")
                        }
                        settings.put("pathCache", pathCacheSwitch.isChecked)

                        if (settings.containsKey("renpy_autosave")) {
                            settings.remove("renpy_autosave")
                        }
                        settings.put("renpy_autosave", autosaveSwitch.isChecked)
                        if (settings.containsKey("renpy_developer")) {
                            settings.remove("renpy_developer")
                        }
                        settings.put("renpy_developer", devmodeSwitch.isChecked)
                        if (settings.containsKey("renpy_hw_video")) {
                            settings.remove("renpy_hw_video")
                        }
                        settings.put("renpy_hw_video", hwvideoSwitch.isChecked)
                        if (settings.containsKey("rgadir")) {
                            settings.remove("rgadir")
                        }
                        // The path comes from initRGADir, not from the label text, so the saved
                        // directory follows the field's current value.
                        settings.put("rgadir", initRGADir.absolutePath)

                        if (settings.containsKey("xKeyCode")) {
                            settings.remove("xKeyCode")
                        }
                        settings.put("xKeyCode", KeyEvent.keyCodeFromString("KEYCODE_" + xSpinner.getItems<String>()[xSpinner.selectedIndex]))
                        if (settings.containsKey("yKeyCode")) {
                            settings.remove("yKeyCode")
                        }
                        settings.put("yKeyCode", KeyEvent.keyCodeFromString("KEYCODE_" + ySpinner.getItems<String>()[ySpinner.selectedIndex]))
                        if (settings.containsKey("zKeyCode")) {
                            settings.remove("zKeyCode")
                        }
                        settings.put("zKeyCode", KeyEvent.keyCodeFromString("KEYCODE_" + zSpinner.getItems<String>()[zSpinner.selectedIndex]))
                        if (settings.containsKey("aKeyCode")) {
                            settings.remove("aKeyCode")
                        }
                        settings.put("aKeyCode", KeyEvent.keyCodeFromString("KEYCODE_" + aSpinner.getItems<String>()[aSpinner.selectedIndex]))
                        if (settings.containsKey("bKeyCode")) {
                            settings.remove("bKeyCode")
                        }
                        settings.put("bKeyCode", KeyEvent.keyCodeFromString("KEYCODE_" + bSpinner.getItems<String>()[bSpinner.selectedIndex]))
                        if (settings.containsKey("cKeyCode")) {
                            settings.remove("cKeyCode")
                        }
                        settings.put("cKeyCode", KeyEvent.keyCodeFromString("KEYCODE_" + cSpinner.getItems<String>()[cSpinner.selectedIndex]))
                        if (settings.containsKey("btnOpacity")) {
                            settings.remove("btnOpacity")
                        }
                        settings.put("btnOpacity", btnSpinner.getItems<String>()[btnSpinner.selectedIndex])
                        if (settings.containsKey("btnScale")) {
                            settings.remove("btnScale")
                        }
                        settings.put("btnScale", btnScaleSpinner.getItems<String>()[btnScaleSpinner.selectedIndex])
                        // The whole map is written back under the same key and replaces the
                        // previous stored value.
                        Paper.book().write("settings", settings)
                    }
                    // Only presence matters on load, so turning the switch off deletes the key
                    // instead of storing false.
                    if (searchOnStartSwitch.isChecked) {
                        Paper.book().write("searchonstart", true)
                    } else {
                        if (Paper.book().contains("searchonstart")) {
                            Paper.book().delete("searchonstart")
                        }
                    }
                    // Swaps which of two launcher components is enabled. With the switch on,
                    // MainActivity is disabled and MainActivityHide enabled; with it off, the
                    // reverse. Each branch acts only when the component to be disabled is not
                    // already disabled. A component never changed reports the default state, which
                    // passes this check. activity!! throws if the fragment is detached, and the
                    // catch below logs that.
                    if (hideSwitch.isChecked) {
                        if (activity!!.packageManager.getComponentEnabledSetting(ComponentName("me.brararix.joiplayer","me.brararix.joiplayer.MainActivity")) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            activity!!.packageManager.setComponentEnabledSetting(ComponentName("me.brararix.joiplayer",
                                    "me.brararix.joiplayer.MainActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                            // DONT_KILL_APP keeps the running process alive while the enabled
                            // states change.
                            activity!!.packageManager.setComponentEnabledSetting(ComponentName("me.brararix.joiplayer",
                                    "me.brararix.joiplayer.MainActivityHide"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                        }
                    } else {
                        if (activity!!.packageManager.getComponentEnabledSetting(ComponentName("me.brararix.joiplayer",
                                        "me.brararix.joiplayer.MainActivityHide")) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            activity!!.packageManager.setComponentEnabledSetting(ComponentName("me.brararix.joiplayer",
                                    "me.brararix.joiplayer.MainActivityHide"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                            activity!!.packageManager.setComponentEnabledSetting(ComponentName("me.brararix.joiplayer",
                                    "me.brararix.joiplayer.MainActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                        }
                    }
                    // isNotBlank skips empty and whitespace-only values, so a password is written
                    // only after one has been entered.
                    if (masterPass.isNotBlank()) {
                        Paper.book().write("password", masterPass);
                    }
                    // Casts the host activity to MainActivity to reach its mainLay. The
                    // confirmation appears only after every write above succeeded.
                    Snackbar.make((activity as MainActivity).mainLay, getString(R.string.settings_saved), Snackbar.LENGTH_SHORT).show()

                } catch (e: Exception) {
                    LogUtils.log("Launcher : " + Log.getStackTraceString(e), true)
                }
            }
        })

        // The password listener is given this fragment. masterPass is the field the save handler
        // reads when deciding whether to store a password.
        passButton.setOnClickListener(SettingsFragmentPassClickListener(this))

        // Tapping a title toggles its section and swaps the arrow, down while collapsed and up
        // while expanded. The four listeners below follow the same pattern, each with its own
        // section and arrow.
        appSetsTitle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (appSetsLay.visibility == View.VISIBLE) {
                    appSetsLay.visibility = View.GONE
                    appSetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_down))
                } else {
                    appSetsLay.visibility = View.VISIBLE
                    appSetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_up))
                }
            }
        })

        gameSetsTitle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (gameSetLay.visibility == View.VISIBLE) {
                    gameSetLay.visibility = View.GONE
                    gameSetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_down))
                } else {
                    gameSetLay.visibility = View.VISIBLE
                    gameSetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_up))
                }
            }
        })

        renpySetsTitle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (renpySetLay.visibility == View.VISIBLE) {
                    renpySetLay.visibility = View.GONE
                    renpySetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_down))
                } else {
                    renpySetLay.visibility = View.VISIBLE
                    renpySetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_up))
                }
            }
        })

        // This arrow is an ImageView rather than an ImageButton; setImageDrawable behaves the same
        // on both.
        rpgmSetsTitle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (rpgmSetLay.visibility == View.VISIBLE) {
                    rpgmSetLay.visibility = View.GONE
                    rpgmSetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_down))
                } else {
                    rpgmSetLay.visibility = View.VISIBLE
                    rpgmSetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_up))
                }
            }
        })

        gamepadSetsTitle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (gamepadSetLay.visibility == View.VISIBLE) {
                    gamepadSetLay.visibility = View.GONE
                    gamepadSetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_down))
                } else {
                    gamepadSetLay.visibility = View.VISIBLE
                    gamepadSetsBtn.setImageDrawable(resources.getDrawable(R.drawable.arrow_up))
                }
            }
        })




        // The returned view already carries every listener, and its controls were filled before it
        // is handed to the framework.
        return view
    }
}
