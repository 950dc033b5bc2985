/*
 * Tests UserManager's start-up registration or look-up against the test server, and
 * canTryExperience's daily trial. The trial keeps its state in FlagStore under "experienceTime"
 * (when the window started) and "experiencelist" (the chats already opened). initUser and
 * fetchUserInfo finish asynchronously, so each call is followed by a waitFor on the field it
 * should change. setUserType on the server stub sets what the next look-up returns.
 */
package com.renlelio.wechatrestore.shell

import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.utils.FlagStore
import com.renlelio.wechatrestore.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** The user's registration or look-up at start, and the free trial of three chats a day. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UserManagerTest {
    @get:Rule
    val app = AppRule()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 86_400_000L

    private fun user() = UserManager.getInstance()

    @Test
    fun withNoStoredIdTheUserRegistersAndTheIdIsKept() {
        user().initUser()
        // With no stored id, registration must set a nonzero id and also save it under "userID".
        waitFor { user().userId != 0 && FlagStore.getInt("userID") != 0 }
        assertEquals(user().userId, FlagStore.getInt("userID"))
        app.server.setUserType(user().userId, 1)
        // The second initUser finds the stored id and looks it up instead of registering. The id 1
        // asserted below is the one the server gave out at registration.
        user().initUser()
        waitFor { user().userType == 1 }
        assertEquals(1, user().userId)
    }

    @Test
    fun aStoredIdIsLookedUpAndAnUnknownOneShowsTheServersMsg() {
        FlagStore.putInt("userID", 7)
        user().initUser()
        // For an unknown stored id, the server's message is shown as a toast. The id stays 7 and
        // the type stays 0.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(7, 0), listOf(user().userId, user().userType))

        app.server.setUserType(7, 3)
        user().initUser()
        waitFor { user().userType == 3 }
        assertEquals(7, user().userId)
    }

    @Test
    fun threeDistinctChatsPassInADayAndRepeatsAreFree() {
        // "a", "b" and "c" use up the three slots. The repeated "a" and "c" cost nothing, so the
        // new "d" is the fourth distinct chat and is refused.
        assertTrue(listOf("a", "b", "c", "a", "c").all { user().canTryExperience(it) })
        assertFalse(user().canTryExperience("d"))

        // Moving the window start back a full day makes the next call start a new window. The list
        // then holds only "d", so "a" and "b" fill the slots and "c" is refused as the fourth.
        FlagStore.putLong("experienceTime", System.currentTimeMillis() - day)
        assertTrue(user().canTryExperience("d"))
        assertEquals(setOf("d"), FlagStore.getStringSet("experiencelist"))
        assertTrue(listOf("a", "b").all { user().canTryExperience(it) })
        assertFalse(user().canTryExperience("c"))
    }

    @Test
    fun aWindowStartInTheFutureRefusesEveryChatUntilTheUserPaysForChats() {
        assertTrue(user().canTryExperience("a"))
        // With the window start an hour in the future, even "a", which is already in the list, is
        // refused.
        FlagStore.putLong("experienceTime", System.currentTimeMillis() + 3_600_000)
        assertFalse(user().canTryExperience("a"))

        user().initUser()
        waitFor { user().userId != 0 }
        // A user type of 2 lifts the limit after fetchUserInfo refreshes it.
        app.server.setUserType(user().userId, 2)
        user().fetchUserInfo()
        waitFor { user().userType == 2 }
        assertTrue(user().canTryExperience("a"))
    }
}
