/*
 * Wraps Glide requests that load an image from a URL, file or bitmap into an ImageView, each with
 * a cross-fade transition. All methods but loadAvatar show a white placeholder drawable taken from
 * a color resource. They differ in disk caching, corner rounding, blurring or caller-supplied
 * options. Each call starts a new request tied to the given context.
 */
package com.renlelio.wechatrestore.utils

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.renlelio.wechatrestore.GlideApp
import com.renlelio.wechatrestore.R
import jp.wasabeef.glide.transformations.BlurTransformation
import java.io.File

object GlideUtils {

    /**
     * Only this method sets DiskCacheStrategy.ALL, so both the downloaded source and the decoded
     * result of the URL are kept in the disk cache.
     */
    fun loadUrl(context: Context, url: String?, imageView: ImageView) {
        GlideApp.with(context).load(url).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(ContextCompat.getDrawable(context,R.color.common_white)).into(imageView)

    }

    fun loadFile(context: Context, file: File, imageView: ImageView) {
        // CenterCrop runs before RoundedCorners(12), so the image is first cropped to fill the
        // view and then rounded with a 12-pixel radius. In the other order, the corners would be
        // cut on the uncropped bitmap.
        GlideApp.with(context).load(file).transition(DrawableTransitionOptions.withCrossFade()).placeholder(ContextCompat.getDrawable(context,R.color.common_white)).apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(12))).into(imageView)

    }

    fun loadBitmap(context: Context, bitmap: Bitmap, imageView: ImageView) {
        GlideApp.with(context).load(bitmap).transition(DrawableTransitionOptions.withCrossFade()).placeholder(ContextCompat.getDrawable(context,R.color.common_white)).into(imageView)
    }

    /**
     * Both branches share the same cross-fade and placeholder. Only the true branch adds
     * BlurTransformation(10).
     */
    fun loadFileBlurred(context: Context, file: File, imageView: ImageView,isBlur : Boolean) {//模糊
        if(isBlur){
            GlideApp.with(context).load(file).transition(DrawableTransitionOptions.withCrossFade()).placeholder(ContextCompat.getDrawable(context,R.color.common_white)).apply(RequestOptions.bitmapTransform( BlurTransformation(10)) ).into(imageView)
        }else{
            GlideApp.with(context).load(file).transition(DrawableTransitionOptions.withCrossFade()).placeholder(ContextCompat.getDrawable(context,R.color.common_white)).into(imageView)
        }
    }

    /**
     * The default user icon serves both while loading and on failure, so a missing or broken url
     * still leaves an avatar in the view.
     */
    fun loadAvatar(context: Context, url: String?, imageView: ImageView) {
        GlideApp.with(context).load(url).transition(DrawableTransitionOptions.withCrossFade()).apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(12))).placeholder(R.drawable.icon_default_user).error(R.drawable.icon_default_user).into(imageView)
    }

    /**
     * The options are applied after the placeholder, so any placeholder set inside them overrides
     * the white one.
     */
    fun loadFileWithOptions(context: Context, file: File, imageView: ImageView,options:RequestOptions) {
        GlideApp.with(context).load(file).transition(DrawableTransitionOptions.withCrossFade()).placeholder(ContextCompat.getDrawable(context,R.color.common_white)).apply(options).into(imageView)
    }
}
