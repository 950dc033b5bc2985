/*
 * Encrypts the fixture database under the test root, opens it with WeChatDbReader using the
 * fixture's UIN and the same key, and checks the string-valued row maps each query returns.
 * Queries take a 1-based page and a page size, and tearDown closes the reader after each test.
 */
package com.renlelio.wechatrestore.wechat

import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.database.WeChatDbReader
import com.renlelio.wechatrestore.wechat.WeChatFixture.ACCOUNT
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

/** WeChatDbReader's rules on the test EnMicroMsg.db, for a user who has not paid. */
@RunWith(AppTestRunner::class)
class WeChatDbReaderTest {
    @get:Rule
    val app = AppRule()
    private lateinit var reader: WeChatDbReader

    @Before
    fun setUp() {
        AppDriver.device(app.root.path, "miui")
        val db = WeChatFixture.database(File(app.root, "EnMicroMsg.db"))
        reader = WeChatDbReader(WeChatFixture.UIN, RuntimeEnvironment.getApplication(), db.path, WeChatFixture.KEY)
    }

    @After
    fun tearDown() = reader.close()

    @Test
    fun messagesNameTheirSenderAndPointAtTheAccountsMediaFiles() {
        // Newest first: the received 'wxid_b:\n大家好' (T+10011) comes before the sent 'hi all'
        // (T+9010); the sender comes from that prefix, and a sent row names wxid_self from
        // userinfo.
        val group = reader.getMessages("123@chatroom", 1, 50)
        assertEquals(listOf(listOf("wxid_b", "大*好"), listOf("wxid_self", "h* **l")), group.map { listOf(it["sendId"], it["content"]) })

        val chat = reader.getMessages("wxid_a", 1, 50)
        assertEquals(listOf("1", "43", "3", "34", "1", "1"), chat.map { it["type"] })
        assertEquals(listOf("wxid_a", "wxid_self", "wxid_a", "wxid_a", "wxid_self", "wxid_a"), chat.map { it["sendId"] })
        val dir = "${app.root}/tencent/MicroMsg/$ACCOUNT"
        // Media paths lie under the account folder in the root's tencent/MicroMsg tree, while the
        // big image path is that of the MediaDuplication row whose md5 the image XML names.
        assertEquals(listOf("$dir/video/vid001.mp4", "$dir/video/vid001.jpg"), listOf(chat[1]["videopath"], chat[1]["imgThumbpath"]))
        assertEquals(listOf("$dir/image2/ab/cd/th_abcdef123", "/data/big.jpg", "120", "90"),
                listOf("thumbImgPath", "bigImgPath", "height", "width").map { chat[2][it] })
        assertEquals(listOf("4500", "$dir/voice2/56/68/msg_voicefile1.amr"), listOf(chat[3]["duration"], chat[3]["path"]))

        // Page 2 of size 4 skips wxid_a's four newest rows, leaving 'reply' and 'hello old'.
        assertEquals(listOf("r*p*y", "h***o***d"), reader.getMessages("wxid_a", 2, 4).map { it["content"] })
        // Index 1 is wxid_c's older, type-47 row, which is expected back as type 1 with a
        // placeholder.
        val emoji = reader.getMessages("wxid_c", 1, 50)[1]
        assertEquals(listOf("1", "[自定义表情]"), listOf(emoji["type"], emoji["content"]))
    }

    @Test
    fun contactListsSplitFriendsRoomsGroupMembersAndOfficialAccounts() {
        // Page 2 of size 2 below gives this list's third and fourth names.
        assertEquals(listOf("wxid_b", "wxid_d", "wxid_c", "wxid_a", "123@chatroom"), reader.getContacts(1, 50).map { it["username"] })
        assertEquals(listOf("wxid_c", "wxid_a"), reader.getContacts(2, 2).map { it["username"] })
        assertEquals(listOf("123@chatroom" to "家庭群"), reader.getChatrooms(1, 50).map { it["username"] to it["nickname"] })
        assertEquals(listOf("wxid_m"), reader.getGroupContacts(1, 50).map { it["username"] })
        assertEquals(listOf("gh_news"), reader.getOfficialAccounts(1, 50).map { it["username"] })
    }
}
