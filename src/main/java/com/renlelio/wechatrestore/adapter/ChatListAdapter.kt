/*
 * Binds chat list rows, each a map of string fields, to a display name, a preview of the last
 * message, a date, an avatar and a name color. The name falls back from conRemark to nickname to
 * displayname. The date comes from createTime read as milliseconds since the epoch. isDelete "0"
 * colors the name red, and any other value colors it dark grey.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.GlideUtils
import java.text.SimpleDateFormat
import java.util.Date

class ChatListAdapter(context: Context) : BaseRecyclerViewAdapter<Map<String, String>,
        ChatListAdapter.ViewHolder>(context) {

    /**
     * Formats with the device's default locale and time zone, and one instance is reused for every
     * bound row.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                    LayoutInflater.from(mContext)
                            .inflate(
                                    R.layout.layout_chat_list_item,
                                    parent,
                                    false
                            )
            )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)


        // Only an empty string falls through; for example conRemark "" and nickname "Tom" shows
        // Tom.
        if (items[position]["conRemark"] != "") {
            holder.itemView.findViewById<TextView>(R.id.mNickName).text = items[position]["conRemark"]
        } else if (items[position]["nickname"] != "") {
            holder.itemView.findViewById<TextView>(R.id.mNickName).text = items[position]["nickname"]
        } else {
            holder.itemView.findViewById<TextView>(R.id.mNickName).text = items[position]["displayname"]
        }

        // Type codes 1, 3, 34, 43 and 47 get text. Code 1 shows the content and the others show a
        // fixed bracketed label; any other code clears the recycled row's text.
        if (items[position]["type"] == "1") {
            holder.itemView.findViewById<TextView>(R.id.mLastMessage).text = items[position]["content"]
        } else if (items[position]["type"] == "3") {
            holder.itemView.findViewById<TextView>(R.id.mLastMessage).text = "[图片]"
        } else if (items[position]["type"] == "34") {
            holder.itemView.findViewById<TextView>(R.id.mLastMessage).text = "[语音]"
        } else if (items[position]["type"] == "43") {
            holder.itemView.findViewById<TextView>(R.id.mLastMessage).text = "[视频]"
        } else if (items[position]["type"] == "47") {
            holder.itemView.findViewById<TextView>(R.id.mLastMessage).text = "[动画表情]"
        } else {
            holder.itemView.findViewById<TextView>(R.id.mLastMessage).text = ""
        }
        // getValue throws NoSuchElementException when createTime is absent, and toLong throws
        // NumberFormatException on non-digits.
        holder.itemView.findViewById<TextView>(R.id.mLastTime).text =
                dateFormat.format(Date(items[position].getValue("createTime").toLong()))

        // The avatar call runs for every row, even when headimg is empty.
        GlideUtils.loadAvatar(mContext, items[position]["headimg"], holder.itemView.findViewById<ImageView>(R.id.mHeadImage))

        if (items[position]["headimg"] != "") {
            Log.e("headimg:", items[position]["headimg"])
        }
        // Both colors are set explicitly because recycled rows keep the previous row's color.
        if (items[position]["isDelete"] == "0") {
            holder.itemView.findViewById<TextView>(R.id.mNickName).setTextColor(ContextCompat.getColor(mContext, R.color.common_red))
        } else {
            holder.itemView.findViewById<TextView>(R.id.mNickName).setTextColor(ContextCompat.getColor(mContext, R.color.common_dark_grey))
        }

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
