/*
 * A non-cancelable dialog that shows download progress received over `RxBus` as `DownloadProgress`
 * events. `onViewCreated` subscribes and moves each event to the main thread, where it updates a
 * progress bar, a KB counter and a whole-number percentage. The subscription stays in
 * `disposables` until `onDestroy` clears it. `onStart` sets a transparent background and a width
 * of 77% of the screen.
 */
package com.renlelio.wechatrestore.dialog

import android.annotation.SuppressLint
import android.app.DialogFragment
import android.app.FragmentManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.event.DownloadProgress
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.layout_download_dialog.*
import java.text.NumberFormat

class DownLoadProgressDialog : DialogFragment() {


    /**
     * Holds the `RxBus` subscription; it is cleared in `onDestroy`, not in `onDestroyView`.
     */
    private val disposables = CompositeDisposable()

    /**
     * use the [DownLoadProgressDialog.newInstance] factory method to
     * create an instance of this fragment.
     */
    companion object Factory {
        fun newInstance(): DownLoadProgressDialog {
            val fragment = DownLoadProgressDialog()
            fragment.isCancelable = false
            return fragment
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.layout_download_dialog, container)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // `observeOn(mainThread)` is required because the handler writes to views.
        RxBus.toObservable(DownloadProgress::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // `max` is set before `progress`, so progress is clamped against the current
                    // total and not a stale one.
                    mProgressBar.max = it.total
                    mProgressBar.progress = it.progress
                    mInfoTv.text = "${it.progress}KB/${it.total}KB"
                    val percentFormat = NumberFormat.getInstance()
                    percentFormat.maximumFractionDigits = 0
                    // Guards the division against a zero total. When the check fails, the
                    // percentage text keeps its previous value.
                    val bothPositive: Boolean = (it.total > 0) and (it.progress > 0)
                    if (bothPositive) {
                        val result = (it.progress).toFloat() / (it.total).toFloat()
                        // For example, progress 512 and total 2048 give 0.25, times 100 is 25,
                        // shown as "25%". One third shows as "33%" because no fraction digits are
                        // allowed.
                        mPercentageTv.text = percentFormat.format(result * 100) + "%"
                    }
                }.addTo(disposables)
    }


    override fun onStart() {
        super.onStart()

        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dm = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(dm)

        val lp = dialog.window.attributes
        lp.width = (dm.widthPixels * 0.77).toInt()
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window.attributes = lp
    }


    fun showDialog(manager: FragmentManager): Unit {
        super.show(manager, "MyDialog")
    }

    override fun onDestroy() {
        super.onDestroy()
        // `clear()` disposes the subscription and leaves the container able to take new ones.
        disposables.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
