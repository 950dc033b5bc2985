/*
 * Drives Home's voice entry and its scan of voice2. msg_b.amr, rewritten with a SILK header, is
 * still listed, while msg_x.tmp with an AMR header is not. The paid test restores the three files,
 * then checks that tapping a restored AMR plays it through one MediaPlayer.
 */
package com.renlelio.wechatrestore.media

import android.media.MediaPlayer
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.media.MediaFixture.ACCOUNT
import com.renlelio.wechatrestore.media.MediaFixture.names
import com.renlelio.wechatrestore.media.MediaFixture.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Home's voice entry: the scan of voice2 (AMR and SILK), the sorts, the pay gate, the copy and the restored list. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class RestoreVoiceTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun paidUserCopiesVoicesAndPlaysARestoredAmr() {
        MediaFixture.launch(app, paid = true)
        MediaFixture.open("mVoiceBtn")
        assertEquals("所有语音(3)", title())
        assertEquals(setOf("msg_a.amr", "msg_b.amr", "msg_c.amr"), names().toSet())
        val restore = BaseApplication.getInstance().restorePath
        MediaFixture.restoreAll(restore, "本次恢复3个语音", setOf("msg_a.amr", "msg_b.amr", "msg_c.amr"))
        MediaFixture.restoreAgain(app, restore, "msg_a.amr", "$ACCOUNT/voice2/ab/cd/msg_a.amr", "mRestoreVoice")
        MediaFixture.openRestored("已恢复语音")
        val amr = File(restore, "msg_a.amr").path
        // The shadow player needs media info for a data source before it can prepare it: here a
        // duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(amr), ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Every MediaPlayer created from now on is recorded with its shadow, so single() below
        // fails if the tap makes none or more than one.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(player to shadow) }
        // The row is looked up by name rather than assumed to be row 0.
        MediaFixture.tapRow(names().indexOf("msg_a.amr"))
        assertEquals(DataSource.toDataSource(amr), players.single().second.dataSource)
        assertTrue(players.single().first.isPlaying)
    }

    @Test
    fun unpaidUserIsSentToPayWithParam1Four() {
        val activity = MediaFixture.launch(app, paid = false)
        MediaFixture.open("mVoiceBtn")
        // Voices open the pay screen with param1 4 and are checked against restorePath.
        MediaFixture.restoreOpensPay(activity, "语音", "4", BaseApplication.getInstance().restorePath)
    }

    @Test
    fun timeAndSizeHeadersSortBothWays() {
        MediaFixture.launch(app, paid = false)
        MediaFixture.open("mVoiceBtn")
        MediaFixture.sortsBothWays("msg_a.amr", "msg_b.amr", "msg_c.amr")
    }
}
