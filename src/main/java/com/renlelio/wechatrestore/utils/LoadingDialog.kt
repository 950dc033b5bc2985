/*
 * A non-cancelable DialogFragment that shows the text passed in its arguments and is added to and
 * removed from the FragmentManager given at creation. Build it through createDefault or
 * createWithText, which set fm. showLoading and dismissLoading post their transactions to the main
 * thread and commit them at once. They skip when the dialog is already in the wanted state or the
 * manager is destroyed.
 */
package com.renlelio.wechatrestore.utils

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlelio.wechatrestore.R

/**
 * Spinner with one line of text. showLoading/dismissLoading may be called from any thread and repeatedly.
 */
class LoadingDialog : DialogFragment() {
    private lateinit var fm: FragmentManager
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        isCancelable = false
        val view = inflater.inflate(R.layout.layout_loading_dialog, container, false)
        view.findViewById<TextView>(R.id.mLoadingTv)?.text = arguments?.getString("text")
        return view
    }

    fun showLoading() {
        handler.post {
            // commitNow applies at once, so isAdded is already true when the next posted call
            // runs, and two quick showLoading calls add the dialog once.
            if (!isAdded && !fm.isDestroyed) {
                fm.beginTransaction().add(this, "loadingDialog").commitNowAllowingStateLoss()
            }
        }
    }

    fun dismissLoading() {
        handler.post {
            if (isAdded && !fm.isDestroyed) {
                fm.beginTransaction().remove(this).commitNowAllowingStateLoss()
            }
        }
    }

    companion object {
        fun createDefault(fm: FragmentManager): LoadingDialog = createWithText(fm, "加载中...")

        fun createWithText(fm: FragmentManager, text: String): LoadingDialog {
            return LoadingDialog().apply {
                this.fm = fm
                arguments = Bundle().apply { putString("text", text) }
            }
        }
    }
}
