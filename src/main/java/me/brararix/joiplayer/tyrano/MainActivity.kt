/*
 * Runs an HTML game stored under the app's external files directory in a full-screen WebView and
 * passes on-screen controller touches to it as key events. onCreate reads the id extra, builds and
 * configures the WebView, registers the appJsInterface object, then startGame reads the game
 * folder's index.html, inserts a script tag for the bundled tyrano_player.js and loads the result
 * with a file base URL pointing at that folder. The public methods setStorage, getStorage,
 * finishGame and openUrl can be called from outside; the storage pair keeps each key's value in a
 * .sav file in the game folder and refuses keys that resolve outside it. Lifecycle callbacks pause
 * and resume the game's audio through the injected player script, and both the back key and the
 * close button ask before finishing.
 */
package me.brararix.joiplayer.tyrano

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import co.metalab.asyncawait.async

import com.afollestad.materialdialogs.MaterialDialog

import io.paperdb.Paper

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter

import me.brararix.joiplayer.R
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.views.JoystickButton

/**
 * Runs a TyranoScript game in a WebView.
 *
 * The game id and file are taken from the Intent extras. The game is started by loading its index.html,
 * with a MyJavaScriptInterface registered for calls from JavaScript.
 * On-screen joystick buttons are sent to the WebView as key events.
 */
@Suppress("DEPRECATION")
class MainActivity : Activity() {

    /** Game ID (folder name) */
    lateinit var id: String

    /** File passed in the intent */
    lateinit var file: String

    /** WebView. */
    private lateinit var webview: WebView

    /** The WebView as a view (used for the keyboard window token). */
    private lateinit var webContent: View

    /** Input connection used to send key events to the WebView.  */
    private lateinit var inputConnection: BaseInputConnection

    /** Base URL the game is loaded from  */
    private var baseUrl: String = ""

    /** Container for the WebView  */
    private lateinit var webLay: FrameLayout

    /** joystick's pad button  */
    private lateinit var joystickBtn: JoystickButton

    /** Joystick layout (controller interface)  */
    private lateinit var joystickLay: RelativeLayout

    /** Up button on the top side of the joystick  */
    private lateinit var upBtn: ImageButton

    /** Down button on the bottom side of the joystick  */
    private lateinit var downBtn: ImageButton

    /** Left button on the left side of the joystick  */
    private lateinit var leftBtn: ImageButton

    /** Right button on the right side of the joystick  */
    private lateinit var rightBtn: ImageButton

    /** A and B buttons on the joystick  */
    private lateinit var aBtn: Button
    private lateinit var bBtn: Button

    /** Button to close the game on the joystick  */
    private lateinit var closeBtn: ImageButton

    /** Button to rotate the screen  */
    private lateinit var rotateBtn: ImageButton
    /**
     * Toggles the soft keyboard: its click hides it if an input method is taking text and
     * otherwise toggles it for the WebView's window.
     */
    private lateinit var keyboardBtn: ImageButton

    /**
     * Stays false until the first onResume, so the resume that directly follows onCreate skips
     * resuming audio and the WebView, which have not been paused yet.
     */
    private var flagInit: Boolean = false

    /** Base path passed to the JavaScript interface  */
    private val basePath = ""

    /**
     * Extra buttons whose key codes default to KEYCODE_X and KEYCODE_Y and can be replaced by ints
     * from the saved settings map; their labels are derived from those codes.
     */
    private lateinit var xBtn: Button
    private lateinit var yBtn: Button
    /**
     * Read from settings in onCreate before the listeners are attached; the listeners read these
     * fields on each touch.
     */
    private var xKeyCode = KeyEvent.KEYCODE_X
    private var yKeyCode = KeyEvent.KEYCODE_Y

