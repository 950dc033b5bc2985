package com.renlelio.wechatrestore.media

import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.fragment.PayFragment
import com.renlelio.wechatrestore.media.MediaFixture.check
import com.renlelio.wechatrestore.media.MediaFixture.contents
import com.renlelio.wechatrestore.media.MediaFixture.names
import com.renlelio.wechatrestore.media.MediaFixture.source
import com.renlelio.wechatrestore.media.MediaFixture.title
import com.renlelio.wechatrestore.media.MediaFixture.waitFor
import example.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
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
    val tmp = TemporaryFolder()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun paidUserCopiesDocumentsByNameAndOpensARestoredOne() {
        MediaFixture.launch(server, tmp.root, paid = true)
        MediaFixture.open("mFileBtn", "Word")
        assertEquals("所有文件(3)", title())
        waitFor { UserManager.getInstance().userType == 1 }
        MediaFixture.selectAll()
        AppDriver.tap("mRestore")
        assertEquals("本次恢复3个文件", ShadowToast.getTextOfLatestToast())
        val restore = BaseApplication.getInstance().restorePath
        val first = source(tmp.root, "Download/a.doc")
        assertEquals(setOf("a.doc", "b.docx", "c.dotm"), contents(restore).keys)
        File(restore, "a.doc").writeText("old")
        AppDriver.tap("mRestore")
        assertEquals(first, contents(restore)["a.doc"])
        waitFor { server.census.any { it["name"] == "mRestoreFiles" } }
        File(restore, "old.pdf").writeText("pdf")
        AppDriver.tap("已恢复")
        waitFor { title().startsWith("已恢复文件") }
        assertEquals("已恢复文件(3)", title())
        assertEquals(setOf("a.doc", "b.docx", "c.dotm"), names().toSet())
        MediaFixture.tapRow(0)
        assertEquals("请安装word软件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachTypeListsItsSuffixesOnly() {
        MediaFixture.launch(server, tmp.root, paid = false)
        val types = mapOf("Word" to setOf("a.doc", "b.docx", "c.dotm"), "Excel" to setOf("d.xls", "e.xltx"),
                "PPT" to setOf("f.pptx", "g.ppsx"), "PDF" to setOf("h.pdf"))
        for ((type, files) in types) {
            MediaFixture.open("mFileBtn", type)
            assertEquals(type, files, names().toSet())
            assertEquals("所有文件(${files.size})", title())
            AppDriver.tap("mLeftIv")
            AppDriver.tap("离开")
        }
    }

    @Test
    fun unpaidUserIsSentToPayWithParam1Five() {
        val activity = MediaFixture.launch(server, tmp.root, paid = false)
        MediaFixture.open("mFileBtn", "PDF")
        AppDriver.tap("mRestore")
        assertEquals("请选择需要恢复的文件！", ShadowToast.getTextOfLatestToast())
        check(0)
        AppDriver.tap("mRestore")
        val pay = MediaFixture.screen(activity)
        assertTrue(pay is PayFragment)
        assertEquals("5", pay.arguments!!.getString("param1"))
        assertEquals(emptySet<String>(), contents(BaseApplication.getInstance().restorePath).keys)
    }

    @Test
    fun timeAndSizeHeadersSortBothWays() {
        MediaFixture.launch(server, tmp.root, paid = false)
        MediaFixture.open("mFileBtn", "Word")
        AppDriver.tap("mTimeContainer")
        assertEquals(listOf("c.dotm", "b.docx", "a.doc"), names())
        AppDriver.tap("mTimeContainer")
        assertEquals(listOf("a.doc", "b.docx", "c.dotm"), names())
        AppDriver.tap("mSizeContainer")
        assertEquals(listOf("a.doc", "c.dotm", "b.docx"), names())
        AppDriver.tap("mSizeContainer")
        assertEquals(listOf("b.docx", "c.dotm", "a.doc"), names())
    }
}
