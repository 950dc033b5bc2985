/*
 * Shows each path in the inherited item list as one image row. Every holder is inflated from
 * layout_photo_browser, and binding loads the file at that path through GlideUtils into the row's
 * photo view.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.GlideUtils
import java.io.File

class PhotoBrowserAdapter(context: Context) : BaseRecyclerViewAdapter<String, RecyclerView.ViewHolder>(context) {
    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder =
            createItemViewHolder(group, i)

    /**
     * The cast holds because createItemViewHolder is this adapter's only holder factory, so every
     * holder it binds is its own ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bindViewHolder(holder as ViewHolder, position)

    fun createItemViewHolder(group: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_photo_browser, group, false)
        return ViewHolder(view)
    }

    /**
     * Every item is a file path.
     */
    fun bindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val photo = holder.itemView.findViewById<ImageView>(R.id.mPhoto)
        // A new File is built from the stored path on each bind, and position must lie inside
        // items.
        GlideUtils.loadFileBlurred(context, File(items[position]), photo, true)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
