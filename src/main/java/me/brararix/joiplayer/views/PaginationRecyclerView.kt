/*
 * A RecyclerView that builds a paging scroll listener when a layout manager is set, and forwards
 * its load-more page numbers to the registered OnPageChangeListener. The listener field is read
 * only at callback time, so it can be set before or after the layout manager.
 */
package me.brararix.joiplayer.views

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class PaginationRecyclerView : RecyclerView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var onPageChangeListener: OnPageChangeListener? = null

    override fun setLayoutManager(layout: RecyclerView.LayoutManager?) {
        super.setLayoutManager(layout)

        // The scroll listener is built only once, around the first non-null layout manager. Later
        // calls keep the existing listener.
        if (scrollListener == null && layout != null) scrollListener = object : EndlessRecyclerViewScrollListener(layout) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                onPageChangeListener?.onPageChange(page)
            }
        }
        // This runs on every call once the listener exists, not only the call that created it.
        if (scrollListener != null) addOnScrollListener(scrollListener!!)
    }

    fun setOnPageChangeListener(onPageChangeListener: OnPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener
    }
}
