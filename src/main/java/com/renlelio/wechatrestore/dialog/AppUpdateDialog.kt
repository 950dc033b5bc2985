/*
 * A non-cancelable update prompt that shows a version and a message from its arguments bundle. The
 * confirm button passes the live dialog to a `ConfirmListener`, and the underlined cancel text
 * dismisses it. `onStart` clears the window background and sets the width to 77% of the screen.
 */
package com.renlelio.wechatrestore.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.onClick
import kotlinx.android.synthetic.main.layout_update.view.*

class AppUpdateDialog : DialogFragment() {

    interface ConfirmListener {
        fun onConfirm(dialog: Dialog)
    }

    // Set only by `newInstance` in the code shown. The confirm tap throws if the field was never
    // set.
    private lateinit var onClickListener: ConfirmListener


    companion object Factory {
        fun newInstance(
                version: String,
                message: String,
                enforce: Int,
                onClickListener: ConfirmListener
        ): AppUpdateDialog {
            // The texts go into the arguments bundle, but the listener is kept in a plain field.
            val fragment = AppUpdateDialog()
            val bundle = Bundle()
            bundle.putString("version", version)
            bundle.putString("message", message)
            bundle.putInt("enforce", enforce)
            fragment.arguments = bundle
            // With `isCancelable` set to false, back and outside taps do not dismiss the dialog.
            // Only the cancel text or the listener can close it.
            fragment.isCancelable = false
            fragment.onClickListener = onClickListener
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_update, container)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.mCancelTv.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        view.mCancelTv.paint.isAntiAlias = true
        val arguments = arguments!!
        view.mVersionTv.text = "最新版本：${arguments.getString("version")}"
        view.mMessageTv.text = arguments.getString("message")

        // Confirm does not dismiss on its own; the listener gets the dialog and decides.
        view.mConfirmBtn.onClick { onClickListener.onConfirm(dialog) }
        view.mCancelTv.onClick { dismiss() }

    }

    override fun onStart() {
        super.onStart()

        // A transparent window background leaves only the layout's own background visible.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dm = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(dm)

        val lp = dialog.window.attributes
        // For example, a 1080 px wide screen gives 1080 * 0.77 = 831.6, which is truncated to 831
        // px.
        lp.width = (dm.widthPixels * 0.77).toInt()
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window.attributes = lp
    }

    fun showDialog(manager: FragmentManager): Unit {
        super.show(manager, "MyDialog")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
