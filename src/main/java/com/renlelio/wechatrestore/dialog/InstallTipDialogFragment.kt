/*
 * A support-library dialog fragment showing an install tip with a single confirm text. Tapping the
 * confirm text passes the dialog to a listener set through `setOnClickListener`. `BackKeyListener`
 * swallows the back key, and outside touches do not close the dialog. `onActivityCreated` makes
 * the window transparent and 75% of the screen width. `onPause` reports the pause to Umeng
 * analytics.
 */
package com.renlelio.wechatrestore.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.onClick
import com.umeng.analytics.MobclickAgent

class InstallTipDialogFragment : DialogFragment() {


    interface DialogClickListener {
        fun onClick(dialog: Dialog)
    }

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Must be set through `setOnClickListener` before the confirm text is tapped; otherwise the
     * lateinit access throws.
     */
    private lateinit var mOnClickListener: DialogClickListener

    companion object Factory {

        private const val ARG_PARAM1 = "param1"

        /**
         * Values are stored under `ARG_PARAM1`/`ARG_PARAM2` and read back in `onCreate`.
         */
        fun newInstance(param1: String, param2: String): InstallTipDialogFragment {
            val fragment = InstallTipDialogFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }

        private const val ARG_PARAM2 = "param2"
    }

    fun setOnClickListener(onClickListener: DialogClickListener) {
        mOnClickListener = onClickListener
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `arguments` is null when the fragment is built with the plain constructor instead of
        // `newInstance`.
        if (arguments != null) {
            param1 = arguments!!.getString(ARG_PARAM1)
            param2 = arguments!!.getString(ARG_PARAM2)
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_install_tip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val confirmTv = view.findViewById<TextView>(R.id.textView23)
        // The tap does not dismiss the dialog; the listener receives it and decides.
        confirmTv.onClick {
            mOnClickListener.onClick(dialog!!)
        }


        dialog!!.setCancelable(false)
        // The shared `BackKeyListener` consumes the back key for this dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener(BackKeyListener)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        //设置背景透明
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dm = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels //返回屏幕的宽度
        // For example, a 1080 px wide screen gives a window width of 810 px.
        dialog.window.setLayout((width * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onPause() {
        super.onPause()
        // Reports the pause to Umeng analytics with this fragment's context.
        MobclickAgent.onPause(context)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
