package com.renlelio.wechatrestore

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.renlelio.wechatrestore.utils.ImageLoader
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.widgets.HeaderBar
import com.google.android.exoplayer2.ag
import com.google.android.exoplayer2.f.h
import com.google.android.exoplayer2.f.n
import com.google.android.exoplayer2.g.ac
import com.google.android.exoplayer2.k
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.e
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.a
import com.google.android.exoplayer2.trackselection.g
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.z

/**
 * Plays the video named by the intent's "path" extra. The optional "showTitle" extra chooses
 * between the header bar and the floating close button.
 */
class VideoPlayerActivity : AppCompatActivity() {

    private lateinit var player: ag
    private lateinit var mediaDataSourceFactory: h.a
    private var trackSelector: DefaultTrackSelector? = null
    private var lastSeenTrackGroups: TrackGroupArray? = null
    private var resumeWindowIndex: Int = 0
    private var resumePosition: Long = 0

    private val trackSelectionFactory = a.a()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_play_video)

        // The header's left icon and the close button both end the activity, so whichever control
        // is visible acts as back.
        ImageLoader.onClick(findViewById<ImageView>(R.id.mLeftIv)) {
            finish()
        }

        ImageLoader.onClick(findViewById<ImageButton>(R.id.mClose)) {
            finish()
        }

        // A missing extra reads as false, so callers get the close-button layout unless they pass
        // true.
        val needShowTitle = intent.getBooleanExtra("showTitle", false)
        if (!needShowTitle) {
            findViewById<HeaderBar>(R.id.mHeadBar).visibility = View.GONE
            findViewById<ImageButton>(R.id.mClose).visibility = View.VISIBLE
            findViewById<PlayerView>(R.id.playerView).resizeMode = 1
        } else {
            findViewById<HeaderBar>(R.id.mHeadBar).visibility = View.VISIBLE
        }

        initPlayer()
    }

    /**
     * Built on first use, from the player listener after onCreate has run, so the fragment manager
     * exists by then.
     */
    private val mLoadingDialog: LoadingDialog by lazy {
        LoadingDialog.createWithText(supportFragmentManager, "视频缓冲中")
    }

    private fun initPlayer() {
        // Assigned here before the cast to g below. releasePlayer sets it back to null.
        trackSelector = DefaultTrackSelector(trackSelectionFactory)
        mediaDataSourceFactory = n(this, ac.a(this, "mediaPlayerSample")) as h.a

        // The launching intent must carry a "path" string, because Uri.parse does not accept null.
        val mediaSource = e.a(mediaDataSourceFactory)
            .a((Uri.parse(intent.getStringExtra("path"))))

        player = k.a(this, trackSelector as g)
        player.a(mediaSource, false, false)
        player.a(true)

        player.a(object : z.a {
            // The dialog follows the flag: shown while it is true, dismissed when it is false.
            override fun a(isLoading: Boolean) {
                if (isLoading) {
                    mLoadingDialog.showLoading()
                } else {
                    mLoadingDialog.dismissLoading()
                }
            }

            override fun a(playWhenReady: Boolean, playbackState: Int) {
                super.a(playWhenReady, playbackState)
                // Acts only while playWhenReady is true. State 3 dismisses the dialog, state 0
                // shows it, and any other state leaves it as it is.
                if (playWhenReady && playbackState == 3) {
                    mLoadingDialog.dismissLoading()
                }
                if (playWhenReady && playbackState == 0) {
                    mLoadingDialog.showLoading()
                }
            }
        })


        // Transparent so the layout behind shows through before the first frame, instead of the
        // shutter color.
        findViewById<PlayerView>(R.id.playerView).shutterBackgroundColor = Color.TRANSPARENT
        findViewById<PlayerView>(R.id.playerView).apply {
            setPlayer(player as z?)
        }.requestFocus()
        lastSeenTrackGroups = null
    }

    private fun savePlayerState() {
        resumePosition = player.s()
        resumeWindowIndex = player.q()
        player.a(player.k())
    }

    private fun releasePlayer() {
        // The position and window index are read from player before player.o() runs in the same
        // call.
        savePlayerState()
        player.o()
        trackSelector = null
    }

    /**
     * player is set in onCreate, which always runs before onStart, so the lateinit field is ready
     * here.
     */
    override fun onStart() {
        super.onStart()
        player.a(true)
    }

    override fun onStop() {
        super.onStop()
        player.a(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }
}
