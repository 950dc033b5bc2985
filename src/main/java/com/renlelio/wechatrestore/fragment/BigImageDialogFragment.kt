/*
 * Shows one image file in a full-screen dialog with its modified time and size. Unless the second
 * argument is "false", it also shows the pixel dimensions and a long-press hint. newInstance packs
 * the path and flag into the arguments, onCreate reads them back and applies the full-screen
 * style, and onViewCreated loads the image through GlideUtils and fills the labels from the File
 * and a bounds-only decode. The header's left view dismisses the dialog.
 */
package com.renlelio.wechatrestore.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestOptions
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.GlideUtils
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.requireView
import com.renlelio.wechatrestore.widgets.HeaderBar

import java.io.File
import java.text.SimpleDateFormat

class BigImageDialogFragment : DialogFragment() {

    /**
     * Keys for the arguments Bundle, used by both newInstance and onCreate.
     */
    companion object {
        private var keyParam1 : String ?= "param1"
        private var keyParam2 : String ?= "param2"

        /**
         * @param param1 image path.
         * @param param2 "false" hides the long-press hint and the watermark.
         * @return A new instance of fragment BigImageDialogFragment.
         */
        fun newInstance(param1: String, param2: String) =
                BigImageDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString(keyParam1, param1)
                        putString(keyParam2, param2)
                    }
                }
    }

    /**
     * Set only from the arguments; onViewCreated passes it straight to File, which throws on null,
     * so the dialog must be built through newInstance.
     */
    private var imagePath: String?  = null
    /**
     * Only an exact "false" changes behavior; null or any other value keeps the hint, watermark,
     * dimension label and touch listener active.
     */
    private var longPressEnabled : String?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            imagePath = it.getString(keyParam1)
            longPressEnabled = it.getString(keyParam2)
        }
        // DialogFragment applies the style when it creates the dialog, so setStyle has to run
        // here, before that happens.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFull)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_big_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<HeaderBar>(R.id.mHeadBar).leftView.onClick {
            dismiss()
        }
        GlideUtils.loadFileWithOptions(context!!, File(imagePath),
                requireView().findViewById<ImageView>(R.id.mSourceIv), RequestOptions().transforms(FitCenter()))

        //格式化
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val file = File(imagePath)
        // lastModified gives milliseconds since the epoch, or 0 for a missing file, formatted in
        // the device's default locale and time zone.
        requireView().findViewById<TextView>(R.id.mTime).text = format.format(file.lastModified())
        // Integer division by 1024 rounds down. For example, 500 bytes gives "500B", 2,500 bytes
        // gives "2KB" and 3,000,000 bytes gives "2MB" (2929 KB divided by 1024).
        val imageSizeStr = when {
            file.length().div(1024) == 0L -> file.length().toString() + "B"
            file.length().div(1024).div(1024) == 0L -> file.length().div(1024).toString() + "KB"
            else -> file.length().div(1024).div(1024).toString() + "MB"

        }
        requireView().findViewById<TextView>(R.id.mImageSize).text = imageSizeStr

        if (longPressEnabled.equals("false")){
            requireView().findViewById<TextView>(R.id.mLongPressTv).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.mWatermark).visibility = View.INVISIBLE
        } else {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // only the bounds are decoded, so the size is read from the options
            BitmapFactory.decodeFile(imagePath, options)
            // outWidth and outHeight are -1 when the file cannot be decoded, so the dimension
            // label keeps its layout text in that case.
            if (options.outWidth > 0 && options.outHeight > 0){
                requireView().findViewById<TextView>(R.id.mImageDimension).text = "${options.outWidth}*${options.outHeight}"
            }
            // The hint hides while a finger is down and comes back on release. Returning true
            // consumes every touch event on the content frame.
            requireView().findViewById<FrameLayout>(R.id.mContent).setOnTouchListener(object : View.OnTouchListener{
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when(event!!.action){
                        MotionEvent.ACTION_DOWN -> {
                            requireView().findViewById<TextView>(R.id.mLongPressTv).visibility = View.GONE
                        }
                        MotionEvent.ACTION_UP -> {
                            requireView().findViewById<TextView>(R.id.mLongPressTv).visibility = View.VISIBLE
                        }
                    }
                    return true
                }
            })
        }
    }

}
