package com.renlelio.wechatrestore.media

import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.fragment.BigImageDialogFragment
import com.renlelio.wechatrestore.fragment.PayFragment
import com.renlelio.wechatrestore.media.MediaFixture.ACCOUNT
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

/** Home's image entry: the scan of image2, sns and WeiXin, the sorts, the pay gate, the export and the restored list. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class RestoreImageTest {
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
    fun paidUserExportsImagesAsJpgAndSeesThemRestored() {
        MediaFixture.launch(server, tmp.root, paid = true)
        MediaFixture.open("mImageBtn")
        assertEquals("所有照片(3)", title())
        assertEquals(setOf("img_a", "snsb_b", "mmexport_c.jpg"), names().toSet())
        waitFor { UserManager.getInstance().userType == 1 }
        MediaFixture.selectAll()
        AppDriver.tap("mRestore")
        assertEquals("本次恢复3张图片", ShadowToast.getTextOfLatestToast())
        val export = BaseApplication.getInstance().exportPath
        val first = source(tmp.root, "$ACCOUNT/image2/ab/cd/img_a")
        assertEquals(first, contents(export)["img_a.jpg"])
        assertEquals(setOf("img_a.jpg", "snsb_b.jpg", "mmexport_c.jpg"), contents(export).keys)
        File(export, "img_a.jpg").writeText("old")
        AppDriver.tap("mRestore")
        assertEquals(first, contents(export)["img_a.jpg"])
        waitFor { server.census.any { it["name"] == "mRestoreImage" } }
        AppDriver.tap("已恢复")
        waitFor { title().startsWith("已恢复照片") }
        assertEquals("已恢复照片(3)", title())
        assertEquals(setOf("img_a.jpg", "snsb_b.jpg", "mmexport_c.jpg"), names().toSet())
    }

    @Test
    fun unpaidUserIsSentToPayWithParam1One() {
        val activity = MediaFixture.launch(server, tmp.root, paid = false)
        MediaFixture.open("mImageBtn")
        AppDriver.tap("mRestore")
        assertEquals("请选择需要恢复的图片！", ShadowToast.getTextOfLatestToast())
        check(0)
        AppDriver.tap("mRestore")
        val pay = MediaFixture.screen(activity)
        assertTrue(pay is PayFragment)
        assertEquals("1", pay.arguments!!.getString("param1"))
        assertEquals(emptySet<String>(), contents(BaseApplication.getInstance().exportPath).keys)
    }

    @Test
    fun timeAndSizeHeadersSortBothWaysAndATapPreviews() {
        val activity = MediaFixture.launch(server, tmp.root, paid = false)
        MediaFixture.open("mImageBtn")
        AppDriver.tap("mTimeContainer")
        assertEquals(listOf("mmexport_c.jpg", "snsb_b", "img_a"), names())
        AppDriver.tap("mTimeContainer")
        assertEquals(listOf("img_a", "snsb_b", "mmexport_c.jpg"), names())
        AppDriver.tap("mSizeContainer")
        assertEquals(listOf("img_a", "mmexport_c.jpg", "snsb_b"), names())
        AppDriver.tap("mSizeContainer")
        assertEquals(listOf("snsb_b", "mmexport_c.jpg", "img_a"), names())
        MediaFixture.tapRow(0)
        assertTrue(MediaFixture.screen(activity).childFragmentManager.findFragmentByTag("bigImage") is BigImageDialogFragment)
    }
}
