/*
 * Renders a list of chat messages, each a map of string fields, as RecyclerView rows built from
 * one layout. That layout holds a sent and a received container for each of text, image, voice,
 * video and emoji. On each bind, the row's timestamp is set and all ten containers are hidden. The
 * one container that matches the message's type code and isSend flag is then shown and filled,
 * with avatars and media loaded through GlideUtils. Image, voice and video rows pass a tapped path
 * to the listener registered through the matching setter, so those setters must be called before
 * any such tap.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.GlideUtils
import com.renlelio.wechatrestore.utils.onClick
import com.google.gson.Gson
import kotlinx.android.synthetic.main.layout_message_item.view.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class MessageDetailAdapter(context: Context): BaseRecyclerViewAdapter<Map<String, String>, RecyclerView.ViewHolder>(context) {

    /**
     * This field is lateinit and is read only inside click lambdas. Rows still bind without it,
     * but tapping a video row before setVideoClickListener runs throws
     * UninitializedPropertyAccessException. The voice and image listeners below behave the same
     * way.
     */
    private lateinit var mShowVideoListener : OnVideoClickListener

    private lateinit var mShowVoiceListener : OnVoiceClickListener

    private lateinit var mShowImageListener : OnImageClickListener

    /**
     * Formats createTime as epoch milliseconds in the default locale and time zone; for example,
     * "0" becomes 1970-01-01 00:00:00 when the zone is UTC.
     */
    private val dateFormat : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    fun setVideoClickListener (mShowVideoListener: OnVideoClickListener) {
        this.mShowVideoListener = mShowVideoListener
    }

    fun setVoiceClickListener(mShowVoiceListener: OnVoiceClickListener) {
        this.mShowVoiceListener = mShowVoiceListener
    }

    fun setImageClickListener (mShowImageListener: OnImageClickListener) {
        this.mShowImageListener = mShowImageListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    /**
     * viewType is ignored because every message kind shares layout_message_item, and bindItem
     * picks the variant by visibility.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): MessageDetailAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_message_item,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ViewHolder, position)
    }

    fun bindItem(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (position == 0) Log.e("=====", Gson().toJson(items))
        Log.e("===================","==position=="+position)

        // getValue throws NoSuchElementException if createTime is missing, and toLong throws
        // NumberFormatException if it is not a whole number, so every item needs a numeric
        // createTime.
        holder.itemView.mTimeStamp.text = dateFormat.format(Date(items[position].getValue("createTime").toLong()))

        // 设置所有item隐藏
        holder.itemView.mSendContainerText.visibility = View.GONE
        // Recycled holders keep the visibility of the row they showed before, so every container
        // is reset here. Below, exactly one container is made visible, or none for an unlisted
        // type.
        holder.itemView.mReceiverContainerText.visibility = View.GONE
        holder.itemView.mSendContainerImage.visibility = View.GONE
        holder.itemView.mReceiverContainerImage.visibility = View.GONE
        holder.itemView.mSendContainerVoice.visibility = View.GONE
        holder.itemView.mReceiverContainerVoice.visibility = View.GONE
        holder.itemView.mSendContainerVideo.visibility = View.GONE
        holder.itemView.mReceiverContainerVideo.visibility = View.GONE
        holder.itemView.mSendContainerEmoji.visibility = View.GONE
        holder.itemView.mReceiverContainerEmoji.visibility = View.GONE

        // message type: 1 text, 3 image, 34 voice, 43 video, 47 emoji; other types stay hidden
        when (items[position]["type"]) {
            "1" -> {
                // Only an isSend value of "1" selects the sent layout; any other value, or a
                // missing key, shows the received layout. Every message type uses this same test.
                if (items[position]["isSend"] == "1") {
                    holder.itemView.mSendContainerText.visibility = View.VISIBLE
                    holder.itemView.mSendTextTv.text = items[position]["content"]
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mSendTextIv)
                } else {
                    holder.itemView.mReceiverContainerText.visibility = View.VISIBLE
                    holder.itemView.mReceiverTextTv.text = items[position]["content"]
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mReceiverTextIv)
                }
            }
            "3" -> {
                // Unlike the nullable [] reads elsewhere, getValue makes both of these path keys
                // required for image rows.
                var url = items[position].getValue("bigImgPath")
                val thumbnail = items[position].getValue("thumbImgPath")

                // The row always displays the thumbnail, while a tap passes the full image path.
                // When bigImgPath is empty, the tap falls back to the thumbnail path, so "" and
                // "t.jpg" give "t.jpg".
                if (url == "") url = thumbnail

                if (items[position]["isSend"] == "1") {
                    holder.itemView.mSendContainerImage.visibility = View.VISIBLE

                    GlideUtils.loadFile(context, File(thumbnail), holder.itemView.mSendContainerImageContent)
                    holder.itemView.mSendContainerImageContent.onClick {
                        mShowImageListener.onClick(url)
                    }
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mSendContainerImageHead)
                } else {
                    holder.itemView.mReceiverContainerImage.visibility = View.VISIBLE

                    GlideUtils.loadFile(context, File(thumbnail), holder.itemView.mReceiverContainerImageContent)
                    holder.itemView.mReceiverContainerImageContent.onClick {
                        mShowImageListener.onClick(url)
                    }
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mReceiverContainerImageHead)
                }

            }
            "34" -> {
                if (items[position]["isSend"] == "1") {
                    holder.itemView.mSendContainerVoice.visibility = View.VISIBLE

                    // duration is treated as milliseconds and truncated by integer division, so
                    // "12999" shows as 12 followed by a double-quote mark. A non-integer string
                    // throws NumberFormatException.
                    holder.itemView.mSendVoiceContent.text = "${items[position].getValue("duration").toInt() / 1000} \""
                    holder.itemView.mSendVoiceContent.onClick {
                        // The lambda captures position and reads path only when tapped, whereas
                        // the image handler above captures url at bind time.
                        mShowVoiceListener.onClick(items[position].getValue("path"))
                    }
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mSendVoiceHead)
                } else {
                    holder.itemView.mReceiverContainerVoice.visibility = View.VISIBLE

                    holder.itemView.mReceiverVoiceContent.text = "${items[position].getValue("duration").toInt() / 1000} \""
                    holder.itemView.mReceiverVoiceContent.onClick {
                        mShowVoiceListener.onClick(items[position].getValue("path"))
                    }
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mReceiverVoiceHead)
                }
            }
            "43" -> {
                if (items[position]["isSend"] == "1") {
                    holder.itemView.mSendContainerVideo.visibility = View.VISIBLE

                    // The preview comes from imgThumbpath, while a tap hands videopath to the
                    // listener; like the voice path, videopath is read from the item at tap time.
                    GlideUtils.loadFile(context, File(items[position]["imgThumbpath"]), holder.itemView.mSendVideoContent)
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mSendVideoHead)
                    holder.itemView.mSendVideoContent.onClick {
                        mShowVideoListener.onClick(items[position].getValue("videopath"))
                    }
                } else {
                    holder.itemView.mReceiverContainerVideo.visibility = View.VISIBLE

                    GlideUtils.loadFile(context, File(items[position]["imgThumbpath"]), holder.itemView.mReceiverVideoContent)
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mReceiverVideoHead)
                    holder.itemView.mReceiverVideoContent.onClick {
                        mShowVideoListener.onClick(items[position].getValue("videopath"))
                    }
                }
            }
            "47" -> {
                if (items[position]["isSend"] == "1") {
                    holder.itemView.mSendContainerEmoji.visibility = View.VISIBLE

                    // Emoji rows load cdnurl with loadUrl rather than loadFile and set no
                    // click handler.
                    GlideUtils.loadUrl(context, items[position]["cdnurl"], holder.itemView.mSendContainerEmojiContent)
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mSendContainerEmojiHead)
                } else {
                    holder.itemView.mReceiverContainerEmoji.visibility = View.VISIBLE

                    GlideUtils.loadUrl(context, items[position]["cdnurl"], holder.itemView.mReceiverContainerEmojiContent)
                    GlideUtils.loadAvatar(context, items[position]["headimg"], holder.itemView.mReceiverContainerEmojiHead)
                }
            }
        }

    }

    /**
     * Holds no view references of its own; bindItem reaches each child through the synthetic
     * accessors on itemView.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    /**
     * Each listener receives a path string from the bound item: videopath for video, path for
     * voice, and the chosen image path for images.
     */
    interface OnVideoClickListener {
        fun onClick(path: String)
    }

    interface OnVoiceClickListener {
        fun onClick(path: String)
    }

    interface OnImageClickListener {
        fun onClick(path: String)
    }
}
