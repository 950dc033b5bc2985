/*
 * Pages through local image files in a `ViewPager`, one page per path in `urls`. Each page is a
 * new `ImageView` loaded through `GlideUtils` with a `FitCenter` transform. That view is also the
 * page key, so `isViewFromObject` compares by equality and `destroyItem` removes the same object.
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

class VideoViewPageAdapter(private val context: Context, private val urls: List<String>) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return urls.size
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val view = ImageView(context)
        // Each entry is used as a file path, not a network address, because it is wrapped in
        // `File`.
        val url = urls[position]
        val options = RequestOptions().transforms(FitCenter())
        GlideUtils.loadFileWithOptions(context, File(url), view, options)

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
