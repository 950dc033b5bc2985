/*
 * Shows a list of string maps as rows in a RecyclerView, one row per map, with a nickname, a
 * phone, an id and a head image. The base adapter supplies `context` and `items`.
 * `onCreateViewHolder` and `onBindViewHolder` only delegate to `createItemViewHolder` and
 * `bindItemViewHolder`, which inflate the row layout and fill its views by key.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.GlideUtils

class ResultAdapter(context: Context) : BaseRecyclerViewAdapter<Map<String, String>, RecyclerView.ViewHolder>(context) {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because every holder this adapter creates comes from
        // `createItemViewHolder`, which returns this `ViewHolder` type.
        bindItemViewHolder(holder as ViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)


    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ResultAdapter.ViewHolder {
        return ViewHolder(
                LayoutInflater.from(context).inflate(
                        R.layout.layout_resoult_item, parent,
                        false
                )
        )
    }

    /**
     * Every field is read with `getValue`, so a map that lacks any of nickname, phone, id or
     * headimg throws `NoSuchElementException` instead of showing a blank row. Views are looked up
     * by id on each bind because the holder caches none.
     */
    fun bindItemViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val mNickName = holder.itemView.findViewById<TextView>(R.id.mNickName)
        mNickName.text =
                items[position].getValue("nickname") as CharSequence
        val mPhone = holder.itemView.findViewById<TextView>(R.id.mPhone)
        mPhone.text = items[position].getValue("phone") as CharSequence
        val mWechatId = holder.itemView.findViewById<TextView>(R.id.mWechatId)
        mWechatId.text = items[position].getValue("id") as CharSequence
        val mHeadImage = holder.itemView.findViewById<ImageView>(R.id.mHeadImage)
        // The headimg string is passed to `GlideUtils` as a URL, and the image loads into the
        // row's `ImageView`.
        GlideUtils.loadUrl(
                context,
                items[position].getValue("headimg") as String,
                mHeadImage
        )
    }
}
