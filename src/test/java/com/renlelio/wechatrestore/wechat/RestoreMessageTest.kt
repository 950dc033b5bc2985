/*
 * Builds a backup under the sdcard root with WeChatFixture, opens the backup list for a ROM, and
 * taps a backup to read its WeChat account. Account rows show the nickname, phone and WeChat id,
 * and tapping one opens ChatListFragment. A list of forty backups checks the order and the newest
 * label, and a backup built with another key checks the wrong-password toast.
 */
package com.renlelio.wechatrestore.wechat

import android.support.v7.widget.RecyclerView
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.fragment.ChatListFragment
import com.renlelio.wechatrestore.waitFor
import com.renlelio.wechatrestore.wechat.WeChatFixture.BACKUP
import com.renlelio.wechatrestore.wechat.WeChatFixture.openBackupList
import com.renlelio.wechatrestore.wechat.WeChatFixture.texts
import com.renlelio.wechatrestore.wechat.WeChatFixture.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The backup list (restore_message_frag): backups of this ROM, their accounts, the route by restoreType. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class RestoreMessageTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun miuiBakGivesItsAccountAndOpensItsChats() {
        WeChatFixture.miuiBackup(app.root)
        val activity = openBackupList(app, "miui")
        // The single MIUI backup carries the newest label.
        assertEquals(listOf(BACKUP), texts("mFileName"))
        assertEquals(listOf("最新"), texts("mBackupVersion"))
        AppDriver.tap(BACKUP)
        waitFor { texts("mNickName").isNotEmpty() }
        assertEquals(listOf("我自己"), texts("mNickName"))
        assertEquals(listOf("13800000000", "wxid_self"), texts("mPhone") + texts("mWechatId"))
        AppDriver.tap("我自己")
        waitFor { texts("mLastMessage").isNotEmpty() }
        // Tapping the account goes on to the chat list for this restore type.
        assertNotNull(WeChatFixture.fragment(activity, ChatListFragment::class.java))
    }

    @Test
    fun backupListIsNewestFirstAndOnlyTheNewestRowCarriesTheLabel() {
        // Creates forty empty backups with suffixes 10 to 49. Their modified times rise one minute
        // per index, so the suffix 49 entry is the newest.
        val names = (10..49).map { "20240101_1200$it" }
        names.forEachIndexed { i, name ->
            File(app.root, "MIUI/backup/AllBackup/$name/微信(com.tencent.mm).bak").apply { parentFile.mkdirs() }
                    .apply { writeText("") }.setLastModified(1_700_000_000_000L + i * 60_000L)
        }
        openBackupList(app, "miui")
        // Only laid-out rows are read, so the shown names must be the first names of the
        // newest-first list.
        assertEquals(names.reversed().take(texts("mFileName").size), texts("mFileName"))
        assertEquals(listOf("最新"), texts("mBackupVersion"))
        // Scrolls 40 × 100 pixels down to the bottom. The last row is the oldest, suffix 10, and
        // the labelled newest row is no longer on the screen.
        repeat(40) { (views("mRecyclerView").single() as RecyclerView).scrollBy(0, 100) }
        AppDriver.idle(300)
        assertEquals("20240101_120010", texts("mFileName").last())
        assertEquals(emptyList<String>(), texts("mBackupVersion"))
    }

    @Test
    fun huaweiTarGivesItsAccount() {
        WeChatFixture.huaweiBackup(app.root)
        openBackupList(app, "emui")
        // The EMUI backup is read the same way and gives the same account.
        AppDriver.tap(BACKUP)
        waitFor { texts("mNickName").isNotEmpty() }
        assertEquals(listOf("我自己"), texts("mNickName"))
    }

    @Test
    fun wrongPasswordSaysSoAndListsNoAccount() {
        // The backup is built with a key argument that the read does not accept. The toast says
        // the password is wrong or the backup holds no WeChat data, and no account row is listed.
        WeChatFixture.miuiBackup(app.root, key = "0000000")
        openBackupList(app, "miui")
        AppDriver.tap(BACKUP)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("未读取到微信账号：密码错误或备份中没有微信数据", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), texts("mNickName"))
    }
}
