/*
 * Plays a voice recording in a dialog that the back key and outside taps cannot close. The path in
 * the first argument is passed to AudioTranscoder.convertAmrToMp3, and on success a MediaPlayer
 * plays the returned file. A Timer copies the playback position into the mSeekBar progress bar,
 * and each Counter event from RxBus restarts playback at that event's count. The player, timer and
 * subscription are fields that are filled in the success callback and released together in
 * onDestroy.
 */
package com.renlelio.wechatrestore.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.a.ResultCallback
import com.renlelio.wechatrestore.event.Counter
import com.renlelio.wechatrestore.utils.AudioTranscoder
import com.renlelio.wechatrestore.utils.RxBus
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.onClick
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask

class VoiceDialogFragment : DialogFragment() {
    /**
     * Null until the transcoding succeeds; every lifecycle use goes through safe calls, so
     * onResume and onDestroy do nothing to it before then.
     */
    private var mPlayer: MediaPlayer? = null
    /**
     * A java.util.Timer cannot schedule again once cancelled, so after onDestroy this instance can
     * no longer run progress polling.
     */
    private val mTimer = Timer()
    /**
     * Collects the RxBus subscription so that onDestroy can drop it in one call.
     */
    private val mDisposables = CompositeDisposable()

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        // Storing both strings in the arguments Bundle lets them survive fragment re-creation;
        // onCreate reads them back into mParam1 and mParam2.
        fun newInstance(param1: String, param2: String): VoiceDialogFragment {
            return VoiceDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
        }
    }

    private var mParam1: String? = null
    private var mParam2: String? = null

    /**
     * Returning true for KEYCODE_BACK marks that key as handled, so Back never dismisses the
     * dialog; every other key returns false and gets default handling.
     */
    private object BackKeyListener: DialogInterface.OnKeyListener {
        override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                return keyCode == KeyEvent.KEYCODE_BACK
            }

    }

    /**
     * If no arguments were set, both params stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mParam1 = it.getString(ARG_PARAM1)
            mParam2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_voice_play, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val exitTv = view.findViewById<TextView>(R.id.mExitTv)
        exitTv.onClick {
            dismiss()
        }
        // Together with BackKeyListener, these calls leave the exit text as the only way to close
        // the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener(BackKeyListener)
        AudioTranscoder.convertAmrToMp3(mParam1, object : ResultCallback {
            override fun onFailure(what: Int, filepath: String) {

            }

            // Playback is built from the path this callback receives. onFailure leaves the player
            // null.
            override fun onSuccess(what: Int, audio: String) {
                mPlayer = MediaPlayer()
                mPlayer?.setDataSource(audio)
                mPlayer?.prepare()
                mPlayer?.start()

                // Starts with no delay and repeats every millisecond on the Timer's own thread,
                // writing the current position in milliseconds as the progress.
                mTimer.schedule(object : TimerTask() {
                    override fun run() {
                        if (mPlayer?.isPlaying!!) {
                            this@VoiceDialogFragment.view?.findViewById<ProgressBar>(R.id.mSeekBar)?.progress = mPlayer?.currentPosition!!
                            Log.i("voice", "progress=" + mPlayer?.currentPosition!!)
                        }
                    }
                }, 0, 1)

                if (mPlayer?.isPlaying!!) {
                    this@VoiceDialogFragment.view!!.findViewById<ProgressBar>(R.id.mSeekBar).progress = mPlayer?.currentPosition!! / 1000
                }
                Log.i("voice", mPlayer!!.duration.toString())
                // Setting max to the duration in milliseconds puts progress on the same scale: a
                // duration of 5000 and a position of 2500 fill half the bar.
                this@VoiceDialogFragment.view!!.findViewById<ProgressBar>(R.id.mSeekBar).max = mPlayer!!.duration

                // reset returns the player to the idle state, so setDataSource and prepare must
                // run again before seekTo. The count is used as a position in milliseconds, and
                // the results are observed on the main thread.
                RxBus.toObservable(Counter::class.java)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        mPlayer?.reset()
                        mPlayer?.setDataSource(audio)
                        mPlayer?.prepare()
                        mPlayer?.seekTo(it.count)
                        mPlayer?.start()
                    }.addTo(mDisposables)
            }
        })
    }

    /**
     * The dialog window exists by this point, so its size can be set here: on a screen 1080 px
     * wide the width becomes 810 px, and the height wraps the content.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog!!.window
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        window.setLayout((metrics.widthPixels * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(context)
    }

    /**
     * Restarts playback from its current position whenever the fragment comes back to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        mPlayer?.start()
    }

    /**
     * Cancelling the timer first stops the polling task before the player is stopped and released.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTimer.cancel()
        mDisposables.clear()
        mPlayer?.stop()
        mPlayer?.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
