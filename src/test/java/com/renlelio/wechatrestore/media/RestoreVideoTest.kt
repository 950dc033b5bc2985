package com.renlelio.wechatrestore.media

import android.graphics.Bitmap
import android.widget.VideoView
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.fragment.PayFragment
import com.renlelio.wechatrestore.fragment.VideoDialogFragment
import com.renlelio.wechatrestore.media.MediaFixture.ACCOUNT
import com.renlelio.wechatrestore.media.MediaFixture.check
import com.renlelio.wechatrestore.media.MediaFixture.contents
import com.renlelio.wechatrestore.media.MediaFixture.names
import com.renlelio.wechatrestore.media.MediaFixture.screen
import com.renlelio.wechatrestore.media.MediaFixture.source
import com.renlelio.wechatrestore.media.MediaFixture.title
import com.renlelio.wechatrestore.media.MediaFixture.waitFor
import example.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Home's image entry: the scan of image2, sns and WeiXin, the sorts, the pay gate, the export and the restored list. */
/** Home's video entry: the scan of video folders (thumbnail beside each mp4), the sorts, the pay gate, the copy and the restored list. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class RestoreVideoTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun paidUserCopiesVideosAndPlaysARestoredOne() {
        val activity = MediaFixture.launch(server, tmp.root, paid = true)
        MediaFixture.open("mVideoBtn")
        assertEquals("所有视频(3)", title())
        assertEquals(setOf("v_a.mp4", "v_b.mp4", "v_c.mp4"), names().toSet())
        waitFor { UserManager.getInstance().userType == 1 }
        MediaFixture.selectAll()
        AppDriver.tap("mRestore")
        assertEquals("本次恢复3个视频", ShadowToast.getTextOfLatestToast())
        val restore = BaseApplication.getInstance().restorePath
        val first = source(tmp.root, "$ACCOUNT/video/v_a.mp4")
        assertEquals(setOf("v_a.mp4", "v_b.mp4", "v_c.mp4"), contents(restore).keys)
        File(restore, "v_a.mp4").writeText("old")
        AppDriver.tap("mRestore")
        assertEquals(first, contents(restore)["v_a.mp4"])
        waitFor { server.census.any { it["name"] == "mRestoreVideo" } }
        // the restored copies have no thumbnail beside them: their first frame is read
        for (name in contents(restore).keys) {
            ShadowMediaMetadataRetriever.addFrame(File(restore, name).path, 1L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        }
        AppDriver.tap("已恢复")
        waitFor { title().startsWith("已恢复视频") }
        assertEquals("已恢复视频(3)", title())
        val name = names()[0]
        MediaFixture.tapRow(0)
        val dialog = screen(activity).childFragmentManager.findFragmentByTag("video") as VideoDialogFragment
        val player = dialog.view!!.findViewById<VideoView>(R.id.mVideoView)
        assertEquals(File(restore, name).path, shadowOf(player).videoPath)
    }

    @Test
    fun unpaidUserIsSentToPayWithParam1Two() {
        val activity = MediaFixture.launch(server, tmp.root, paid = false)
        MediaFixture.open("mVideoBtn")
        AppDriver.tap("mRestore")
        assertEquals("请选择需要恢复的视频！", ShadowToast.getTextOfLatestToast())
        check(0)
        AppDriver.tap("mRestore")
        val pay = screen(activity)
        assertTrue(pay is PayFragment)
        assertEquals("2", pay.arguments!!.getString("param1"))
        assertEquals(emptySet<String>(), contents(BaseApplication.getInstance().restorePath).keys)
    }

    @Test
    fun timeAndSizeHeadersSortBothWays() {
        MediaFixture.launch(server, tmp.root, paid = false)
        MediaFixture.open("mVideoBtn")
        AppDriver.tap("mTimeContainer")
        assertEquals(listOf("v_c.mp4", "v_b.mp4", "v_a.mp4"), names())
        AppDriver.tap("mTimeContainer")
        assertEquals(listOf("v_a.mp4", "v_b.mp4", "v_c.mp4"), names())
        AppDriver.tap("mSizeContainer")
        assertEquals(listOf("v_a.mp4", "v_c.mp4", "v_b.mp4"), names())
        AppDriver.tap("mSizeContainer")
        assertEquals(listOf("v_b.mp4", "v_c.mp4", "v_a.mp4"), names())
    }
}
