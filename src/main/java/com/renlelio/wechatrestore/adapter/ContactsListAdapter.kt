/*
 * Binds each ContactsVo to a row showing its avatar and name. A type of "0" colors the name red,
 * and any other value, including null, colors it dark grey. Row clicks come from the base adapter.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.model2.ContactsVo
import com.renlelio.wechatrestore.utils.GlideUtils

class ContactsListAdapter(context: Context) : BaseRecyclerViewAdapter<ContactsVo,
        ContactsListAdapter.ViewHolder>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(mContext)
                .inflate(
                    R.layout.layout_contacts_list_item,
                    parent,
                    false
                )
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // The head image reference and the row's ImageView go to GlideUtils, so loading and any
        // placeholder are decided there.
        GlideUtils.loadAvatar(
            mContext,
            items[position].headImg,
            holder.itemView.findViewById<ImageView>(R.id.ivAvatar)
        )

        holder.itemView.findViewById<TextView>(R.id.tvName).text = items[position].name

        // Kotlin's == on a nullable String does not throw, so a null type takes the grey branch.
        if (items[position].type == "0") {
            holder.itemView.findViewById<TextView>(R.id.tvName).setTextColor(ContextCompat.getColor(mContext, R.color.common_red))
        } else {
            // Set on every bind because a recycled row would otherwise keep red from an earlier
            // contact.
            holder.itemView.findViewById<TextView>(R.id.tvName).setTextColor(ContextCompat.getColor(mContext, R.color.common_dark_grey))
        }

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
