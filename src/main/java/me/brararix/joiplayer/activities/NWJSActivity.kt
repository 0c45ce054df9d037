/*
 * Runs an HTML game from a local folder in a full-screen AdvancedWebView and lays on-screen
 * controls over it that turn touches into key events. onCreate reads the following from the
 * intent: the folder, the game type, the key codes, the button opacity and the button scale. It
 * then sets up the WebView with file access, a JavaScript bridge and a request interceptor, and
 * loads the first entry page it finds. The d-pad listener and getAngle share the angle field, so
 * the d-pad holds at most one arrow key at a time and releases it when the finger changes
 * direction or lifts. The action buttons send presses for their configured key codes through the
 * same BaseInputConnection, while the close, rotate and keyboard buttons handle exit, orientation
 * and the soft keyboard.
 */
package me.brararix.joiplayer.activities

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import co.metalab.asyncawait.async

import com.afollestad.materialdialogs.MaterialDialog

import im.delight.android.webview.AdvancedWebView

import io.paperdb.Paper

import java.io.File

import kotlin.math.atan2
import kotlin.math.roundToInt

import me.brararix.joiplayer.R
import me.brararix.joiplayer.utilities.FileUtils
import me.brararix.joiplayer.utilities.NWJSApi
import me.brararix.joiplayer.utilities.ScreenUtilies
import me.brararix.joiplayer.views.JoystickButton

/**
 * Activity that owns the WebView and every overlay control; all wiring happens in onCreate, and
 * the only state shared between listeners lives in the fields below.
 */
class NWJSActivity : AppCompatActivity() {
    /**
     * Direction whose arrow key the d-pad is currently holding: 0 none, 1 up, 2 right, 3 down, 4
     * left, matching getAngle's return values; it is reset to 0 when the touch ends.
     */
    private var angle: Int = 0
    /**
     * Direction computed for the latest d-pad touch, compared with angle to decide whether any key
     * events need to be sent.
     */
    private var nAngle: Int = 0
    /**
     * Last touch point in d-pad coordinates, reset to the pad's centre when the touch ends; within
     * this class it is only read when passed to getAngle.
     */
    private var posX: Float = 0F
    private var posY: Float = 0F
    private var tPosX: Float = 0F
    private var tPosY: Float = 0F

    /**
     * Sends synthetic key events into the WebView; every on-screen control goes through this one
     * connection, which is created in onCreate after the layout is inflated.
     */
    private lateinit var inputConnection: BaseInputConnection

    private lateinit var joystickBtn: JoystickButton
    private lateinit var joystickDpad: RelativeLayout
    private lateinit var joystickALay: RelativeLayout
    private lateinit var joystickLay: RelativeLayout

    private lateinit var aBtn: Button
    private lateinit var bBtn: Button
    private lateinit var cBtn: Button
    private lateinit var xBtn: Button
    private lateinit var yBtn: Button
    private lateinit var zBtn: Button
    /**
     * Read from the stored settings map in onCreate; it stays false when there are no settings or
     * the map lacks the key.
     */
    private var useLocalSaves: Boolean = false
    /**
     * Default key codes for the six action buttons. Each can be replaced by an int extra of the
     * same name; for example, aKeyCode defaults to ESCAPE.
     */
    private var xKeyCode: Int = KeyEvent.KEYCODE_ENTER
    private var yKeyCode: Int = KeyEvent.KEYCODE_Y
    private var zKeyCode: Int = KeyEvent.KEYCODE_Z
    private var aKeyCode: Int = KeyEvent.KEYCODE_ESCAPE
    private var bKeyCode: Int = KeyEvent.KEYCODE_B
    private var cKeyCode: Int = KeyEvent.KEYCODE_C

    /**
     * Opacity percent from the intent, turned into a background alpha by multiplying by 2.25 and
     * rounding, so 100 gives 225 and 40 gives 90.
     */
    private var btnOpacity: Int = 100
    /**
     * Scale factor from the intent, applied to the d-pad group and the action button group.
     */
    private var btnScale: Float = 1F

    private lateinit var upBtn: ImageButton
    private lateinit var downBtn: ImageButton
    private lateinit var leftBtn: ImageButton
    private lateinit var rightBtn: ImageButton
    private lateinit var closeBtn: ImageButton
    private lateinit var rotateBtn: ImageButton
    private lateinit var keyboardBtn: ImageButton

