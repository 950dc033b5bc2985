/*
 * Plays one media file with ExoPlayer, taking its location from the "path" intent extra, and shows
 * a loading dialog while the player loads or buffers. onCreate uses the "showTitle" extra to
 * choose between the header bar and a standalone close button, then calls initPlayer. initPlayer
 * builds the track selector, the data source factory and the media source, creates the player,
 * attaches a listener and binds the player to the PlayerView. onStart and onStop switch
 * playWhenReady on that same player, so initPlayer must already have run in onCreate. onDestroy
 * hands the player to releasePlayer.
 */
package com.renlelio.wechatrestore

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.widgets.HeaderBar
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.Player

class VideoPlayerActivity : AppCompatActivity() {

    /**
     * Assigned only in initPlayer, which onCreate calls before onStart, onStop or onDestroy can
     * read it.
     */
    private lateinit var player: SimpleExoPlayer
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    /**
     * Nullable so releasePlayer can drop the reference after the player is released.
     */
    private var trackSelector: DefaultTrackSelector? = null
    private var lastSeenTrackGroups: TrackGroupArray? = null
    /**
     * Both start at zero, meaning window 0 and position 0 ms, until savePlayerState copies them
     * from the player.
     */
    private var resumeWindowIndex: Int = 0
    private var resumePosition: Long = 0

    /**
     * One factory per activity, wrapped by the new DefaultTrackSelector that initPlayer creates.
     */
    private val trackSelectionFactory = AdaptiveTrackSelection.Factory()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_play_video)

        // The header's back icon and the close button below both just finish the activity, and
        // onDestroy then releases the player.
        findViewById<ImageView>(R.id.mLeftIv).onClick {
            finish()
        }

        findViewById<ImageButton>(R.id.mClose).onClick {
            finish()
        }

        // A missing extra reads as false, so the default is the bare screen with the header hidden
        // and the close button shown.
        val needShowTitle = intent.getBooleanExtra("showTitle", false)
        if (!needShowTitle) {
            findViewById<HeaderBar>(R.id.mHeadBar).visibility = View.GONE
            findViewById<ImageButton>(R.id.mClose).visibility = View.VISIBLE
            // Only the untitled branch changes the resize mode; with a title the PlayerView keeps
            // the mode from its layout.
            findViewById<PlayerView>(R.id.playerView).resizeMode = 1
        } else {
            findViewById<HeaderBar>(R.id.mHeadBar).visibility = View.VISIBLE
        }

        // Runs after setContentView, so the findViewById calls inside initPlayer find the inflated
        // PlayerView.
        initPlayer()
    }

    /**
     * Created on first use, which is the first show or dismiss from the player listener, through
     * the activity's support fragment manager.
     */
    private val mLoadingDialog: LoadingDialog by lazy {
        LoadingDialog.createWithText(supportFragmentManager, "视频缓冲中")
    }

    private fun initPlayer() {
        // Assigned here before the cast to TrackSelector below. releasePlayer sets it back to null.
        trackSelector = DefaultTrackSelector(trackSelectionFactory)
        // DefaultDataSourceFactory serves file, content and network URIs, and the user agent
        // applies to network requests.
        mediaDataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"))

        // The extractor source detects the container format itself and reads bytes through
        // mediaDataSourceFactory.
        val mediaSource = ExtractorMediaSource.Factory(mediaDataSourceFactory)
            .createMediaSource(Uri.parse(intent.getStringExtra("path")))

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector as TrackSelector)
        // Both reset flags are false, and setting playWhenReady to true starts playback as soon as
        // the player reaches the ready state.
        player.prepare(mediaSource, false, false)
        player.playWhenReady = true

        // This callback and onPlayerStateChanged drive the same dialog, so it appears for
        // background loading during playback as well as for buffering.
        player.addListener(object : Player.EventListener {
            override fun onLoadingChanged(isLoading: Boolean) {
                if (isLoading) {
                    mLoadingDialog.showLoading()
                } else {
                    mLoadingDialog.dismissLoading()
                }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // Acts only while playWhenReady is true. STATE_READY dismisses the dialog,
                // STATE_BUFFERING shows it, and any other state leaves it as it is.
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    mLoadingDialog.dismissLoading()
                }
                if (playWhenReady && playbackState == Player.STATE_BUFFERING) {
                    mLoadingDialog.showLoading()
                }
            }
        })


        // A transparent shutter lets whatever lies behind the PlayerView show until the first
        // frame is drawn.
        findViewById<PlayerView>(R.id.playerView).shutterBackgroundColor = Color.TRANSPARENT
        findViewById<PlayerView>(R.id.playerView).apply {
            setPlayer(player)
        }.requestFocus()
        lastSeenTrackGroups = null
    }

    private fun savePlayerState() {
        resumePosition = player.currentPosition
        resumeWindowIndex = player.currentWindowIndex
        player.playWhenReady = player.playWhenReady
    }

    private fun releasePlayer() {
        // The position and window index are read from player before player.release() runs in the same
        // call.
        savePlayerState()
        // onDestroy is the only caller, so the player is released exactly once per activity.
        player.release()
        trackSelector = null
    }

    override fun onStart() {
        super.onStart()
        // Because release happens only in onDestroy, one player lives across stop and start, and
        // these two callbacks resume and pause it.
        player.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        player.playWhenReady = false
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }
}
