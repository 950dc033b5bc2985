/*
 * Shows a QR bitmap above a scan prompt chosen by a payment type, sized to 77% of the screen
 * width. create stores both values in companion fields rather than in the fragment's arguments.
 * Every instance therefore renders whatever the most recent create call stored, not values of its
 * own. showDialog then adds the fragment under a fixed tag.
 */
package com.renlelio.wechatrestore.dialog

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.requireView

class QRCodeDialog : DialogFragment() {

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.mCodeIv).setImageBitmap(qrBitmap)
        // A payment type of 0 picks the first prompt; any other value picks the second.
        if (paymentType == 0)
            requireView().findViewById<TextView>(R.id.mTextView).text = "请使用微信扫一扫，轻松完成支付"
        else
            requireView().findViewById<TextView>(R.id.mTextView).text = "请使用支付宝扫一扫，轻松完成支付"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_qr_code, container)
    }

    override fun onStart() {
        super.onStart()
        dialog.apply {
            val dm = DisplayMetrics()
            window.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                activity!!.windowManager.defaultDisplay.getMetrics(dm)
                attributes = attributes.apply {
                    // For example, a 720 px wide display gives 554 px (554.4 truncated).
                    width = (dm.widthPixels * 0.77).toInt()
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        }
    }

    fun showDialog(manager: FragmentManager) {
        // The fixed tag means two dialogs shown at once cannot be told apart by tag.
        this.show(manager, "MyDialog")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Static state: create rewrites it, and onViewCreated reads it later.
         */
        private var paymentType = 0
        private lateinit var qrBitmap: Bitmap

        fun create(paymentType: Int, bitmap: Bitmap): QRCodeDialog {
            this.paymentType = paymentType
            qrBitmap = bitmap
            return QRCodeDialog()
        }
    }
}
