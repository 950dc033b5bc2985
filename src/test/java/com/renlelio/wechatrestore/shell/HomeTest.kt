/*
 * Tests Home itself: the chat entries on an unlisted ROM, the census report an entry tap sends,
 * the customer-service chat and the notice flipper. Each test launches through AppRule, then reads
 * what the server recorded, and waits for it because the records do not arrive at once.
 */
package com.renlelio.wechatrestore.shell

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.ChatActivity
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.fragment.MainFragment
import com.renlelio.wechatrestore.fragment.RestoreImageFragment
import com.renlelio.wechatrestore.screen
import com.renlelio.wechatrestore.waitFor
import com.renlelio.wechatrestore.widgets.HeaderBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode

/** Home's entries, its notice flipper, and the customer-service chat its header opens. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class HomeTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun onAnUnlistedRomTheChatEntriesAreHiddenAndAlertWhenTapped() {
        // "other" is a ROM the app does not list, unlike the "miui" the media tests launch with.
        val activity = app.launch("other")
        for (entry in listOf(R.id.mMessageBtn, R.id.mFriendBtn)) {
            val button = activity.findViewById<View>(entry)
            assertEquals(View.GONE, button.visibility)
            // The button is gone from the layout, but performClick still runs its listener, which
            // shows the alert.
            button.performClick()
            AppDriver.idle(300)
            assertNotNull(AppDriver.find("您的机型尚未适配，不可查看聊天记录，您可查看视频、图片"))
            AppDriver.tap("确定")
            assertTrue(screen(activity) is MainFragment)
        }
        assertEquals(1, UserManager.getInstance().restoreType)
    }

    @Test
    fun theImageEntryOpensTheImageRestoreScreenAndReportsTheTap() {
        val activity = app.launch()
        AppDriver.tap("图片")
        assertTrue(screen(activity) is RestoreImageFragment)
        val id = UserManager.getInstance().userId.toString()
        waitFor { app.server.census.any { it["name"] == "mImageBtn" } }
        val report = app.server.census.single { it["name"] == "mImageBtn" }
        // The report carries the user id, the type button and an empty from.
        assertEquals(listOf(id, "button", ""), listOf(report["userid"], report["type"], report["from"]))
    }

    @Test
    fun theHeaderServiceOpensTheChatWhoseMessagesReachTheService() {
        app.launch()
        (AppDriver.find("mHeaderBar") as HeaderBar).rightView.performClick()
        val chat = Shell.started()
        assertTrue(chat is ChatActivity)
        chat.findViewById<EditText>(R.id.mInputEt).setText("找不到聊天记录 & 怎么办")
        AppDriver.tap("发送")
        assertNotNull(AppDriver.find("找不到聊天记录 & 怎么办"))
        // Sending shows the message in the chat and empties the input box.
        assertEquals("", Shell.text("mInputEt"))
        waitFor { app.server.proposals.isNotEmpty() }
        // The server gets exactly one proposal, holding the user id and the text as typed,
        // ampersand included.
        assertEquals(mapOf("userid" to UserManager.getInstance().userId.toString(), "suggest" to "找不到聊天记录 & 怎么办"),
                app.server.proposals.single())
    }

    @Test
    fun theNoticeFlipperShowsRestoreReportsOnly() {
        app.launch()
        // One restore report and one plain entry tap are recorded; the flipper is expected to show
        // only the first.
        CensusReporter.recordCensus(CensusReporter.buttonType, "mRestoreVideo", "")
        CensusReporter.recordCensus(CensusReporter.buttonType, "mVideoBtn", "")
        waitFor { app.server.census.size == 2 }
        // Home is launched again so that it reads the notices after both reports reached the
        // server.
        AppDriver.launch()
        val flipper = AppDriver.find("mViewFlipper") as ViewFlipper
        waitFor { flipper.childCount > 0 }
        // The extra idle gives a second row time to appear before the count is checked.
        AppDriver.idle(500)
        assertEquals(1, flipper.childCount)
        val row = flipper.getChildAt(0)
        assertEquals("用户${UserManager.getInstance().userId}成功恢复视频",
                row.findViewById<TextView>(R.id.mNoticeContent).text.toString())
        // A report recorded moments ago gets the just-now time label.
        assertEquals("刚刚", row.findViewById<TextView>(R.id.mNoticeTime).text.toString())
    }
}
