/*
 * Plays an interactive video game stored in a zip archive, one scene at a time. onCreate parses
 * game.xml from the archive into a map of scene objects keyed by id and starts a local HTTP server
 * on a loopback port, which serves the videos and images from that archive. playVideo either shows
 * the win or end screen, or sets new media on the player. When that media is prepared, the scene's
 * answer cards and picture buttons are built, and each button calls playVideo with another id. vID
 * links these callbacks to the scene now playing.
 */
package me.brararix.joiplayer.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnErrorListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView

import fi.iki.elonen.NanoHTTPD

import java.io.File
import java.io.IOException

import kotlin.random.Random

import me.brararix.joiplayer.R
import me.brararix.joiplayer.models.LFObject
import me.brararix.joiplayer.utilities.FileUtils
import me.brararix.joiplayer.utilities.LFParser
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.utilities.ScreenUtilies.dpToPx

import net.lingala.zip4j.core.ZipFile

class LFActivity : AppCompatActivity() {

    lateinit var autoLay: RelativeLayout
    lateinit var lfPlayer: VideoView
    lateinit var questionLay: RelativeLayout
    lateinit var answerLay: LinearLayout
    lateinit var aPhotoLay: LinearLayout
    lateinit var bPhotoLay: LinearLayout
    lateinit var zF : ZipFile
    lateinit var file: String
    private lateinit var nanoServer : NanoServer
    /**
     * Picked at random in 4000 to 4999 each time the activity is created; the server and every URL
     * loaded by the player and Glide use this same value.
     */
    val port = Random.nextInt(4000, 5000)
    private var isFromDir = false
    lateinit var winlostlay: RelativeLayout
    private lateinit var winlostText: TextView
    lateinit var questionText : TextView


