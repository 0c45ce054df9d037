package me.brararix.joiplayer.views

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import me.brararix.joiplayer.utilities.ScreenUtilies

/**
 * A grid whose span count is as many columns of columnWidthPx as the screen width holds, at
 * least one.
 */
class GridListManager(context: Context, columnWidthPx: Int) : GridLayoutManager(context,
        maxOf(1, ScreenUtilies.calculateNoOfColumns(context, columnWidthPx / context.resources.displayMetrics.density)))
