/*
 * Opens an account's chats through WeChatFixture.openAccount and waits until five last-message
 * rows are shown. The tests then check the list order, masking for users who have not paid, paging
 * in the message detail, the daily limit of three chats, and the contacts tab. Paying is simulated
 * by setUserType on the server stub followed by fetchUserInfo and a wait on userType. top()
 * narrows view searches to the topmost screen. The tall screen qualifier lets the lists lay out
 * every row the texts() assertions read.
 */
package com.renlelio.wechatrestore.wechat

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.VideoPlayerActivity
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.dialog.SuggestionDialog
import com.renlelio.wechatrestore.fragment.BigImageDialogFragment
import com.renlelio.wechatrestore.fragment.PayFragment
import com.renlelio.wechatrestore.fragment.WechatPhotoFragment
import com.renlelio.wechatrestore.waitFor
import com.renlelio.wechatrestore.wechat.WeChatFixture.ACCOUNT
import com.renlelio.wechatrestore.wechat.WeChatFixture.fragment
import com.renlelio.wechatrestore.wechat.WeChatFixture.tapIn
import com.renlelio.wechatrestore.wechat.WeChatFixture.texts
import com.renlelio.wechatrestore.wechat.WeChatFixture.top
import com.renlelio.wechatrestore.wechat.WeChatFixture.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** An account's chats (WeChatFragment, ChatListFragment, MessageDetailFragment) and contacts tab. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class ChatTest {
    @get:Rule
    val app = AppRule()

    /**
     * Opens the account with the message button and waits until all five chats show a last
     * message.
     */
    private fun openChats() = WeChatFixture.openAccount(app, "mMessageBtn") { texts("mLastMessage").size == 5 }

    /**
     * Clicks the single matching view on the top screen and checks the toast it raises.
     */
    private fun clickAndToast(view: String, toast: String) {
        views(view, top()).single().performClick()
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chatListShowsDeletedContactsFirstThenNewestWithTheirLastMessage() {
        val activity = openChats()
        // The contact with deleted messages (老王) comes first and is drawn in common_red. The rest
        // follow newest first, and a tip explains the red rows.
        assertEquals(listOf("老王", "家庭群", "Dave", "Carol", "Alice"), texts("mNickName"))
        assertEquals(listOf("from bob", "老王:大家好", "dave text", "carol text", "newest hello world"), texts("mLastMessage"))
        assertEquals(ContextCompat.getColor(activity, R.color.common_red), (views("mNickName")[0] as TextView).currentTextColor)
        assertEquals(listOf("标红的联系人有被删除的信息"), texts("mTips"))
    }

    @Test
    fun messageDetailMasksTextAndMediaUntilTheUserPays() {
        val activity = openChats()
        tapIn("mRecyclerView", "Alice")
        assertEquals(listOf("与Alice的聊天记录"), texts("mTitleTv", top()))
        // The masks keep the first, middle ((length - 1) / 2) and last characters and star the
        // rest. For example, "hello old" has 9 characters and keeps positions 0, 4 and 8, giving
        // h***o***d. "newest hello world" has 18 characters and keeps 0, 8 and 17.
        assertEquals(listOf("h***o***d", "n*******e********d"), texts("mReceiverTextTv", top()))
        assertEquals(listOf("r*p*y"), texts("mSendTextTv", top()))
        assertEquals(listOf("4 \""), texts("mReceiverVoiceContent", top()))
        clickAndToast("mReceiverVoiceContent", "语音过期，或已被清理")
        // Before paying, the image and video clicks only raise toasts. The voice click raises its
        // own toast.
        clickAndToast("mReceiverContainerImageContent", "购买后才能查看大图")
        clickAndToast("mSendVideoContent", "购买后才能播放")

        // Type 2 stands for having paid for chats. The detail has to be reopened to redraw without
        // masks.
        app.server.setUserType(UserManager.getInstance().userId, 2)
        UserManager.getInstance().fetchUserInfo()
        waitFor { UserManager.getInstance().userType == 2 }
        AppDriver.tap("mLeftIv")
        tapIn("mRecyclerView", "Alice")
        assertEquals(listOf("hello old", "newest hello world"), texts("mReceiverTextTv", top()))
        assertEquals(emptyList<String>(), texts("mTips", top()))
        views("mSendVideoContent", top()).single().performClick()
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, video.component.className)
        // Video paths resolve under the sdcard root, at tencent/MicroMsg/<account>/video.
        assertEquals("${app.root}/tencent/MicroMsg/$ACCOUNT/video/vid001.mp4", video.getStringExtra("path"))
        views("mReceiverContainerImageContent", top()).single().performClick()
        AppDriver.idle(500)
        // After paying, the image click opens BigImageDialogFragment with the big image's path in
        // param1.
        assertEquals("/data/big.jpg", fragment(activity, BigImageDialogFragment::class.java)!!.arguments!!.getString("param1"))
    }

    @Test
    fun messageDetailShowsTheNewest50AtTheBottomAndLoadsOlderOnesAtTheTop() {
        openChats()
        tapIn("mRecyclerView", "Dave")
        val list = views("mRecyclerView", top()).single() as RecyclerView
        // The detail first loads the newest 50 messages and shows the bottom one, index 49, which
        // is Dave's newest sent text in masked form.
        assertEquals(50, list.adapter!!.itemCount)
        assertEquals(listOf(49, "d*** ***t"), listOf((list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition(), texts("mSendTextTv", top()).last()))
        list.scrollToPosition(0)
        AppDriver.idle(300)
        // Scrolling to the top loads the older messages. The count goes from 50 to 61, so 11 more.
        assertEquals(61, list.adapter!!.itemCount)
    }

    @Test
    fun theFourthDistinctChatOfTheDayOpensThePayTip() {
        val activity = openChats()
        // Three distinct chats open normally and count toward the day's three.
        for (name in listOf("Alice", "Carol", "Dave")) {
            tapIn("mRecyclerView", name)
            assertEquals(listOf("与${name}的聊天记录"), texts("mTitleTv", top()))
            AppDriver.tap("mLeftIv")
        }
        tapIn("mRecyclerView", "老王")
        // The fourth distinct chat shows the pay tip instead of the detail. Its pay button opens
        // PayFragment with param1 "0".
        assertEquals(listOf("非会员用户每天只能查看三个聊天记录，您已用完。前去支付可查看全部聊天记录"), texts("mContent", top()))
        AppDriver.tap("去支付")
        assertEquals("0", fragment(activity, PayFragment::class.java)!!.arguments!!.getString("param1"))
        // back from the pay screen the tip is gone; so is the card's tip for another contact
        AppDriver.tap("mLeftIv")
        // Giving up closes the tip, so no pay button is left on the screen.
        AppDriver.tap("放弃恢复")
        assertNull(AppDriver.find("去支付"))
        AppDriver.tap("mContacts")
        // The same limit on the contact card's chat button leads to PayFragment with param1 "3".
        // After giving up, the card still shows its button.
        tapIn("rv", "Bob(老王)")
        waitFor { texts("mNickName", top()) == listOf("Bob") }
        AppDriver.tap("查看聊天记录")
        AppDriver.tap("去支付")
        assertEquals("3", fragment(activity, PayFragment::class.java)!!.arguments!!.getString("param1"))
        AppDriver.tap("mLeftIv")
        AppDriver.tap("放弃恢复")
        assertEquals(listOf("查看聊天记录"), texts("button", top()))
    }

    @Test
    fun contactsTabOpensTheCardAndItsChatPhotosAndBackAsksForASuggestion() {
        val activity = openChats()
        AppDriver.tap("mContacts")
        // Contacts keep the chat list's order and add the remark to the name: Bob(老王).
        assertEquals(listOf("Bob(老王)", "Dave", "Carol", "Alice", "家庭群"), texts("tvName"))
        tapIn("rv", "Alice")
        // The card's alias is masked to its first and last characters before paying.
        waitFor { texts("mAlias", top()) == listOf("a******x") }
        AppDriver.tap("查看聊天记录")
        assertEquals(listOf("与Alice的聊天记录"), texts("mTitleTv", top()))
        AppDriver.tap("mLeftIv")
        // The first back leaves the detail and the second leaves the card.
        AppDriver.tap("mLeftIv")

        // Writes one non-empty file and one empty file under image2. The title counts 1, so the
        // empty file is not counted as a photo.
        File(app.root, "tencent/MicroMsg/$ACCOUNT/image2/ab").mkdirs()
        File(app.root, "tencent/MicroMsg/$ACCOUNT/image2/ab/photo").writeText("jpg")
        File(app.root, "tencent/MicroMsg/$ACCOUNT/image2/ab/empty").createNewFile()
        AppDriver.tap("mPhoto")
        assertEquals(ACCOUNT, fragment(activity, WechatPhotoFragment::class.java)!!.arguments!!.getString("param1"))
        waitFor { texts("mTitleTv", top()) == listOf("聊天图片(1)") }
        activity.onBackPressed()
        AppDriver.idle(800)
        AppDriver.tap("mLeftIv")
        // Back from the chats screen opens SuggestionDialog.
        assertNotNull(fragment(activity, SuggestionDialog::class.java))
    }
}