    private lateinit var webview: AdvancedWebView
    private lateinit var webLay: FrameLayout
    /**
     * Builds the whole screen in one pass, in this order: window flags, view lookup, intent
     * parsing, WebView setup, page load, then one listener for each control. The annotation
     * accepts that JavaScript is switched on below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because requesting a window feature after content has
        // been added throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        //Allow Translucent
        this.window.setFormat(PixelFormat.TRANSLUCENT)
        //Set Immersive Mode
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // The condition admits API 21 and above; sticky immersive mode hides the navigation
            // and status bars and lets them reappear only briefly after a swipe.
            this.window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }

        setContentView(R.layout.layout_nwjs)

        webLay = findViewById(R.id.nwjsLay)
        webview = findViewById(R.id.nwjsWeb)

        joystickLay = findViewById(R.id.nwjsJoyLay)
        joystickALay = findViewById(R.id.nwjsActionLay)

        joystickBtn = findViewById(R.id.nwjsJoyBtn)
        joystickDpad = findViewById(R.id.nwjsJoyArrowLay)

        upBtn = findViewById(R.id.nwjsUpBtn)
        downBtn = findViewById(R.id.nwjsDownBtn)
        leftBtn = findViewById(R.id.nwjsLeftBtn)
        rightBtn = findViewById(R.id.nwjsRightBtn)
        closeBtn = findViewById(R.id.nwjsCloseBtn)
        rotateBtn = findViewById(R.id.nwjsRotateBtn)
        keyboardBtn = findViewById(R.id.nwjsKeyboardBtn)

        aBtn = findViewById(R.id.nwjsABtn)
        bBtn = findViewById(R.id.nwjsBBtn)
        cBtn = findViewById(R.id.nwjsCBtn)
        xBtn = findViewById(R.id.nwjsXBtn)
        yBtn = findViewById(R.id.nwjsYBtn)
        zBtn = findViewById(R.id.nwjsZBtn)

        // The control overlay starts hidden and joystickBtn toggles it.
        joystickLay.visibility = View.INVISIBLE
        // Passing true marks the connection as a full editor; its sendKeyEvent delivers events to
        // the WebView's window, where the focused page receives them as key presses.
        inputConnection = BaseInputConnection(webview, true)
        intent.getStringExtra("id")
        val gameFolder = intent.getStringExtra("gameFolder")


        // A missing type becomes an empty string, so the "rpgmmv" checks below fall through to the
        // generic branches.
        val gameType = intent.getStringExtra("type") ?: ""

        // Each key code extra falls back to the field's default when it is absent.
        aKeyCode = intent.getIntExtra("aKeyCode", aKeyCode)
        bKeyCode = intent.getIntExtra("bKeyCode", bKeyCode)
        cKeyCode = intent.getIntExtra("cKeyCode", cKeyCode)

        xKeyCode = intent.getIntExtra("xKeyCode", xKeyCode)
        yKeyCode = intent.getIntExtra("yKeyCode", yKeyCode)
        zKeyCode = intent.getIntExtra("zKeyCode", zKeyCode)

        // Both values are required: a missing extra throws NullPointerException at !!, and
        // non-numeric text throws NumberFormatException.
        btnOpacity = intent.getStringExtra("btnOpacity")!!.toInt()

        btnScale = intent.getStringExtra("btnScale")!!.toFloat()

        if (Paper.book().contains("settings")) {
            // The cast to Boolean throws ClassCastException if the stored value has any other
            // type.
            val settingsData: Map<String, Any> = Paper.book().read("settings")

            useLocalSaves = if (settingsData.containsKey("uselocalsaves")) {
                settingsData["uselocalsaves"] as Boolean
            } else {
                false
            }
        }

        // Only for type rpgmmv, a 48dp button is added in the top end corner of the web layout;
        // each tap sends a full press and release of the 1 key to the page.
        if (gameType.contentEquals("rpgmmv")){
            val cheatbtn = JoystickButton(this)
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ScreenUtilies.dpToPx(48), ScreenUtilies.dpToPx(48));
            params.gravity = Gravity.END or Gravity.TOP;
            params.setMargins(ScreenUtilies.dpToPx(10), ScreenUtilies.dpToPx(10), ScreenUtilies.dpToPx(10), ScreenUtilies.dpToPx(10));
            cheatbtn.layoutParams = params
            cheatbtn.setImageResource(R.drawable.cheat)
            cheatbtn.background = resources.getDrawable(R.drawable.round_button)
            cheatbtn.setOnClickListener {
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1))
            }
            webLay.addView(cheatbtn)
        }

        ScreenUtilies.resizeView(joystickDpad, btnScale)
        ScreenUtilies.resizeView(joystickALay, btnScale)
        // joystickBtn is raised after the groups are resized so that it draws above them.
        joystickBtn.bringToFront()
        joystickBtn.invalidate()

        // Clears cached resources, form data and history, so each launch reads from the files on
        // disk rather than from an earlier session's cache.
        webview.clearCache(true)
        webview.clearFormData()
        webview.clearHistory()
        webview.settings.blockNetworkImage = false
        webview.settings.blockNetworkLoads = false
        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowFileAccess = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccessFromFileURLs = true
        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false
        webview.settings.domStorageEnabled = true
        webview.settings.loadsImagesAutomatically = true
        // Lets script start audio and video without a tap and open windows without a user gesture.
        webview.settings.mediaPlaybackRequiresUserGesture = false
        webview.settings.javaScriptEnabled = true
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.setSupportZoom(true)
        webview.isSoundEffectsEnabled = true
        webview.settings.allowUniversalAccessFromFileURLs = false
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.setDefaultZoom(WebSettings.ZoomDensity.FAR)
        // Handles downloads started by the page. blob: URLs cannot be handed to DownloadManager,
        // so they get an error dialog; any other URL is queued to the public Downloads folder with
        // a visible notification.
        webview.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (url.startsWith("blob")) {
                MaterialDialog(this)
                    .title(text = resources.getString(R.string.error))
                    .message(text = resources.getString(R.string.blob_not_supported))
                    .positiveButton(text = resources.getString(R.string.ok)) {
                        it.dismiss()
                    }.show()
            } else {
                val request = DownloadManager.Request(Uri.parse(url))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                // The file name is everything after the last slash, query string included; a URL
                // ending in /saves/file1.zip is saved as file1.zip.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.split("/").last())
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }
        }

        val gameLoc = File(gameFolder)
        // Exposes an NWJSApi object, built with this activity and the game folder, to page scripts
        // under the name NWJSApi.
        webview.addJavascriptInterface(NWJSApi(this, gameLoc), "NWJSApi")


        // Returning true marks every console message as handled, so none reaches the default
        // console handling.
        webview.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                return true
            }
        }

        //Handle Intercepting Requests
        webview.webViewClient = object : WebViewClient() {
            // Every non-blank request URL is resolved by FileUtils against the game folder; only
            // null or blank URLs go to the default handling.
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                return if (url.isNullOrBlank())
                    super.shouldInterceptRequest(view, url)
                else
                    FileUtils.urlToWebResourceResponse(url, gameFolder)
            }
        }

        // Picks the entry page in order. For rpgmmv the order is www/index.html, then
        // game/index.html, then index.html; for any other type it is index.html, then
        // game/main.html, then main.html. The last choice in each chain is loaded without an
        // existence check.
        if (gameType.contentEquals("rpgmmv")) {
            if (File("${gameFolder}/www/index.html").exists()) {
                webview.loadUrl("file://${gameFolder}/www/index.html")
            } else if (File("${gameFolder}/game/index.html").exists()) {
                webview.loadUrl("file://${gameFolder}/game/index.html")
            } else {
                webview.loadUrl("file://${gameFolder}/index.html")
            }
        } else {
            if (File("${gameFolder}/index.html").exists()) {
                webview.loadUrl("file://${gameFolder}/index.html")
            } else if (File("${gameFolder}/game/main.html").exists()) {
                webview.loadUrl("file://${gameFolder}/game/main.html")
            } else {
                webview.loadUrl("file://${gameFolder}/main.html")
            }
        }

        // Toggles the overlay. When showing it, the overlay is raised first and joystickBtn is
        // raised again afterwards, so the toggle stays on top and can still be tapped.
        joystickBtn.setOnClickListener {
            if (joystickLay.visibility == View.INVISIBLE) {
                joystickLay.visibility = View.VISIBLE
                joystickLay.bringToFront()
                joystickLay.invalidate()
                joystickBtn.bringToFront()
                joystickBtn.invalidate()
            } else {
                joystickLay.visibility = View.INVISIBLE
            }
            ScreenUtilies.animateBtnTouchOnce(joystickBtn)

        }
        // Alpha is set on the background drawable only, so the button's icon keeps full opacity;
        // every other control below uses the same formula.
        joystickBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        // Turns a finger on the d-pad into at most one held arrow key. The pad centre is
        // recomputed from the view size on each event. DOWN and MOVE classify the touch with
        // getAngle, and when the direction changes the old key is released before the new one is
        // pressed; moving from up to right sends an up release and then a right press.
        joystickDpad.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                joystickDpad.bringToFront()
                joystickDpad.invalidate()
                val cx = v.width / 2.toFloat()
                val cy = v.height / 2.toFloat()
                posX = v.width / 2.toFloat()
                posY = v.height / 2.toFloat()
                when (event.action) {
                    MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                        posX = event.x
                        posY = event.y
                        nAngle = getAngle(cx, posX, cy, posY)
                        // While the finger stays inside the same direction range, no key event is
                        // sent and the listener returns early.
                        if (nAngle == angle)
                            return false
                        // Releases the key for the previous direction and clears its pressed
                        // animation; case 0 means nothing was held.
                        when (angle) {
                            0 -> {

                            }

                            1 -> {
                                ScreenUtilies.animateBtnTouch(upBtn, false)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))

                            }
                            2 -> {
                                ScreenUtilies.animateBtnTouch(rightBtn, false)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
                            }
                            3 -> {
                                ScreenUtilies.animateBtnTouch(downBtn, false)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
                            }
                            4 -> {
                                ScreenUtilies.animateBtnTouch(leftBtn, false)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
                            }
                        }
                        angle = nAngle

                        // Presses the key for the new direction and shows its arrow as pressed.
                        when (angle) {
                            0 -> {

                            }

                            1 -> {
                                ScreenUtilies.animateBtnTouch(upBtn, true)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
                            }
                            2 -> {
                                ScreenUtilies.animateBtnTouch(rightBtn, true)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
                            }
                            3 -> {
                                ScreenUtilies.animateBtnTouch(downBtn, true)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
                            }
                            4 -> {
                                ScreenUtilies.animateBtnTouch(leftBtn, true)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
                            }
                        }
                    }

                    // Any kind of release lets go of the held key and returns angle to 0, so the
                    // next touch starts from a clean state.
                    MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                        posX = joystickDpad.width / 2.toFloat()
                        posY = joystickDpad.height / 2.toFloat()
                        when (angle) {
                            0 -> {

                            }

                            1 -> {
                                ScreenUtilies.animateBtnTouch(upBtn, false)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
                            }
                            2 -> {
                                ScreenUtilies.animateBtnTouch(rightBtn, false)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
                            }
                            3 -> {
                                ScreenUtilies.animateBtnTouch(downBtn, false)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
                            }
                            4 -> {
                                ScreenUtilies.animateBtnTouch(leftBtn, false)
                                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
                            }
                        }
                        angle = 0
                    }
                }
                // Consuming the event, DOWN included, keeps the rest of the gesture coming to this
                // listener.
                return true
            }
        })
        upBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()
        downBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()
        leftBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()
        rightBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        // The label is the key name without its prefix; for example, KEYCODE_ESCAPE becomes
        // ESCAPE.
        aBtn.text = KeyEvent.keyCodeToString(aKeyCode).removePrefix("KEYCODE_")
        // Presses the key on DOWN and releases it on UP or CANCEL, so a cancelled touch does not
        // leave the key held. Other events such as MOVE send nothing, yet the animation call runs
        // for every event delivered. Returning false lets the Button's own touch handling run as
        // well.
        aBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, aKeyCode))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, aKeyCode))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, aKeyCode))
                    }


                }
                ScreenUtilies.animateBtnTouchOnce(aBtn)
                return false
            }
        })
        aBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        // The b, c, x, y and z buttons repeat the aBtn pattern, each with its own key code and
        // label.
        bBtn.text = KeyEvent.keyCodeToString(bKeyCode).removePrefix("KEYCODE_")
        bBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, bKeyCode))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, bKeyCode))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, bKeyCode))
                    }

                }
                ScreenUtilies.animateBtnTouchOnce(bBtn)
                return false
            }
        })
        bBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        cBtn.text = KeyEvent.keyCodeToString(cKeyCode).removePrefix("KEYCODE_")
        cBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, cKeyCode))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, cKeyCode))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, cKeyCode))
                    }
                }
                ScreenUtilies.animateBtnTouchOnce(cBtn)
                return false
            }
        })
        cBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        // xKeyCode defaults to ENTER, so this button sends Enter unless the intent supplies
        // another code.
        xBtn.text = KeyEvent.keyCodeToString(xKeyCode).removePrefix("KEYCODE_")
        xBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, xKeyCode))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, xKeyCode))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, xKeyCode))
                    }
                }
                ScreenUtilies.animateBtnTouchOnce(xBtn)
                return false
            }
        })
        xBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        yBtn.text = KeyEvent.keyCodeToString(yKeyCode).removePrefix("KEYCODE_")
        yBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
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
                ScreenUtilies.animateBtnTouchOnce(yBtn)
                return false
            }
        })
        yBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        zBtn.text = KeyEvent.keyCodeToString(zKeyCode).removePrefix("KEYCODE_")
        zBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, zKeyCode))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, zKeyCode))
                    }
                    MotionEvent.ACTION_UP -> {
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, zKeyCode))
                    }
                }
                ScreenUtilies.animateBtnTouchOnce(zBtn)
                return false
            }
        })
        zBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        // Asks for confirmation first. On yes, the WebView is destroyed and then the activity
        // finishes, both inside an async block from the asyncawait library; on no, the dialog is
        // only cancelled.
        closeBtn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                ScreenUtilies.animateBtnTouchOnce(closeBtn)
                MaterialDialog(this@NWJSActivity)
                        .title(R.string.close)
                        .message(R.string.close_game_msg)
                        .positiveButton(R.string.yes) {
                            this@NWJSActivity.async {
                                webview.destroy()
                                finish()
                            }
                        }.negativeButton(R.string.no) {
                            it.cancel()
                        }.show()
            }

        })
        closeBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        rotateBtn.setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View?) {
                ScreenUtilies.animateBtnTouchOnce(rotateBtn)
                // Portrait values switch to sensor landscape and landscape values to sensor
                // portrait, so the device can still flip within the chosen axis. Any other value,
                // such as SCREEN_ORIENTATION_UNSPECIFIED, matches no branch and leaves the
                // orientation unchanged.
                when(requestedOrientation){
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                    ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                }
            }
        })
        rotateBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()

        keyboardBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                ScreenUtilies.animateBtnTouchOnce(keyboardBtn)
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // If an input method is currently accepting text, it is hidden; otherwise the soft
                // keyboard is toggled for the WebView's window.
                if (inputMethodManager.isAcceptingText) {
                    inputMethodManager.hideSoftInputFromWindow(webview.windowToken, 0)
                } else {
                    inputMethodManager.toggleSoftInputFromWindow(webview.windowToken, 0, 0)
                }
            }
        })
        keyboardBtn.background.alpha = (btnOpacity * 2.25F).roundToInt()
    }

    /**
     * Classifies a touch into four directions by the angle of the vector from the touch to the
     * centre, so 0 degrees means left of centre and 90 means above, since screen y grows
     * downwards. On a 200 by 200 pad with centre 100,100, a touch at 100,20 gives dy 80 and dx 0,
     * so 90 degrees and result 1 (up). A touch at 150,110 gives atan2(-10,-50), about -168.7,
     * shifted to 191.3, so result 2 (right).
     */
    private fun getAngle(initX: Float, posX: Float, initY: Float, posY: Float): Int {
        val rad = atan2((initY - posY).toDouble(), initX - posX.toDouble())
        var angle = Math.toDegrees(rad)
        // atan2 yields values from -180 to 180 degrees; adding 360 moves the negative half onto
        // 180 to 360.
        if (angle < 0) angle += 360
        // Ranges are checked on the truncated angle, so 45.9 counts as 45 and falls to left; every
        // whole degree from 0 to 360 lies in one of the four ranges.
        if (angle.toInt() in 46..135) return 1 // UP
        if (angle.toInt() in 136..225) return 2 // RIGHT
        if (angle.toInt() in 226..315) return 3 // DOWN
        if (angle.toInt() in 316..360 || angle.toInt() in 0..45) return 4 //LEFT
        return 0
    }

    /**
     * Adds a text view with the low-memory message to the web layout before the default handling
     * runs; each call adds another such view.
     */
    override fun onLowMemory() {
        val tv = TextView(this)
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.START or Gravity.TOP
        tv.text = getString(R.string.low_memory)
        webLay.addView(tv)
        super.onLowMemory()
    }

    /**
     * Pressing back does nothing, so the in-app way out is the confirmation dialog behind
     * closeBtn.
     */
    override fun onBackPressed() {
        return
    }
}
