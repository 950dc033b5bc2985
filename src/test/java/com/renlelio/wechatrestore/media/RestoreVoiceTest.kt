package com.renlelio.wechatrestore.media

import android.media.MediaPlayer
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.fragment.PayFragment
import com.renlelio.wechatrestore.media.MediaFixture.ACCOUNT
import com.renlelio.wechatrestore.media.MediaFixture.check
import com.renlelio.wechatrestore.media.MediaFixture.contents
import com.renlelio.wechatrestore.media.MediaFixture.names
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Home's voice entry: the scan of voice2 (AMR and SILK), the sorts, the pay gate, the copy and the restored list. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class RestoreVoiceTest {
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
    fun paidUserCopiesVoicesAndPlaysARestoredAmr() {
        MediaFixture.launch(server, tmp.root, paid = true)
        MediaFixture.open("mVoiceBtn")
        assertEquals("所有语音(3)", title())
        assertEquals(setOf("msg_a.amr", "msg_b.amr", "msg_c.amr"), names().toSet())
        waitFor { UserManager.getInstance().userType == 1 }
        MediaFixture.selectAll()
        AppDriver.tap("mRestore")
        assertEquals("本次恢复3个语音", ShadowToast.getTextOfLatestToast())
        val restore = BaseApplication.getInstance().restorePath
        val first = source(tmp.root, "$ACCOUNT/voice2/ab/cd/msg_a.amr")
        assertEquals(setOf("msg_a.amr", "msg_b.amr", "msg_c.amr"), contents(restore).keys)
        File(restore, "msg_a.amr").writeText("old")
        AppDriver.tap("mRestore")
        assertEquals(first, contents(restore)["msg_a.amr"])
        waitFor { server.census.any { it["name"] == "mRestoreVoice" } }
        AppDriver.tap("已恢复")
        waitFor { title().startsWith("已恢复语音") }
        assertEquals("已恢复语音(3)", title())
        val amr = File(restore, "msg_a.amr").path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(amr), ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(player to shadow) }
        MediaFixture.tapRow(names().indexOf("msg_a.amr"))
        assertEquals(DataSource.toDataSource(amr), players.single().second.dataSource)
        assertTrue(players.single().first.isPlaying)
    }

    @Test
    fun unpaidUserIsSentToPayWithParam1Four() {
        val activity = MediaFixture.launch(server, tmp.root, paid = false)
        MediaFixture.open("mVoiceBtn")
        AppDriver.tap("mRestore")
        assertEquals("请选择需要恢复的语音！", ShadowToast.getTextOfLatestToast())
        check(0)
        AppDriver.tap("mRestore")
        val pay = MediaFixture.screen(activity)
        assertTrue(pay is PayFragment)
        assertEquals("4", pay.arguments!!.getString("param1"))
        assertEquals(emptySet<String>(), contents(BaseApplication.getInstance().restorePath).keys)
    }

    @Test
    fun timeAndSizeHeadersSortBothWays() {
        MediaFixture.launch(server, tmp.root, paid = false)
        MediaFixture.open("mVoiceBtn")
        AppDriver.tap("mTimeContainer")
        assertEquals(listOf("msg_c.amr", "msg_b.amr", "msg_a.amr"), names())
        AppDriver.tap("mTimeContainer")
        assertEquals(listOf("msg_a.amr", "msg_b.amr", "msg_c.amr"), names())
        AppDriver.tap("mSizeContainer")
        assertEquals(listOf("msg_a.amr", "msg_c.amr", "msg_b.amr"), names())
        AppDriver.tap("mSizeContainer")
        assertEquals(listOf("msg_b.amr", "msg_c.amr", "msg_a.amr"), names())
    }
}
