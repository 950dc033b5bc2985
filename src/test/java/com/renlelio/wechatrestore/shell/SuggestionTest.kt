/*
 * Drives SuggestionDialog through a cancel, a rejected empty submit, the 200-character text limit
 * and a submit with two checked reasons. The local show() builds a new dialog each time, with a
 * dismiss listener that counts closes and dismisses the dialog, so the count tells which taps
 * ended a dialog. A good submit must set the "suggestion" flag in FlagStore at once, and the
 * server stub records the posted proposal a little later.
 */
package com.renlelio.wechatrestore.shell

import android.app.Dialog
import android.support.v4.app.FragmentActivity
import android.widget.EditText
import android.widget.ListView
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.dialog.SuggestionDialog
import com.renlelio.wechatrestore.shell.Shell.text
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

/** The leaving-reasons dialog WeChatFragment's back opens: cancel, the 200-character text, submit. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SuggestionTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun submitSendsTheCheckedReasonsAndTextAndSetsTheFlag() {
        val activity = app.launch() as FragmentActivity
        // Counts calls to the dismiss listener. After the cancel and the rejected submit below it
        // must be exactly 1.
        var closed = 0
        fun show() = SuggestionDialog.newInstance().apply {
            setOnDismiss(object : SuggestionDialog.OnDismissListener {
                override fun onDismiss(dialog: Dialog) {
                    closed++
                    dialog.dismiss()
                }
            })
            // The idle lets the fragment transaction run, so the dialog's views exist before the
            // next tap.
            showDialog(activity.supportFragmentManager)
            AppDriver.idle(300)
        }

        show()
        AppDriver.tap("取消")
        show()
        AppDriver.tap("提交")
        assertEquals("请选择或者填写返回内容", ShadowToast.getTextOfLatestToast())
        assertEquals(1, closed)

        val input = AppDriver.find("editText") as EditText
        // Fills the field to 200 characters and puts the cursor at the end. The appended "y" is
        // then refused, so the text stays at 200 characters.
        input.setText("x".repeat(200))
        input.setSelection(200)
        input.append("y")
        assertEquals("x".repeat(200), input.text.toString())
        input.setText("太慢")
        // The counter shows the typed length over 200. "太慢" has 2 characters, so it reads "2/200".
        assertEquals("2/200", text("mShowTv"))
        val reasons = AppDriver.find("mListView") as ListView
        // Clicks rows 0 and 2 to check two reasons. The passed id equals the position.
        for (i in listOf(0, 2)) reasons.performItemClick(null, i, i.toLong())
        assertFalse(FlagStore.isFlagged("suggestion"))
        AppDriver.tap("提交")
        assertEquals(2, closed)
        assertTrue(FlagStore.isFlagged("suggestion"))
        waitFor { app.server.proposals.isNotEmpty() }
        // The expected "suggest" value is the two checked reason labels followed by the typed
        // text, with no separator between them.
        assertEquals(mapOf("userid" to UserManager.getInstance().userId.toString(), "suggest" to "恢复效果不好其他原因太慢"),
                app.server.proposals.single())
    }
}
