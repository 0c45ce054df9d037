/*
 * Shows Post items in a RecyclerView, each row inflated from layout_post with the post's title and
 * an image loaded by Glide. Tapping a row opens a GameInfoView for that post's id, reusing the
 * OkHttpClient passed in. The adapter changes the list in place; removeItem and addItems both call
 * notifyDataSetChanged, so every row is rebound after any change.
 */
package me.brararix.joiplayer.adapters

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import me.brararix.joiplayer.R
import me.brararix.joiplayer.models.Post
import me.brararix.joiplayer.utilities.LogUtils
import me.brararix.joiplayer.utilities.ScreenUtilies
import me.brararix.joiplayer.views.GameInfoView
import okhttp3.OkHttpClient

class PostListAdapter(
    private val pList: MutableList<Post>,
    private val httpClient: OkHttpClient
) : RecyclerView.Adapter<PostListAdapter.PLViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PLViewHolder {
        return PLViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_post,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = pList.size

    override fun onBindViewHolder(holder: PLViewHolder, position: Int) {
        pList[position].also {
            holder.bindItems(it,position)
            // The lambda's it is still the Post from the enclosing also, since the click's view
            // parameter is named _.
            holder.itemView.setOnClickListener { _ ->
                GameInfoView(holder.itemView.context,it.id,httpClient).show()
            }
        }
    }

    /**
     * An out-of-range position makes removeAt throw IndexOutOfBoundsException.
     */
    fun removeItem(position: Int) {
        pList.removeAt(position)
        notifyDataSetChanged()
    }

    fun addItems(items: MutableList<Post>) {
        pList.addAll(items)
        notifyDataSetChanged()
    }

    class PLViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        @SuppressLint("CheckResult")
        fun bindItems(item: Post,position: Int) {
            val titleView = itemView.findViewById<TextView>(R.id.postTitleView)
            val mediaView = itemView.findViewById<ImageView>(R.id.postMediaView)

            try {
                // Load timeout of 60000 ms, that is 60 seconds.
                val requestOptions =
                    RequestOptions().timeout(60000)
                Glide.with(itemView.context)
                    .load(item.imgUri)
                    .apply(requestOptions)
                    .placeholder(
                        itemView.context.resources.getDrawable(
                            R.mipmap.joi_default
                        )
                    )
                    .override(ScreenUtilies.dpToPx(160), ScreenUtilies.dpToPx(105))
                    .centerCrop()
                    .into(mediaView)
            } catch (e: Exception) {
                // A failure while building the request is logged, and the title below is still
                // set.
                LogUtils.log("Can not load image : ${Log.getStackTraceString(e)}",false)
            }

            titleView.text = item.title
        }
    }
}
