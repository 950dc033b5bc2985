/*
 * Gives every RecyclerView item the same inset on all four sides, 2 dp converted to pixels and
 * truncated, so at density 2.75 the 5.5 becomes 5 px.
 */
package com.renlelio.wechatrestore.utils

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * The same small gap around every grid cell.
 */
class MyGridItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val space = (2 * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
