/*
 * Shows a dialog describing one game post: it fetches the post with the given id through the
 * supplied HTTP client, turns the JSON into a flat string map with StoreUtils.jsonToInfoMap, then
 * fills the header, body text, image strip, download button, size line and tags. Everything
 * happens in onCreate: it binds the views, wires the close button, and starts an async block whose
 * awaited network call runs before any view is filled. Each UI section is filled in its own try
 * block, so a failure in one still lets the rest load. Tags come from a second, nested async
 * request started after the main content is shown.
 */
package me.brararix.joiplayer.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.metalab.asyncawait.async
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import me.brararix.joiplayer.R
import me.brararix.joiplayer.adapters.CImageAdapter
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.utilities.NetworkUtils
import me.brararix.joiplayer.utilities.StoreUtils
import okhttp3.OkHttpClient

/**
 * The id is used both in the post request URL and in the tag lookup; httpClient is used only for
 * the post request.
 */
class GameInfoView(
    private val ctx: Context,
    private val id: Int,
    private val httpClient: OkHttpClient
) : Dialog(ctx, R.style.JoiDialog) {
    /**
     * These views are assigned in onCreate after setContentView; reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var headerImage: ImageView
    private lateinit var headerTitle: TextView
    private lateinit var contentLay: LinearLayout
    private lateinit var closeBtn: FloatingActionButton
    private lateinit var downloadButton: FloatingActionButton
    private lateinit var cTextView: TextView
    private lateinit var cImageLay: RecyclerView
    private lateinit var hSizeText: TextView
    private lateinit var hTagsText: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_gameinfoview)
        setCancelable(true)
        headerImage = findViewById(R.id.gameInfoViewHeaderImage)
        headerTitle = findViewById(R.id.gameInfoViewHeaderTitle)
        contentLay = findViewById(R.id.gameInfoViewBodyContentLay)
        closeBtn = findViewById(R.id.gameInfoViewBodyCloseButton)
        downloadButton = findViewById(R.id.gameInfoViewBodyDownloadButton)
        cTextView = findViewById(R.id.gameInfoViewBodyContentTextView)
        cImageLay = findViewById(R.id.cImageLay)
        hSizeText = findViewById(R.id.gameInfoViewSizeText)
        hTagsText = findViewById(R.id.gameInfoViewTagText)

        // Closing only dismisses the dialog; setCancelable(true) also lets the back button cancel
        // it.
        closeBtn.setOnClickListener { this.dismiss() }

        // These locals are captured by the async block and filled once the response arrives; the
        // empty defaults mean missing keys end up as blank values.
        var infoMap = mutableMapOf<String, String>()
        var title = ""
        var hImgUri = ""
        var cText = ""
        var dLink = ""
        var hSize = ""
        val cImgUrisArr = arrayListOf<String>()
        async {
            val result = await {
                NetworkUtils.getStringFromUrl(
                    "https://joiplayer.example/wp-json/wp/v2/posts/$id/?fields=id,title.rendered,link,jetpack_featured_media_url,content.rendered",
                    httpClient
                )
            }
            // A blank response counts as a failed load and goes to the error branch at the end.
            if (result.isNotBlank()) {
                infoMap = StoreUtils.jsonToInfoMap(result)
                // A non-blank response that parses to an empty map updates nothing, so the views
                // keep their layout defaults.
                if (!infoMap.isNullOrEmpty()) {
                    title = infoMap["title"] ?: ""
                    hImgUri = infoMap["imgUri"] ?: ""
                    cText = infoMap["cText"] ?: ""
                    dLink = infoMap["link"] ?: ""
                    hSize = infoMap["size"] ?: ""
                    // Three slots are always added, with "" for missing keys, and blanks are
                    // filtered out below; for example, if only cImg0 and cImg2 exist, the adapter
                    // gets two URIs.
                    cImgUrisArr.add(infoMap["cImg0"] ?: "")
                    cImgUrisArr.add(infoMap["cImg1"] ?: "")
                    cImgUrisArr.add(infoMap["cImg2"] ?: "")

                    // Set Title
                    try {
                        headerTitle.text = title
                        // The title is set even when blank, but Glide is skipped for a blank image
                        // URI so the header image keeps its layout default.
                        if (hImgUri.isNotBlank()) {
                            Glide.with(ctx)
                                .load(hImgUri)
                                .centerCrop()
                                .into(headerImage)
                        }
                    } catch (e: Exception) {
                        LogUtils.log("GameInfoView : ${Log.getStackTraceString(e)}", false)
                    }

                    // Set content text
                    try {
                        // When the text is blank, the text view keeps whatever the layout set.
                        if (cText.isNotBlank()) {
                            cTextView.text = cText
                        }
                    } catch (e: Exception) {
                        LogUtils.log("GameInfoView : ${Log.getStackTraceString(e)}", false)
                    }

                    // Set content image
                    try {
                        val filteredCImgUrisArr = arrayListOf<String>()
                        for (cImgUri in cImgUrisArr) {
                            if (cImgUri.isNotBlank()) {
                                filteredCImgUrisArr.add(cImgUri)
                            }
                        }
                        val cImageAdapter = CImageAdapter(filteredCImgUrisArr)
                        cImageLay.adapter = cImageAdapter
                        val cImageViewLayoutManager =
                            LinearLayoutManager(ctx)
                        // Lays the content images out as a horizontal strip.
                        cImageViewLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
                        cImageLay.layoutManager = cImageViewLayoutManager
                    } catch (e: Exception) {
                        LogUtils.log("GameInfoView : ${Log.getStackTraceString(e)}", false)
                    }

                    // Set download button
                    try {
                        // Without a link, no listener is attached, so tapping the download button
                        // does nothing.
                        if (dLink.isNotBlank()) {
                            downloadButton.setOnClickListener {
                                try {
                                    // ACTION_VIEW hands the link to whichever app can open it; if
                                    // that fails, the error is only logged.
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dLink)))
                                } catch (e: Exception) {
                                    LogUtils.log("Can not open link : ${Log.getStackTraceString(e)}", false)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.log("GameInfoView : ${Log.getStackTraceString(e)}", false)
                    }

                    // Set download size text
                    try {
                        // The size is inserted even when blank, which gives "Download Size : "
                        // with nothing after it.
                        hSizeText.text = "Download Size : $hSize"
                    } catch (e: Exception) {
                        LogUtils.log("GameInfoView : ${Log.getStackTraceString(e)}", false)
                    }
                    // Load tags in background, then show them on the main thread
                    try {
                        async {
                            val tags = await {
                                StoreUtils.getTags(ctx, id)
                            }
                            // Posting to the main looper keeps the text update on the UI thread.
                            Handler(Looper.getMainLooper()).post {
                                Log.d("GameInfoView", "Showing tags...")
                                // For example, tags ["RPG", "Action"] give "Tags : RPG, Action",
                                // and an empty list gives "Tags : ".
                                hTagsText.text = "Tags : ${tags.joinToString(separator = ", ")}"
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.log("GameInfoView : ${Log.getStackTraceString(e)}", false)
                    }


                }
            } else {
                // On failure, only the title and body text change; the image strip, size, tags and
                // download button are left unset.
                headerTitle.text = ctx.resources.getString(R.string.error)
                cTextView.text = "Got an exception while loading."
            }
        }
    }
}
