/*
 * Pages through image files given as path strings, creating a new ImageView for each page.
 * instantiateItem loads the file with Glide's FitCenter and returns the view itself as the page
 * key. That lets isViewFromObject compare the two directly and lets destroyItem cast the key back
 * to remove it.
 */
package com.renlelio.wechatrestore.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestOptions
import com.renlelio.wechatrestore.utils.GlideUtils
import java.io.File

class ImageViewPageAdapter(private val datas: List<String>, private val mContext: Context) : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean =
            view == obj

    override fun getCount(): Int = datas.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(mContext)
        // FitCenter scales the image to fit inside the view while keeping its aspect ratio.
        GlideUtils.loadFileWithOptions(mContext, File(datas[position]), imageView, RequestOptions().transforms(FitCenter()))
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because instantiateItem only returns ImageViews as keys.
        container.removeView(obj as View)
    }


}
