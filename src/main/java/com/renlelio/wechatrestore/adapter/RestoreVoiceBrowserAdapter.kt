/*
 * Lists VideoItem rows as a date-and-time label with a check box. bindViewHolder sets the box from
 * isSelected, the container's visibility from checkBoxVisibility and the label from date and time.
 * It also attaches a container click handler that flips the box and reports the bound position
 * through CheckBoxListener, which setItemClickListener must supply before the first tap.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.model2.VideoItem
import com.renlelio.wechatrestore.utils.onClick

class RestoreVoiceBrowserAdapter(context: Context) : BaseRecyclerViewAdapter<VideoItem, RecyclerView.ViewHolder>(context) {
    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder =
            createItemViewHolder(group, i)

    /**
     * The cast holds because createItemViewHolder is this adapter's only holder factory.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bindViewHolder(holder as ViewHolder, position)

    /**
     * lateinit: a tap before setItemClickListener throws UninitializedPropertyAccessException.
     */
    private lateinit var mCheckBoxListener: CheckBoxListener
    fun setItemClickListener(checkBoxListener: CheckBoxListener) {
        this.mCheckBoxListener = checkBoxListener
    }

    fun createItemViewHolder(group: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_restore_voice_browser, group, false)
        return ViewHolder(view)
    }

    fun bindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Tapping the container toggles the check box and notifies the listener
        holder.itemView.findViewById<RelativeLayout>(R.id.mCheckBoxContainer).also {
            it.onClick(fun() {
                holder.itemView.findViewById<CheckBox>(R.id.mCheckBox).also {
                    it.isChecked = !holder.itemView.findViewById<CheckBox>(R.id.mCheckBox).isChecked
                }
                mCheckBoxListener.onItemChecked(position)
            })
        }
        // Resetting the box from isSelected on each bind stops a recycled row from keeping an
        // earlier item's check.
        holder.itemView.findViewById<CheckBox>(R.id.mCheckBox).also {
            it.isChecked = items[position].isSelected
        }
        holder.itemView.findViewById<RelativeLayout>(R.id.mCheckBoxContainer).also {
            it.visibility = items[position].checkBoxVisibility
        }
        holder.itemView.findViewById<TextView>(R.id.mDate).also {
            // Neither field is parsed or reformatted; the two are joined by a single space exactly
            // as stored on the item.
            it.text = "${items[position].date} ${items[position].time}"
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface CheckBoxListener {
        fun onItemChecked(position: Int)
    }
}