    private var lfObject: LFObject? = null
    /**
     * Scene map keyed by scene id, set once in onCreate; every lookup uses !!, so an id missing
     * from the map throws.
     */
    var lfList : Map<Int, LFObject>? = null
    /**
     * Id of the scene now playing; it starts at 0, so the first scene shown is the one with id 0.
     */
    var vID = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires this call before setContentView; after it, the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // KITKAT_WATCH is API 20, so the immersive sticky flags are applied only on API 21 and
        // newer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            val decorView = window.decorView
            val uiOptions =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
            
        }
        setContentView(R.layout.layout_lfactivity)
        lfPlayer = findViewById(R.id.lfPlayer)
        autoLay  = findViewById(R.id.lfautoLay)
        winlostlay =  findViewById(R.id.winlostLay)
        questionLay =  findViewById(R.id.lfquestionLay)
        aPhotoLay =  findViewById(R.id.aPhotos)
        bPhotoLay = findViewById(R.id.bPhotos)
        answerLay = findViewById(R.id.answerLay)
        questionText  = findViewById(R.id.questionText)
        winlostText =  findViewById(R.id.winlostText)

        val contentid = intent.getStringExtra("id")
        // The rgaPath extra is required; if it is absent, !! throws before any view is used.
        file = intent.getStringExtra("rgaPath")!!
        if (File(file).isDirectory) isFromDir = true
        zF = ZipFile(file)
        val gameFile = FileUtils.getIsFromZip(zF,"game.xml")
        lfList  = LFParser.parseXML(gameFile)
        // The id extra is also required through !!, and the server is built with the same port
        // that the URLs below use.
        nanoServer = NanoServer(this, zF, contentid!!, port)


        // A failed start only writes a log entry and the activity carries on, but nothing in this
        // activity then serves the localhost URLs.
        if (!startNanoServer()) {
            LogUtils.log("HttpServer : Could not create HttpServer.", false)
        } else {
            LogUtils.log("HttpServer : Using NanoHttpd as backend.", false)
        }
        // All overlays start hidden; the prepared callback shows the auto layer once a video is
        // ready.
        questionLay.visibility  = View.INVISIBLE
        autoLay.visibility = View.INVISIBLE
        winlostlay.visibility = View.INVISIBLE
        // Runs each time media set by playVideo is ready. The old views are cleared first; without
        // that, buttons from the previous scene would pile up next to the new ones.
        lfPlayer.setOnPreparedListener(object : OnPreparedListener {
            override fun onPrepared() {
                lfPlayer.start()
                autoLay.visibility =  View.VISIBLE
                questionLay.visibility  = View.INVISIBLE
                winlostlay.visibility = View.INVISIBLE
                answerLay.removeAllViews()
                bPhotoLay.removeAllViews()
                aPhotoLay.removeAllViews()
                // Reads the scene through vID, which playVideo set before it called setMedia.
                lfObject = lfList!![vID]
                val bids = lfObject!!.bids
                val aids = lfObject!!.aids
                val bPics = lfObject!!.bPics
                val aPics = lfObject!!.aPics
                val question = lfObject!!.question
                val answers = lfObject!!.answers
                val pictures = lfObject!!.pictures
                val ids  = lfObject!!.ids
                // With a blank question, the text view keeps whatever text it already shows.
                if (!question!!.isBlank())
                    questionText.text = question
                // Each non-blank answer gets a 150 by 200 dp card. Answers, pictures and ids are
                // matched by position, so answer 1 uses pictures[1] and ids[1]. An answer whose
                // position is at or past the size of pictures gets an empty card with no button.
                if (answers!!.isNotEmpty()){
                    for (i in answers){
                        if (!i.isBlank()){
                            val relativeLayout = RelativeLayout(this@LFActivity)
                            val layoutParams = RelativeLayout.LayoutParams(dpToPx(150), dpToPx(200)).apply {
                                val margin = dpToPx(20)
                                setMargins(margin, margin, margin, margin)
                            }
                            relativeLayout.layoutParams = layoutParams
                            relativeLayout.background = ColorDrawable(resources.getColor(android.R.color.transparent))
                            answerLay.addView(relativeLayout)
                            val index = answers.indexOf(i)
                            if (index < pictures!!.size){
                                val ib = ImageButton(this@LFActivity)
                                val img = pictures[answers.indexOf(i)]
                                ib.setBackgroundColor(resources.getColor(android.R.color.transparent))
                                // The image is fetched from the local server as images/<name>.jpg
                                // and scaled to the card size.
                                Glide
                                    .with(this@LFActivity)
                                    .load("http://127.0.0.1:$port/images/$img.jpg")
                                    .override(dpToPx(150), dpToPx(200))
                                    .into(ib)
                                val imageParams =  RelativeLayout.LayoutParams(dpToPx(150), dpToPx(200)).apply {
                                    addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE)
                                }

                                ib.layoutParams = imageParams
                                ib.scaleType = ImageView.ScaleType.FIT_XY
                                ib.setOnClickListener(object : View.OnClickListener{
                                    override fun onClick(v: View?) {
                                        // The target scene is the id at the same position as this
                                        // answer.
                                        playVideo(ids!![answers.indexOf(i)])
                                    }

                                })
                                val tv = TextView(this@LFActivity)
                                val tvParams = RelativeLayout.LayoutParams(dpToPx(150), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                    addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE)
                                }

                                tv.layoutParams = tvParams
                                tv.text = i
                                tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
                                tv.setTextColor(resources.getColor(R.color.colorPrimaryDark))
                                tv.background = resources.getDrawable(R.drawable.round_textview)
                                relativeLayout.addView(ib)
                                relativeLayout.addView(tv)
                            }
                        }
                    }
                }

                // bids and bPics are matched by position. Each bPics entry can hold fields split
                // by "|", and only the first one names the image, so "door|x" loads
                // images/door.jpg.
                if (bids!!.isNotEmpty()){
                    for (i in bids){
                        val index = bids.indexOf(i)
                        if (index < bPics!!.size){
                            val imageB = ImageButton(this@LFActivity)
                            val img = bPics!![bids.indexOf(i)]
                            val picture = img.split("|")[0]
                            Glide
                                .with(this@LFActivity)
                                .load("http://127.0.0.1:$port/images/$picture.jpg")
                                .into(imageB)
                            imageB.layoutParams = LinearLayout.LayoutParams(dpToPx(100), dpToPx(100))
                            imageB.scaleType = ImageView.ScaleType.FIT_CENTER
                            imageB.setBackgroundColor(resources.getColor(android.R.color.transparent))
                            imageB.setOnClickListener(object : View.OnClickListener{
                                override fun onClick(v: View?) {
                                    playVideo(i)
                                }

                            })
                            bPhotoLay.addView(imageB)
                        }


                    }
                }
                if (aids!!.isNotEmpty()){
                    for (i in aids){
                        val index = aids.indexOf(i)

                        if (index < aPics!!.size){
                            val imageB = ImageButton(this@LFActivity)
                            val img = aPics[aids.indexOf(i)]
                            val picture = img.split("|")[0]
                            // Unlike the bids row, these images are decoded straight from the
                            // archive on the main thread, not fetched through the local server.
                            imageB.setImageBitmap(BitmapFactory.decodeStream(FileUtils.getIsFromZip(zF, "images/$picture.jpg")))
                            imageB.layoutParams = LinearLayout.LayoutParams(dpToPx(100), dpToPx(100))
                            imageB.scaleType = ImageView.ScaleType.FIT_CENTER
                            imageB.setBackgroundColor(resources.getColor(android.R.color.transparent))
                            imageB.setOnClickListener(object : View.OnClickListener{
                                override fun onClick(v: View?) {
                                    playVideo(i)
                                }

                            })
                            aPhotoLay.addView(imageB)
                        }

                    }
                }

            }

        })
        // AUTO moves on to its first id with no user input, and SCENE reveals the question
        // overlay. Other types leave the screen as it is.
        lfPlayer.setOnCompletionListener(object : OnCompletionListener {
            override fun onCompletion() {
                autoLay.visibility  = View.INVISIBLE
                LogUtils.log("LFPlayer : Img ID = ${lfList!![vID]!!.id}", false)
                LogUtils.log("LFPlayer : Img type = ${lfList!![vID]!!.type}", false)
                // The type is compared with the constants held on the scene object itself.
                if (lfList!![vID]!!.type == lfList!![vID]!!.AUTO) {
                    val ids = lfList!![vID]!!.ids
                    if (ids!!.isNotEmpty()) {
                        // Only the first id is followed; an AUTO scene with no ids plays nothing
                        // next and shows no overlay.
                        playVideo(ids!![0])
                    }
                } else if (lfList!![vID]!!.type == lfList!![vID]!!.SCENE) {
                    questionLay.visibility  =  View.VISIBLE
                }
            }
        })
        lfPlayer.setOnErrorListener(object : OnErrorListener {
            override fun onError(e: Exception?): Boolean {
                LogUtils.log("LFPlayer : ${e?.message}", false)
                // Returning false reports the error as not handled by this listener.
                return false
            }
        })
        // The chain starts only if parsing gave at least one scene.
        if (!lfList.isNullOrEmpty()){
            playVideo(vID)
        }
    }

    /**
     * Sets vID before anything else so that later callbacks read the new scene. WIN and EXIT
     * scenes hide the player and overlays, show the win/lost layer and play nothing. Any other
     * type sets new media, and the prepared callback then builds that scene's buttons. An id
     * absent from lfList throws at the first lookup.
     */
    fun playVideo(id: Int){
        vID = id
        if (lfList!![vID]!!.type == lfList!![vID]!!.WIN){
            lfPlayer.visibility = View.INVISIBLE
            autoLay.visibility  = View.INVISIBLE
            questionLay.visibility  =  View.INVISIBLE
            winlostlay.visibility = View.VISIBLE
            // The win background is read straight from the archive as images/Win.jpg, and
            // winlostText is left unchanged.
            winlostlay.background = Drawable.createFromStream(FileUtils.getIsFromZip(zF, "images/Win.jpg"), "Win.jpg")
        }
        else if (lfList!![vID]!!.type == lfList!![vID]!!.EXIT) {
            lfPlayer.visibility = View.INVISIBLE
            autoLay.visibility  = View.INVISIBLE
            questionLay.visibility  =  View.INVISIBLE
            winlostlay.visibility = View.VISIBLE
            winlostlay.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
            winlostText.text = getString(R.string.theend)
        }
        else{
            // The scene's video name is requested from the local server under videos/.
            lfPlayer.setMedia(Uri.parse("http://127.0.0.1:$port/videos/${lfList!![vID]!!.video}"))
        }
    }

    override fun onPause() {
        super.onPause()
        lfPlayer  .pause()
    }
    /**
     * Turns an IOException from start into false, so onCreate can log it and go on without
     * crashing.
     */
    private fun startNanoServer(): Boolean {
        return try {
            nanoServer.start()
            true
        } catch (e: IOException) {
            LogUtils.log("HttpServer : ${e.message}", true)
            false
        }
    }
    override fun onDestroy() {
        // The player is released before super.onDestroy() so its resources are freed while the
        // views still exist; the local server stops with the screen that started it.
        lfPlayer.release()
        nanoServer.stop()
        super.onDestroy()
    }

    // Local HTTP server that hands out the game's videos and images to the player
    class NanoServer(val context: Context, private val zipFile: ZipFile, private val contentId: String, private val serverPort: Int) : NanoHTTPD("127.0.0.1", serverPort) {
        /**
         * Every request is answered with status OK. The path without its leading slash goes to
         * FileUtils.getFile, whose pair gives the stream to send first and a log line second.
         */
        override fun serve(session: IHTTPSession?): Response {
            val uri = session!!.uri
            val file = FileUtils.getFile(context, uri.removePrefix("/"), zipFile, contentId, serverPort)
            LogUtils.log("HttpServer : Requested ${uri.removePrefix("/")}", false)
            LogUtils.log(file.second, false)
            // The declared length is the stream's available() count at this moment; chunked
            // transfer and keep-alive are set, and gzip is turned off.
            return newFixedLengthResponse(Response.Status.OK, "", file.first,file.first.available().toLong()).apply{
                setChunkedTransfer(true)
                setKeepAlive(true)
                setGzipEncoding(false)
            }
        }
    }
}
