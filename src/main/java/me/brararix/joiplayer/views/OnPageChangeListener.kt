/*
 * Callback that PaginationRecyclerView invokes with a page number from its scroll listener.
 */
package me.brararix.joiplayer.views

interface OnPageChangeListener {

    fun onPageChange(page: Int)
}