    /**
     * The order below matters: window features are requested before setContentView, views are
     * looked up before use, and the WebView is configured and given its JavaScript interface
     * before startGame loads the page.
     */
    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // fullscreen mode without a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Immersive mode on newer versions
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // The check passes from API 21 upward, since KITKAT_WATCH is 20; with sticky immersive
            // mode a swipe shows the bars only for a moment.
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        }
        setContentView(R.layout.layout_webview)

        // get arguments
        this.id = intent.getStringExtra("id")
        this.file = intent.getStringExtra("file")

        webLay = findViewById(R.id.webLay)
        joystickLay = findViewById(R.id.joystickLay)
        joystickBtn = findViewById(R.id.joystickBtn)
        upBtn = findViewById(R.id.upBtn)
        downBtn = findViewById(R.id.downBtn)
        leftBtn = findViewById(R.id.leftBtn)
        rightBtn = findViewById(R.id.rightBtn)
        closeBtn = findViewById(R.id.closeBtn)
        rotateBtn = findViewById(R.id.rotateBtn)
        keyboardBtn = findViewById(R.id.keyboardBtn)
        aBtn = findViewById(R.id.aBtn)
        bBtn = findViewById(R.id.bBtn)
        xBtn = findViewById<Button>(R.id.xBtn)
        yBtn = findViewById<Button>(R.id.yBtn)
        // The controller overlay starts hidden, so only the pad button shows until it is tapped.
        joystickLay.visibility = View.INVISIBLE

        // Settings are a map stored under the key "settings" in Paper's default book; a key code
        // stored there has to be an Int, because the casts below throw for any other type.
        if (Paper.book().contains("settings")) {
            val settings = Paper.book().read<MutableMap<String, Any>>("settings")
            // Load saved key codes
            if (settings.containsKey("xKeyCode")) {
                xKeyCode = settings["xKeyCode"] as Int
            }
            if (settings.containsKey("yKeyCode")) {
                yKeyCode = settings["yKeyCode"] as Int
            }
        }

        // Create WebView
        webview = WebView(this)
        // Added to webLay before the size is set, because addView gives the WebView default layout
        // params and layoutParams is only non-null after that.
        webLay.addView(webview)
        webview.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        webview.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

        // The same object as webview, kept as a plain View for the keyboard button's window token.
        webContent = webview

        // Display the pad button on top of the WebView
        joystickBtn.bringToFront()
        joystickBtn.invalidate()

        // Input connection used to send button presses as key events
        inputConnection = BaseInputConnection(webview, true)


        webview.settings.run {
            blockNetworkImage = false
            blockNetworkLoads = false
            loadsImagesAutomatically = true
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            setBuiltInZoomControls(true)
            domStorageEnabled = true
            setLoadsImagesAutomatically(true)
            mediaPlaybackRequiresUserGesture = false
            javaScriptEnabled = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            this@MainActivity.webview.setSoundEffectsEnabled(true)
            // Scripts from file URLs may read other file URLs but not content from any other
            // origin.
            allowUniversalAccessFromFileURLs = false
        }

        // Together with the wide viewport and overview mode set above, this starts the page zoomed
        // out to fit the screen width.
        webview.setInitialScale(1)
        webview.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webview.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        webview.settings.defaultZoom = WebSettings.ZoomDensity.FAR

        // Restore state; the game, its bridge and the controls are set up below all the same
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
        }

        // Map the game directory to the local directory
        this.baseUrl = "file://" + this.getExternalFilesDir(null)!!.absolutePath + File.separator + this.id + File.separator

        // The suffix appended to the existing user agent lets page scripts that read
        // navigator.userAgent see that they run inside this player.
        val tmpAgent = webview.settings.userAgentString
        webview.settings.userAgentString = "$tmpAgent;tyranoplayer-android-1.0"
        // These values match those set in the first settings block.
        webview.settings.run {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            loadsImagesAutomatically = true
        }
        // Passing true also clears disk-cached files, so changed game files are read fresh.
        webview.clearCache(true)

        // For communication between JavaScript and Java
        webview.addJavascriptInterface(MyJavaScriptInterface(this, basePath), "appJsInterface")

        // Load the game
        try {
            // Reads index.html from the game folder as UTF-8; use closes the reader after
            // startGame returns, whether or not it throws.
            val file = File(this.getExternalFilesDir(null)!!.absolutePath + File.separator + this.id + File.separator + "index.html")
            val inputStream = FileInputStream(file)
            val isr = InputStreamReader(inputStream, "UTF-8")
            val br = BufferedReader(isr)
            br.use { this.startGame(it) }
        } catch (ex: Exception) {
            // A missing index.html or a read error is only logged; the activity stays open with an
            // empty WebView.
            Log.d("JoiPlayer", Log.getStackTraceString(ex))
        }


        // Open all URLs in the WebView
        webview.setWebViewClient(object : WebViewClient() {

            // Returning false lets the WebView load every link itself instead of handing it to
            // another app; each request is logged first.
            override fun shouldOverrideUrlLoading(
                    webView: WebView,
                    request: WebResourceRequest
            ): Boolean {
                // Output a request log just in case
                LogUtils.log("Request $request", false)
                return false
            }

        })

        // Joystick open and close events
        joystickBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When shown, the overlay is raised and then the pad button is raised above it, so
                // the pad stays tappable to hide the overlay again.
                if (joystickLay.visibility == View.INVISIBLE) {
                    joystickLay.visibility = View.VISIBLE
                    joystickLay.bringToFront()
                    joystickLay.invalidate()
                    joystickBtn.bringToFront()
                    joystickBtn.invalidate()
                } else {
                    joystickLay.visibility = View.INVISIBLE
                }
            }
        })

        // Joystick buttons
        upBtn.setOnTouchListener(object : View.OnTouchListener {
            // Each direction and action button maps touch down to a key down and touch up or
            // cancel to a key up for one key code, so holding the button holds the key; returning
            // false leaves the event to the button's own handling, such as its pressed state.
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
                    }
                    // Cancel also releases the key, so a touch taken over by a parent view does
                    // not leave the key held.
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
                    }
                }
                return false
            }
        })

        downBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
                    }
                }
                return false
            }
        })

        leftBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
                    }
                }
                return false
            }
        })

        rightBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
                    }
                }
                return false
            }
        })

        aBtn.setOnTouchListener(object : View.OnTouchListener {
            // A sends Enter and B sends Escape, with the same down and up pairing as the direction
            // buttons.
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                    }
                }
                return false
            }
        })

        bBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
                    }
                }
                return false
            }
        })

        // The label is the key code's name without its prefix: KEYCODE_X gives "KEYCODE_X" and the
        // button shows "X".
        xBtn.text = KeyEvent.keyCodeToString(xKeyCode).removePrefix("KEYCODE_")
        xBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Uses the field at touch time, so it sends whatever code was loaded from
                        // settings in onCreate.
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, xKeyCode))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, xKeyCode))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, xKeyCode))
                    }
                }
                return false
            }
        })

        yBtn.text = KeyEvent.keyCodeToString(yKeyCode).removePrefix("KEYCODE_")
        yBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, yKeyCode))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, yKeyCode))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, yKeyCode))
                    }
                }
                return false
            }
        })

        // Finish game button
        closeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Asks before closing; on yes the WebView is destroyed and the activity finished
                // inside an async block from the asyncawait library.
                MaterialDialog(this@MainActivity)
                        .title(R.string.close)
                        .message(R.string.close_game_msg)
                        .positiveButton(R.string.yes) {
                            this@MainActivity.async {
                                webview.destroy()
                                finish()
                            }
                        }
                        .negativeButton(R.string.no) { it.cancel() }
                        .show()
            }
        })

        // Rotate screen
        rotateBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Landscape variants switch to sensor portrait, while the fixed portrait variants
                // and sensor portrait switch to sensor landscape, so repeated taps alternate
                // between the two sensor modes. A requested orientation that is not listed, such
                // as SCREEN_ORIENTATION_UNSPECIFIED, matches no branch and the tap changes
                // nothing.
                when (requestedOrientation) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }

            }
        })

        // Keyboard
        keyboardBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // isAcceptingText is true while an input method is connected to a view that takes
                // text, which decides whether to hide or toggle.
                if (manager.isAcceptingText) {
                    manager.hideSoftInputFromWindow(webContent.windowToken, 0)
                } else {
                    manager.toggleSoftInputFromWindow(webContent.windowToken, 0, 0)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (this.flagInit) {
            // Runs the injected player script's resume function in the page through a javascript:
            // URL, then resumes the WebView's own processing.
            this.webview.loadUrl("javascript:_tyrano_player.resumeAllAudio();")
            this.webview.onResume()
        } else {
            this.flagInit = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses game audio through the player script, then pauses the WebView itself.
        this.webview.loadUrl("javascript:_tyrano_player.pauseAllAudio();")
        this.webview.onPause()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown in super.onDestroy.
        this.webview.destroy()
        super.onDestroy()
    }

    /**
     * Start game
     *
     * @param br       BufferedReader with the contents of index.html
     */
    private fun startGame(br: BufferedReader) {
        println("start game!!")

        // Copies the page line by line, and any line containing </head> is replaced by a script
        // tag loading tyrano_player.js from the app assets followed by </head>, so the player
        // script loads before the body. Anything else on that line is dropped:
        // "<title>x</title></head>" becomes the script line plus "</head>".
        try {
            val sb = StringBuffer()
            var readStr = br.readLine()
            while (readStr != null) {
                if (readStr.indexOf("</head>") != -1) {
                    sb.append(
                            "<script type=\'text/javascript\' src=\'file:///android_asset/tyrano_player.js\'></script>"
                    )
                    sb.append("\n")
                    sb.append("</head>")
                } else {
                    sb.append(readStr)
                }
                // Every output line ends with a newline, replaced lines included.
                sb.append("\n")
                readStr = br.readLine()
            }
            val htmlStr = sb.toString()
            println(htmlStr)

            // When startGame is called from onCreate this is already the UI thread, and
            // runOnUiThread then runs the block immediately.
            this.runOnUiThread(object : Runnable {
                override fun run() {
                    // Loads the edited HTML as a string with the game folder as base URL, so
                    // relative src and href values still reach the folder's files; history URL is
                    // null.
                    this@MainActivity.webview.loadDataWithBaseURL(
                            this@MainActivity.baseUrl,
                            htmlStr,
                            "text/html",
                            "UTF-8",
                            null
                    )
                }
            })
        } catch (ex: Exception) {
            Log.d("JoiPlayer", Log.getStackTraceString(ex))
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the WebView's navigation state in the bundle, which onCreate hands back to
        // restoreState.
        webview.saveState(outState)
    }

    override fun onRestoreInstanceState(outState: Bundle) {
        super.onRestoreInstanceState(outState)
    }

    /**
     * Save data on the device
     *
     * @param key name of the data
     * @param val data contents
     */
    fun setStorage(key: String, `val`: String) {

        // Get the save path
        val dPath = File(this.getExternalFilesDir(null)!!.absolutePath + File.separator + this.id).absolutePath + "/"
        val destPath = "$dPath$key.sav"

        try {
            val file = File(destPath)
            // A key containing ".." or separators can lead outside the folder: key "../x"
            // canonicalizes to the parent directory, so the write is refused and only logged.
            if (!isInsideFolder(file, dPath)) {
                println("invalid storage key: $key")
                return
            }
            // FileWriter with false overwrites any earlier value; println adds a line break after
            // the value, and close flushes and closes the whole writer chain.
            val bw = BufferedWriter(FileWriter(file, false))
            val pw = PrintWriter(bw)
            pw.println(`val`)
            pw.close()
        } catch (e: IOException) {
            // Write errors are only printed; the caller gets no signal that nothing was saved.
            println(e)
        }

    }

    /**
     * Get data from the device
     *
     * @param key name of the saved data
     * @return data content
     */
    fun getStorage(key: String): String {

        // Stays empty when the key is refused, the file is missing or reading fails, so callers
        // cannot tell those cases from a stored empty value.
        var retStr = ""

        // Get the save path
        val dPath = File(this.getExternalFilesDir(null)!!.absolutePath + File.separator + this.id).absolutePath + "/"
        val destPath = "$dPath$key.sav"

        try {
            val file = File(destPath)

            if (!isInsideFolder(file, dPath)) {
                println("invalid storage key: $key")
                return ""
            }

            if (!file.exists()) {
                println("file not found!")
                return ""
            }

            val br = BufferedReader(FileReader(file))
            // Joins lines with newline: a file holding "a\nb\n" reads as "a" and "b", builds
            // "a\nb\n", and the suffix removal below returns "a\nb".
            var readStr: String? = br.readLine()
            while (readStr != null) {
                retStr += readStr + "\n"
                readStr = br.readLine()
            }
            // setStorage ends the value with a line break of its own
            retStr = retStr.removeSuffix("\n")

            br.close()
        } catch (e: FileNotFoundException) {
            println(e)
        } catch (e: IOException) {
            println(e)
        }

        return retStr
    }

    /**
     * Whether the file lies within the given folder once the path is resolved
     */
    private fun isInsideFolder(file: File, folder: String): Boolean {
        // canonicalPath resolves ".." and symlinks and drops any trailing separator, so one is
        // appended; without it a sibling folder such as "game10" would pass as inside "game1".
        val base = File(folder).canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    /**
     * Back to title
     */
    fun finishGame() {
        // Dialogs have to be shown on the UI thread, so the dialog is posted there and this can be
        // called from any thread.
        this.runOnUiThread(Runnable {
            AlertDialog.Builder(this@MainActivity)
                    .setTitle("Confirmation")
                    .setMessage("I will return to the title. Are you sure? If not saved, the state will be discarded.")
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            // Finishing and then starting this activity's own intent relaunches it
                            // with the same extras, reloading index.html from the start; Cancel
                            // just closes the dialog.
                            this@MainActivity.finish()
                            this@MainActivity.startActivity(this@MainActivity.intent)
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show()
        })

    }

    /**
     * Open a URL in an external app
     *
     * @param url link
     */
    fun openUrl(url: String) {
        // startActivity throws ActivityNotFoundException when no installed app handles ACTION_VIEW
        // for the parsed URL.
        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * super is not called, so the back key never closes the activity directly; it only opens the
     * same confirmation dialog as the close button.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        MaterialDialog(this)
                .title(R.string.close)
                .message(R.string.close_game_msg)
                .positiveButton(R.string.yes) {
                    this@MainActivity.async {
                        webview.destroy()
                        finish()
                    }
                }
                .negativeButton(R.string.no) { it.cancel() }
                .show()
    }
}
