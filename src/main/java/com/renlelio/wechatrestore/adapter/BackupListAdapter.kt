/*
 * Lists backup files in a RecyclerView, one row per File, with the file's name in each row. Only
 * the first row shows the version label. Items are typed Any but cast to File when bound, so
 * setItems must receive Files. Row clicks are wired by the base class's onBindViewHolder.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlelio.wechatrestore.R
import java.io.File

class BackupListAdapter(context: Context) : BaseRecyclerViewAdapter<Any, BackupListAdapter.ViewHolder>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                    LayoutInflater.from(mContext)
                            .inflate(
                                    R.layout.layout_backup_list_item,
                                    parent,
                                    false
                            )
            )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // A non-File element fails here with ClassCastException.
        holder.itemView.findViewById<TextView>(R.id.mFileName).text = (items[position] as File).name
        // Both visibilities are set because rows are recycled, so a holder that once showed
        // position 0 must hide the label again.
        holder.itemView.findViewById<TextView>(R.id.mBackupVersion).visibility =
            if (position == 0) View.VISIBLE else View.GONE
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
