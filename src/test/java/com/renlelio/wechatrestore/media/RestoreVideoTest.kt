/*
 * Drives Home's video entry, whose scan finds each mp4 under the account's video folder, sub
 * folders included, with a jpg of the same name beside it. The paid test restores the three copies
 * and checks the restored list's frame thumbnails. It also checks that tapping a row plays that
 * exact file in a dialog, including after a pause and resume.
 */
package com.renlelio.wechatrestore.media

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.widget.VideoView
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.fragment.VideoDialogFragment
import com.renlelio.wechatrestore.model2.ImageItem
import com.renlelio.wechatrestore.media.MediaFixture.ACCOUNT
import com.renlelio.wechatrestore.media.MediaFixture.contents
import com.renlelio.wechatrestore.media.MediaFixture.names
import com.renlelio.wechatrestore.media.MediaFixture.title
import com.renlelio.wechatrestore.screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Home's video entry: the scan of video folders (thumbnail beside each mp4), the sorts, the pay gate, the copy and the restored list. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class RestoreVideoTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun paidUserCopiesVideosAndPlaysARestoredOne() {
        val activity = MediaFixture.launch(app, paid = true)
        MediaFixture.open("mVideoBtn")
        assertEquals("所有视频(3)", title())
        // v_c.mp4 sits in video/sub, so the scan reaches nested folders, and the jpg files beside
        // the videos are not listed as videos.
        assertEquals(setOf("v_a.mp4", "v_b.mp4", "v_c.mp4"), names().toSet())
        val restore = BaseApplication.getInstance().restorePath
        MediaFixture.restoreAll(restore, "本次恢复3个视频", setOf("v_a.mp4", "v_b.mp4", "v_c.mp4"))
        MediaFixture.restoreAgain(app, restore, "v_a.mp4", "$ACCOUNT/video/v_a.mp4", "mRestoreVideo")
        // the restored copies have no thumbnail beside them: their first frame is read, and kept at a grid cell's size
        for (name in contents(restore).keys) {
            // Each copy is given a 1280 by 720 frame at time 1, so reading it yields a bitmap
            // larger than a list cell.
            ShadowMediaMetadataRetriever.addFrame(File(restore, name).path, 1L, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        }
        MediaFixture.openRestored("已恢复视频")
        val rows = ((AppDriver.find("mPhotoRv") as RecyclerView).adapter as BaseRecyclerViewAdapter<*, *>).items
        // Every row's bitmap is 320 pixels wide; distinct collapses the three widths into that one
        // value.
        assertEquals(listOf(320), rows.map { (it as ImageItem).bitmap.width }.distinct())
        // The name is read before the tap, because row 0 holds whichever file comes first in the
        // list's current order.
        val name = names()[0]
        MediaFixture.tapRow(0)
        val dialog = screen(activity).childFragmentManager.findFragmentByTag("video") as VideoDialogFragment
        val player = dialog.view!!.findViewById<VideoView>(R.id.mVideoView)
        // The player is given the restored copy in restorePath, not the source under the account
        // folder.
        assertEquals(File(restore, name).path, shadowOf(player).videoPath)
        // leaving the screen and coming back plays on from where it paused, not reopened
        ReflectionHelpers.getStaticField<List<ActivityController<*>>>(AppDriver::class.java, "activities").last().pause().resume()
        // The shadow reports START once start() has been called, so the video is playing again
        // after the resume.
        assertEquals(ShadowVideoView.START, shadowOf(player).currentVideoState)
    }

    @Test
    fun unpaidUserIsSentToPayWithParam1Two() {
        val activity = MediaFixture.launch(app, paid = false)
        MediaFixture.open("mVideoBtn")
        MediaFixture.restoreOpensPay(activity, "视频", "2", BaseApplication.getInstance().restorePath)
    }

    @Test
    fun timeAndSizeHeadersSortBothWays() {
        MediaFixture.launch(app, paid = false)
        MediaFixture.open("mVideoBtn")
        MediaFixture.sortsBothWays("v_a.mp4", "v_b.mp4", "v_c.mp4")
    }
}
