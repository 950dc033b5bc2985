/*
 * Tests the My tab, the second page of Home's pager, and the pages it opens. The first test shows
 * that the VIP panel follows the user type once My is shown again after the About page. The second
 * reads the device page on an unlisted ROM and opens the chat from My's header.
 */
package com.renlelio.wechatrestore.shell

import android.support.v4.view.ViewPager
import android.view.View
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.ChatActivity
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.fragment.AboutFragment
import com.renlelio.wechatrestore.fragment.DeviceFragment
import com.renlelio.wechatrestore.fragment.MainFragment
import com.renlelio.wechatrestore.screen
import com.renlelio.wechatrestore.shell.Shell.text
import com.renlelio.wechatrestore.waitFor
import com.renlelio.wechatrestore.widgets.HeaderBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode

/** The My tab: version, VIP panel, the about and device pages, and its "客服". */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MyTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun myShowsTheVersionAndAVipPanelForTheUsersTypeAfterVisitingAbout() {
        val activity = app.launch()
        AppDriver.tap("我的")
        assertEquals(1, activity.findViewById<ViewPager>(R.id.mViewPager).currentItem)
        assertEquals("1.0", text("textAppVersion"))
        // Before any type change, the panel is invisible rather than gone, so it keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.mVip).visibility)

        app.server.setUserType(UserManager.getInstance().userId, 2)
        // Changing the type on the server is not enough on its own; the client fetches the user
        // again and the test waits until it holds type 2.
        UserManager.getInstance().fetchUserInfo()
        waitFor { UserManager.getInstance().userType == 2 }
        AppDriver.tap("关于我们")
        assertTrue(screen(activity) is AboutFragment)
        assertNotNull(AppDriver.find(activity.getString(R.string.shell_about_text)))
        AppDriver.tap("mLeftIv")
        assertTrue(screen(activity) is MainFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mVip).visibility)
        // The panel's text is the one shown for a type 2 user.
        assertEquals("2、可以恢复微信聊天记录;", text("textVip"))
    }

    @Test
    fun theDevicePageShowsThisPhoneAndTheHeaderServiceOpensTheChat() {
        val activity = app.launch("other")
        AppDriver.tap("我的")
        AppDriver.tap("本机信息")
        assertTrue(screen(activity) is DeviceFragment)
        // The page shows the phone's brand and that its ROM is not listed, matching the "other"
        // passed to launch.
        assertEquals(listOf("Google", "尚未适配"), listOf(text("mBrandTv"), text("mListedTv")))
        AppDriver.tap("mLeftIv")

        (AppDriver.find("mHeadBar") as HeaderBar).rightView.performClick()
        // My's header is mHeadBar, a different id from Home's mHeaderBar, and its right view opens
        // the same chat screen.
        assertTrue(Shell.started() is ChatActivity)
    }
}
