/*
 * Shows a two-button confirmation dialog whose title, message, button labels, button colors and
 * click handler are set through chained setters before showDialog. onViewCreated copies those
 * fields into the views and routes each button to OnClickListener with the dialog. Back, outside
 * touches and cancel are blocked, so the listener must close it. onStart sizes the window to 77%
 * of the screen width.
 */
package com.renlelio.wechatrestore.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.onClick
import kotlinx.android.synthetic.main.layout_tips.*

class TipsDialog : DialogFragment() {
    companion object {
        fun newInstance(): TipsDialog {
            return TipsDialog()
        }
    }

    private lateinit var onClickListener: OnClickListener

    private var title = "温馨提示"
    // Colors are resource ids resolved by ContextCompat.getColor, so setLeftColor and
    // setRightColor need an R.color id, not an ARGB value.
    private var leftColor = R.color.common_gray
    private var rightColor = R.color.common_gray

    // content, leftText and rightText have no default and must be set before the view is created.
    // onClickListener must be set before a button is tapped. Otherwise, reading them throws
    // UninitializedPropertyAccessException.
    private lateinit var content: String
    private lateinit var leftText: String
    private lateinit var rightText: String

    interface OnClickListener {
        fun onLeftClick(dialog: Dialog)
        fun onRightClick(dialog: Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_tips, container)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mTitle.text = title
        mContent.text = content
        mLeft.text = leftText
        mLeft.setTextColor(ContextCompat.getColor(context!!, leftColor))
        mRight.text = rightText
        mRight.setTextColor(ContextCompat.getColor(context!!, rightColor))

        mLeft.onClick {
            onClickListener.onLeftClick(dialog)
        }

        mRight.onClick {
            onClickListener.onRightClick(dialog)
        }

        // Cancel and outside touches are turned off and DismissKeyBlocker swallows back, so only
        // the listener can close the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener(DismissKeyBlocker)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog.window

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val metrics = DisplayMetrics()

        activity!!.windowManager.defaultDisplay.getMetrics(metrics)

        val params = window.attributes

        params.width = (metrics.widthPixels * 0.77).toInt()

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT

        window.attributes = params
    }

    fun showDialog(manager: FragmentManager) {
        // Always uses the tag MyDialog, the same tag SuggestionDialog uses.
        show(manager, "MyDialog")
    }

    // Each setter returns this dialog so calls chain, as in
    // newInstance().setContent(...).setLeftText(...) ending with showDialog(manager).
    fun setTitle(text: String) = this.apply { this.title = text }

    fun setContent(text: String) = this.apply { this.content = text }

    fun setLeftText(text: String) = this.apply { this.leftText = text }

    fun setRightText(text: String) = this.apply { this.rightText = text }

    fun setLeftColor(leftColor: Int) = this.apply { this.leftColor = leftColor }

    fun setRightColor(rightColor: Int) = this.apply { this.rightColor = rightColor }

    fun setOnClickListener(onClickListener: OnClickListener) = this.apply { this.onClickListener = onClickListener }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private object DismissKeyBlocker : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            // True consumes back, and other keys fall through.
            return keyCode == KeyEvent.KEYCODE_BACK
        }
    }
}
