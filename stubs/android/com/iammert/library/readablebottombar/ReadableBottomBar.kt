// Stand-in for com.iammert.library:readablebottombar (not served by any registry): a horizontal
// bar whose child views are its tabs; a tap on a tab reports the tab's index to the listener.
package com.iammert.library.readablebottombar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class ReadableBottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface ItemSelectListener {
        fun onItemSelected(index: Int)
    }

    private var listener: ItemSelectListener? = null

    fun setOnItemSelectListener(itemSelectListener: ItemSelectListener) {
        listener = itemSelectListener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (index in 0 until childCount) {
            getChildAt(index).setOnClickListener {
                for (tab in 0 until childCount) getChildAt(tab).isSelected = tab == index
                listener?.onItemSelected(index)
            }
        }
    }
}
