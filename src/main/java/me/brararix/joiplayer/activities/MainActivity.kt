/*
 * Hosts the app's main window: a toolbar, a three-item bottom bar that swaps the launcher, catalog
 * and settings fragments into one container, and an options menu with about, help and report
 * entries. On first creation onCreate calls getPerm to settle storage access. getPerm, or
 * onRequestPermissionsResult once the user answers, adds the launcher fragment and starts a fresh
 * log with a header of date, device and SDK level. onCreate also reads the Paper store to show a
 * password gate, first-run views and a crash notice, then checks for updates. onDestroy finishes
 * the task's other activities and cancels pending async work.
 */
package me.brararix.joiplayer.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.metalab.asyncawait.async

import com.iammert.library.readablebottombar.ReadableBottomBar

import io.paperdb.Paper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import me.brararix.joiplayer.JoiPlayer
import me.brararix.joiplayer.R
import me.brararix.joiplayer.fragments.CatalogFragment
import me.brararix.joiplayer.fragments.LauncherFragment
import me.brararix.joiplayer.fragments.SettingsFragment
import me.brararix.joiplayer.utilities.LauncherUtils
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.views.JoiDialog
import me.brararix.joiplayer.views.JoiInputView
import me.brararix.joiplayer.views.JoiView

import okhttp3.OkHttpClient

