/*
 * Shows a modal dialog with a title, a progress bar, a scanned-item count and an exit control
 * whose tap is handed to a caller-supplied callback. Callers first call create, which stores the
 * fragment manager in a companion field shared by every instance, then set the callback and call
 * showLoading. setProgress and setScannedCount work only while the view exists, and dismissDialog
 * closes it. The back key, outside touches and cancelling are all blocked, so the exit control and
 * dismissDialog are the ways out.
 */
package com.renlelio.wechatrestore.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.widgets.HorizontalProgressBarWithNumber

class LoadingProgressDialog : DialogFragment() {
    /**
     * Must be set through setDismissCallback before the exit view is tapped, or the lateinit read
     * throws.
     */
    private lateinit var dismissCallback: OnDismissCallback

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.mTitle).text = arguments!!.getString("title")
        // Progress is measured against 99, so setProgress(99) fills the bar.
        view.findViewById<HorizontalProgressBarWithNumber>(R.id.mProgressBar).max = 99
        // The tap does not dismiss by itself: the callback gets the Dialog and decides.
        view.findViewById<TextView>(R.id.mExitTv).onClick { dismissCallback.onDismiss(dialog!!) }
        dialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // The listener returns true for the back key, so the event is consumed.
            setOnKeyListener(LoadingBackKeyListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_loading_progress, container)
    }

    override fun onStart() {
        super.onStart()
        dialog.apply {
            val dm = DisplayMetrics()
            window.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                activity!!.windowManager.defaultDisplay.getMetrics(dm)
                attributes = attributes.apply {
                    // Width is 77% of the display width, truncated by toInt: 1080 px gives 831.
                    width = (dm.widthPixels * 0.77).toInt()
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        }
    }

    /**
     * view!! throws NullPointerException before onCreateView or after onDestroyView, so
     * progress updates must stop once the dialog is gone.
     */
    fun setProgress(progress: Int) {
        view!!.findViewById<HorizontalProgressBarWithNumber>(R.id.mProgressBar).progress = progress
    }

    fun setScannedCount(count:Int){
        view!!.findViewById<TextView>(R.id.mNumber).text="已经扫描到${count} 个"
    }

    fun showLoading() {
        // Uses the manager stored by the most recent create call, whichever instance that call
        // built.
        show(cachedFragmentManager,"loading")
    }


    override fun show(manager: FragmentManager, tag: String) {
        manager.beginTransaction().apply {
            add(this@LoadingProgressDialog,tag)
            // Unlike commit, this does not throw if the activity has already saved its state,
            // though the added fragment may then be lost on restore.
            commitAllowingStateLoss()
        }
    }

    fun dismissDialog(){
        super.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnDismissCallback {
        fun onDismiss(dialog: Dialog)
    }

    companion object {
        /**
         * One slot for all instances; every create call overwrites it.
         */
        private lateinit var cachedFragmentManager: FragmentManager

        fun create(fragmentManager: FragmentManager, title: String): LoadingProgressDialog {
            cachedFragmentManager = fragmentManager
            return LoadingProgressDialog().apply {
                // The title travels in the arguments and is read back with !! in onViewCreated.
                arguments = Bundle().apply {
                    putString("title", title)
                }
            }
        }
    }

    fun setDismissCallback(onDismiss: OnDismissCallback) {
        dismissCallback = onDismiss
    }
}
