/*
 * Displays image URI strings in a RecyclerView, inflating each row from layout_cimage and loading
 * its image with Glide behind a placeholder. The adapter keeps the caller's mutable list itself,
 * so removeItem and addItems change that list and then rebind every row.
 */
package me.brararix.joiplayer.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import me.brararix.joiplayer.R

class CImageAdapter(private val imageUris: MutableList<String>) : RecyclerView.Adapter<CImageAdapter.CIViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CIViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_cimage, parent, false)
        return CIViewHolder(view)
    }

    override fun getItemCount(): Int {
        return imageUris.size
    }

    override fun onBindViewHolder(holder: CIViewHolder, position: Int) {
        holder.bindItems(imageUris[position], position)
        // Clicks are consumed without any action
        holder.itemView.setOnClickListener { }
    }
    /**
     * removeAt throws IndexOutOfBoundsException when position is outside 0 until size, and
     * notifyDataSetChanged redraws all rows instead of one.
     */
    fun removeItem(position: Int) {
        imageUris.removeAt(position)
        notifyDataSetChanged()
    }

    fun addItems( items: List<String>) {
        imageUris.addAll(items)
        notifyDataSetChanged()
    }
    class CIViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindItems(item: String, position: Int) {
            val view = itemView.findViewById<ImageView>(R.id.cImageView)
            // The timeout is in milliseconds, so 60000 is 60 seconds.
            val options = RequestOptions().timeout(60000)
            Glide.with(itemView.context).load(item).apply(options).placeholder(R.mipmap.joi_loading).centerCrop().into(view)
        }
    }
}