class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    /**
     * The three fragments are built once per onCreate and reused by the bottom bar, so switching
     * tabs puts the same instance back rather than a new one.
     */
    private lateinit var launcherFragment: LauncherFragment
    private lateinit var catalogFragment: CatalogFragment
    private lateinit var settingsFragment: SettingsFragment
    /**
     * Public and lateinit: it is taken from JoiPlayer in onCreate, and reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var httpClient: OkHttpClient
    /**
     * Starts false; no method of this class changes it.
     */
    var isGamesScanned = false
    lateinit var mainLay: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_mainactivity)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Set after setSupportActionBar so the title shows on the toolbar now acting as the action
        // bar.
        title = getString(R.string.app_name)

        val bar = findViewById<ReadableBottomBar>(R.id.bottomBar)
        mainLay = findViewById(R.id.mainLay)

        httpClient = JoiPlayer.httpClient

        // After a rotation the fragment manager restores its own copies, while these fields hold
        // fresh, unattached instances that the bottom bar will use.
        launcherFragment = LauncherFragment()
        catalogFragment = CatalogFragment()
        settingsFragment = SettingsFragment()

        // The launcher fragment is added from getPerm or from the permission callback, never
        // directly in onCreate, so it only appears once storage access is settled. A window
        // recreated after a rotation gets its fragments (and keeps its log) from the saved state.
        if (savedInstanceState == null) getPerm()

        // Every startup step shares one try, so the first failure (a null external files dir, a
        // bad cast) is logged with the error flag true and skips the rest of the block; the bottom
        // bar listener and update check below still run.
        try {
            // Keep media scanners out of the app's external files directory
            val nomediaPath = "${getExternalFilesDir(null)!!.absolutePath}/.nomedia"
            // The exists check keeps an existing file untouched; only a missing one is created.
            if (!File(nomediaPath).exists()) {
                File(nomediaPath).createNewFile()
            }

            // The gate appears only when the stored settings map has hideApp set to true and a
            // password is stored. A hideApp value that is not a Boolean throws ClassCastException,
            // which the catch below logs.
            if (Paper.book().contains("settings")) {
                val settings = Paper.book().read<Map<String, Any>>("settings")
                if (settings.containsKey("hideApp")) {
                    val hideApp = settings["hideApp"] as Boolean
                    if (hideApp && Paper.book().contains("password")) {
                        val pass = Paper.book().read<String>("password")

                        val passView = JoiInputView(this)
                        passView.background = ColorDrawable(Color.DKGRAY)
                        passView.message = getString(R.string.pass_needed)
                        passView.btnText = getString(R.string.enter)
                        passView.editType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        // The typed text must match the stored password exactly. For a stored
                        // "abc", typing "abd" only swaps the message to pass_wrong and the view
                        // stays open until a match dismisses it.
                        passView.btnOnClick = View.OnClickListener {
                            val str = passView.joiEdit.text.toString()
                            if (str.contentEquals(pass)) {
                                passView.dismiss()
                            } else {
                                passView.joiMessage.text = getString(R.string.pass_wrong)
                            }
                        }
                        passView.show()
                    }
                }
            }

            // With no "notfirst" key, the JoiView is shown and then a JoiInputView. Later launches
            // show only the JoiInputView, and only while no "user" key exists. Neither key is
            // written here.
            if (!Paper.book().contains("notfirst")) {
                JoiView(this).show()
                JoiInputView(this).show()
            } else {
                if (!Paper.book().contains("user")) {
                    JoiInputView(this).show()
                }
            }

            if (intent != null) {
                // A missing extra reads as false, so only an intent carrying this flag as true
                // shows the crash notice.
                if (intent.getBooleanExtra("appExceptionHandler_restarted", false)) {
                    val dialog = JoiDialog(this)
                    dialog.icon = R.mipmap.joi_shy
                    dialog.message = resources.getString(R.string.app_crashed)
                    dialog.positiveBtnText = resources.getString(R.string.ok)
                    dialog.positiveBtn.setOnClickListener {
                        dialog.dismiss()
                    }

                    dialog.show()
                }
            }
        } catch (ex: Exception) {
            LogUtils.log("Launcher : " + Log.getStackTraceString(ex), true)
        }

        // Index 0 is launcher, 1 catalog, 2 settings; any other index does nothing. Each replace
        // goes on the back stack, so Back returns to the previous tab, and selecting the same tab
        // twice pushes a second entry.
        bar.setOnItemSelectListener(object : ReadableBottomBar.ItemSelectListener {
            override fun onItemSelected(index: Int) {
                when (index) {
                    0 -> {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.fragmentLyt, launcherFragment)
                                .addToBackStack(null)
                                .commit()
                    }
                    1-> {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.fragmentLyt, catalogFragment)
                                .addToBackStack(null)
                                .commit()
                    }
                    2 -> {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.fragmentLyt, settingsFragment)
                                .addToBackStack(null)
                                .commit()
                    }
                }
            }
        })

        // Runs after all setup, even when the try block above failed.
        LauncherUtils.checkUpdates(this)
    }

    /**
     * Before API 23 storage access is granted at install, so the launcher is added at once. From
     * API 23, a missing read grant asks for read and write together under request code 14595, and
     * the answer arrives in onRequestPermissionsResult; otherwise the launcher is added here.
     */
    private fun getPerm() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 14595)
                } else {
                    // Uses add, not replace, because the container is still empty; the entry goes
                    // on the back stack like the tab switches.
                    supportFragmentManager.beginTransaction()
                            .add(R.id.fragmentLyt, launcherFragment)
                            .addToBackStack(null)
                            .commit()

                    try {
                        // The old log is deleted before the header is written, so each run starts
                        // a new log file. The header goes out with the error flag false, while
                        // failures use true.
                        if (File("${getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt").exists()) {
                            File("${getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt").delete()
                        }
                        // The date follows the pattern year/month/day hour:minute:second,
                        // formatted with the device's default locale.
                        val date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime())
                        LogUtils.log("\n-----JoiPlayer Log File-----\nDate = $date\nVersion = 10436\nDevice = ${Build.BRAND} ${Build.MODEL}\nSDK Version = ${Build.VERSION.SDK_INT}\n", false)
                    } catch (ex: Exception) {
                        LogUtils.log("Launcher: " + Log.getStackTraceString(ex), true)
                    }
                }
            } else {
                supportFragmentManager.beginTransaction()
                        .add(R.id.fragmentLyt, launcherFragment)
                        .addToBackStack(null)
                        .commit()

                try {
                    if (File("${getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt").exists()) {
                        File("${getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt").delete()
                    }
                    val date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime())
                    LogUtils.log("\n-----JoiPlayer Log File-----\nDate = $date\nVersion = 10436\nDevice = ${Build.BRAND} ${Build.MODEL}\nSDK Version = ${Build.VERSION.SDK_INT}\n", false)
                } catch (ex: Exception) {
                    LogUtils.log("Launcher: " + Log.getStackTraceString(ex), true)
                }
            }
        } catch (ex: Exception) {
            LogUtils.log("Launcher: " + Log.getStackTraceString(ex), true)
        }
    }

    /**
     * Handles only request code 14595, the code getPerm uses. The grant path here deletes the old
     * log before adding the launcher and writes the header after, matching getPerm's result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 14595) {
            try {
                // Only the first result, read access, is checked. A denial calls getPerm again,
                // which asks once more unless the user chose not to be asked again, so the
                // launcher fragment is added only after storage access is granted.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (File("${getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt").exists()) {
                        File("${getExternalFilesDir(null)!!.absolutePath}/logs/JoiPlayer.txt").delete()
                    }
                    supportFragmentManager.beginTransaction()
                            .add(R.id.fragmentLyt, launcherFragment)
                            .addToBackStack(null)
                            .commit()
                    val date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime())
                    LogUtils.log("\n-----JoiPlayer Log File-----\nDate = $date\nVersion = 10436\nDevice = ${Build.BRAND} ${Build.MODEL}\nSDK Version = ${Build.VERSION.SDK_INT}\n", false)
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    getPerm()
                }
            } catch (ex: Exception) {
                LogUtils.log("Launcher: " + Log.getStackTraceString(ex), true)
            }
        }

    }

    /**
     * Returning super's result lets the inflated actionbar_menu items be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.actionbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * out starts true so the three handled items consume the event; any other item falls through
     * to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var out = true
        when (item.itemId) {

            R.id.actionbar_about -> {
                val dialog = JoiDialog(this)
                dialog.icon = R.mipmap.joi_default
                // The about text is formatted with the version string "1.04.36" as its argument.
                dialog.message = getString(R.string.about_text, "1.04.36")
                dialog.positiveBtn.setOnClickListener {
                    dialog.dismiss()
                }
                dialog.positiveBtnText = getString(R.string.close)

                // The dialog is shown only while this window has focus, so nothing opens while
                // another window covers it.
                if (hasWindowFocus()) {
                    dialog.show()
                }

                // messageTextView is nullable, so the centred alignment is applied only when it
                // exists; it is set after the show call.
                if (dialog.messageTextView != null) {
                    dialog.messageTextView!!.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
            }

            R.id.actionbar_help -> {
                if (hasWindowFocus()) {
                    JoiView(this).show()
                }
            }

            R.id.actionbar_report -> {
                try {
                    // ACTION_VIEW hands the address to whatever app handles it. With no such app
                    // startActivity throws, and the catch logs it with the error flag false.
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://tracker.example/bug-tracker"))
                    startActivity(i)
                } catch (ex: Exception) {
                    LogUtils.log("Can not open link : " + Log.getStackTraceString(ex), false)
                }
            }

            else -> {
                out = super.onOptionsItemSelected(item)
            }
        }

        return out
    }

    /**
     * Acts only on a successful result for READ_REQUEST_CODE that carries a data URI; use closes
     * the opened stream even if the block throws. Other results go straight to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                val uri = resultData.data
                if (uri != null) {
                    contentResolver.openInputStream(uri)?.use { }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    override fun onDestroy() {
        // finishAffinity also finishes the other activities in this task, unless this window is
        // only being recreated (rotation). cancelAll stops pending async blocks so they don't run
        // against a destroyed activity.
        if (!isChangingConfigurations) finishAffinity()
        async.cancelAll()

        super.onDestroy()
    }

    /**
     * Instance-level request code compared in onActivityResult; it is separate from the 14595 code
     * used for the permission request.
     */
    val READ_REQUEST_CODE = 1259
}
