/*
 * Shows a video full-screen inside a dialog, with playback that follows the fragment's lifecycle.
 * newInstance puts the video path into the arguments, and onCreate reads it back and applies the
 * dialog style. onViewCreated connects a MediaController and the playback listeners to the
 * VideoView, then starts playback. onResume and onPause resume or pause the video and report the
 * page to Umeng analytics, onDestroy stops playback, and onActivityCreated stretches the dialog
 * window to fill the screen.
 */
package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView

import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.onClick
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.fragment_video_dialog.*

class VideoDialogFragment : DialogFragment() {


    companion object {
        private val ARG_PARAM1 = "param1"

        private val ARG_PARAM2 = "param2"

        /**
         * The arguments bundle is kept by the framework when the fragment is recreated; the first
         * string is read back as the video path.
         */
        fun newInstance(param1: String, param2: String): VideoDialogFragment =
                VideoDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }

    private var videoPath: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            videoPath = arguments!!.getString(ARG_PARAM1)
            param2 = arguments!!.getString(ARG_PARAM2)
        }

        // setStyle only has an effect before the dialog is created, and onCreate runs before that
        // happens.
        setStyle(STYLE_NORMAL, R.style.DialogFull)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_video_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val mediaController = MediaController(context)
        mediaController.setAnchorView(mVideoView)
        mediaController.setKeepScreenOn(true)

        // Playback starts once the media is prepared, so it does not depend on the start() call
        // below arriving in time.
        mVideoView.setOnPreparedListener { mp -> mVideoView.start() }
        mVideoView.setOnCompletionListener { mp -> mVideoView.stopPlayback() }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the completion listener is not called.
        mVideoView.setOnErrorListener { mp, what, extra ->
            mVideoView.stopPlayback()
            true
        }

        mVideoView.requestFocus()

        mVideoView.setVideoPath(videoPath)

        mVideoView.setMediaController(mediaController)

        mVideoView.start()

        // The close button dismisses the dialog, which later triggers onDestroy and stops
        // playback.
        mClose.onClick { dismiss() }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(context)
        val vv: VideoView? = mVideoView
        // Playback only restarts when the video is not already playing, so returning to the screen
        // resumes from the paused position.
        if (vv != null && !vv.isPlaying) {
            vv.start()
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(context)
        val vv: VideoView? = mVideoView
        if (vv != null) {
            // The canPause check skips media that cannot be paused.
            if (vv.canPause()) {
                vv.pause()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null-safe because the synthetic view lookup yields null once the fragment has no view.
        mVideoView?.stopPlayback()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog and its window exist by this point, so its size can be set here; in onCreate
        // there would be nothing to size yet.
        //解决dialog长宽不是全屏的问题
        dialog!!.window!!
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
