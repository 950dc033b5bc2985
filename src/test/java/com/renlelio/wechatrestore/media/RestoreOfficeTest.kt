/*
 * Drives Home's file entry, where a document type is tapped after the entry before the scan of
 * Download runs. One test restores and reopens Word files, and one walks all four types. The
 * others cover the pay gate and the sort headers.
 */
package com.renlelio.wechatrestore.media

import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.media.MediaFixture.names
import com.renlelio.wechatrestore.media.MediaFixture.title
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Home's file entry: the type picker and its suffix filters, the sorts, the pay gate, the copy and the restored list. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class RestoreOfficeTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun paidUserCopiesDocumentsByNameAndOpensARestoredOne() {
        MediaFixture.launch(app, paid = true)
        MediaFixture.open("mFileBtn", "Word")
        assertEquals("所有文件(3)", title())
        val restore = BaseApplication.getInstance().restorePath
        MediaFixture.restoreAll(restore, "本次恢复3个文件", setOf("a.doc", "b.docx", "c.dotm"))
        MediaFixture.restoreAgain(app, restore, "a.doc", "Download/a.doc", "mRestoreFiles")
        // A pdf placed in the restore folder must not show up: the restored list opened below
        // still expects exactly three Word files.
        File(restore, "old.pdf").writeText("pdf")
        MediaFixture.openRestored("已恢复文件")
        assertEquals(setOf("a.doc", "b.docx", "c.dotm"), names().toSet())
        MediaFixture.tapRow(0)
        // Tapping a restored Word row ends in this toast instead of opening the document.
        assertEquals("请安装word软件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachTypeListsItsSuffixesOnly() {
        MediaFixture.launch(app, paid = false)
        // i.txt matches none of the four types, so no pass of the loop lists it; e.xltx in
        // Download/sub shows that nested files are reached.
        val types = mapOf("Word" to setOf("a.doc", "b.docx", "c.dotm"), "Excel" to setOf("d.xls", "e.xltx"),
                "PPT" to setOf("f.pptx", "g.ppsx"), "PDF" to setOf("h.pdf"))
        for ((type, files) in types) {
            MediaFixture.open("mFileBtn", type)
            assertEquals(type, files, names().toSet())
            assertEquals("所有文件(${files.size})", title())
            // Back leaves the list, and 离开 confirms the leave dialog, so each pass of the loop
            // starts again from Home.
            AppDriver.tap("mLeftIv")
            AppDriver.tap("离开")
        }
    }

    @Test
    fun unpaidUserIsSentToPayWithParam1Five() {
        val activity = MediaFixture.launch(app, paid = false)
        MediaFixture.open("mFileBtn", "PDF")
        // Files share restorePath with videos and voices but open the pay screen with param1 5.
        MediaFixture.restoreOpensPay(activity, "文件", "5", BaseApplication.getInstance().restorePath)
    }

    @Test
    fun timeAndSizeHeadersSortBothWays() {
        MediaFixture.launch(app, paid = false)
        MediaFixture.open("mFileBtn", "Word")
        MediaFixture.sortsBothWays("a.doc", "b.docx", "c.dotm")
    }
}
