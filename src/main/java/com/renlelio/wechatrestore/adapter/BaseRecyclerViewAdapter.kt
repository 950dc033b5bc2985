/*
 * Generic base adapter that holds a list of items and one optional click listener. Subclasses
 * inflate their own rows and call super.onBindViewHolder, which makes each row report clicks with
 * its item, position and view. setItems replaces the whole list and redraws every row.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View

abstract class BaseRecyclerViewAdapter<T, VH : RecyclerView.ViewHolder>(val mContext: Context) :
        RecyclerView.Adapter<VH>() {

    val context: Context get() = mContext

    /**
     * The "in" projection accepts a listener written for any supertype of T.
     */
    var itemClickListener: OnItemClickListener<in T>? = null
        private set

    /**
     * Stores the caller's list object, so later changes to that list appear only after another
     * notify call.
     */
    var items: List<T> = ArrayList()
        private set

    open fun setItems(sources: List<T>) {
        items = sources
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The position is captured when the row is bound, while the listener is read at click
        // time, so a listener set after binding still fires.
        holder.itemView.setOnClickListener(View.OnClickListener {
            if (itemClickListener != null) {
                itemClickListener!!.onItemClick(
                        items[position],
                        position,
                        holder.itemView
                )
            }
        })
    }

    interface OnItemClickListener<T> {
        fun onItemClick(item: T, position: Int, view: View)
    }

    override fun getItemCount(): Int = items.size

    fun setItemClickListener(listener: OnItemClickListener<in T>) {
        itemClickListener = listener
    }

}
