/*
 * Opens an account's friend restore through WeChatFixture.openAccount and waits for named rows. It
 * checks the order of the three fixed rows and the contacts, the sub-list each fixed row opens,
 * and the business card. The card masks the alias and sends the user to PayFragment until the
 * server reports user type 3.
 */
package com.renlelio.wechatrestore.wechat

import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.fragment.PayFragment
import com.renlelio.wechatrestore.waitFor
import com.renlelio.wechatrestore.wechat.WeChatFixture.fragment
import com.renlelio.wechatrestore.wechat.WeChatFixture.tapIn
import com.renlelio.wechatrestore.wechat.WeChatFixture.texts
import com.renlelio.wechatrestore.wechat.WeChatFixture.top
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** Friend restore (restoreType 2): RestoreFriendFragment, its three sub-lists and the business card. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class FriendTest {
    @get:Rule
    val app = AppRule()

    private fun openFriends() = WeChatFixture.openAccount(app, "mFriendBtn") { texts("tvName").isNotEmpty() }

    @Test
    fun friendRestoreListsContactsAfterTheRowsOfRoomsGroupMembersAndOfficialAccounts() {
        val activity = openFriends()
        // The group-chat, group-member and official-account rows come before the contacts. The
        // contacts are in the same order as the chat list.
        assertEquals(listOf("群聊", "群聊好友", "公众号", "Bob(老王)", "Dave", "Carol", "Alice", "家庭群"), texts("tvName"))
        // Each fixed row opens a list titled with the row's name and holding only its entries.
        // Back and an idle return to the main list before the next row is tapped.
        for ((row, names) in listOf("群聊" to listOf("家庭群"), "群聊好友" to listOf("Member"), "公众号" to listOf("新闻"))) {
            tapIn("rv", row)
            waitFor { texts("tvName") == names }
            assertEquals(listOf(row), texts("mTitleTv"))
            activity.onBackPressed()
            AppDriver.idle(500)
        }
    }

    @Test
    fun businessCardMasksTheAliasUntilTheUserPaysForIds() {
        val activity = openFriends()
        tapIn("rv", "Alice")
        waitFor { texts("mAlias", top()) == listOf("a******x") }
        // The retrieve-ID button opens PayFragment with param1 "3".
        AppDriver.tap("找回微信号")
        assertEquals("3", fragment(activity, PayFragment::class.java)!!.arguments!!.getString("param1"))

        // After type 3 is fetched, reopening the card shows the full alias, and the retrieve
        // button is gone.
        app.server.setUserType(UserManager.getInstance().userId, 3)
        UserManager.getInstance().fetchUserInfo()
        waitFor { UserManager.getInstance().userType == 3 }
        activity.onBackPressed()
        AppDriver.idle(800)
        tapIn("rv", "Alice")
        waitFor { texts("mAlias", top()) == listOf("alice_wx") }
        assertEquals(emptyList<String>(), texts("button", top()))
    }
}
