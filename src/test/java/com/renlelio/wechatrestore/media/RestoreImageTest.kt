/*
 * Drives Home's image entry against the folders MediaFixture lays out. It checks the scan, the
 * export of picked images, the pay gate for unpaid users and both sort headers. Each test launches
 * through MediaFixture.launch, then opens the entry and waits for the scan, so the shown list is
 * ready before any assertion.
 */
package com.renlelio.wechatrestore.media

import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.fragment.BigImageDialogFragment
import com.renlelio.wechatrestore.media.MediaFixture.ACCOUNT
import com.renlelio.wechatrestore.media.MediaFixture.contents
import com.renlelio.wechatrestore.media.MediaFixture.names
import com.renlelio.wechatrestore.media.MediaFixture.source
import com.renlelio.wechatrestore.media.MediaFixture.title
import com.renlelio.wechatrestore.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** Home's image entry: the scan of image2, sns and WeiXin, the sorts, the pay gate, the export and the restored list. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h1200dp")
class RestoreImageTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun paidUserExportsImagesAsJpgAndSeesThemRestored() {
        MediaFixture.launch(app, paid = true)
        MediaFixture.open("mImageBtn")
        assertEquals("所有照片(3)", title())
        // Of the image files written, only these three count. The thumbnail, the hevc and blur
        // copies, the clip, the empty img_e and the image in a folder that is not the account are
        // all left out.
        assertEquals(setOf("img_a", "snsb_b", "mmexport_c.jpg"), names().toSet())
        val export = BaseApplication.getInstance().exportPath
        // An exported name gains a jpg suffix when it lacks one, so img_a becomes img_a.jpg while
        // mmexport_c.jpg keeps its name.
        MediaFixture.restoreAll(export, "本次恢复3张图片", setOf("img_a.jpg", "snsb_b.jpg", "mmexport_c.jpg"))
        assertEquals(source(app.root, "$ACCOUNT/image2/ab/cd/img_a"), contents(export)["img_a.jpg"])
        MediaFixture.restoreAgain(app, export, "img_a.jpg", "$ACCOUNT/image2/ab/cd/img_a", "mRestoreImage")
        MediaFixture.openRestored("已恢复照片")
        assertEquals(setOf("img_a.jpg", "snsb_b.jpg", "mmexport_c.jpg"), names().toSet())
    }

    @Test
    fun unpaidUserIsSentToPayWithParam1One() {
        val activity = MediaFixture.launch(app, paid = false)
        MediaFixture.open("mImageBtn")
        // Images go to exportPath, not restorePath, so that is the folder that must stay empty.
        MediaFixture.restoreOpensPay(activity, "图片", "1", BaseApplication.getInstance().exportPath)
    }

    @Test
    fun timeAndSizeHeadersSortBothWaysAndATapPreviews() {
        val activity = MediaFixture.launch(app, paid = false)
        MediaFixture.open("mImageBtn")
        MediaFixture.sortsBothWays("img_a", "snsb_b", "mmexport_c.jpg")
        MediaFixture.tapRow(0)
        assertTrue(screen(activity).childFragmentManager.findFragmentByTag("bigImage") is BigImageDialogFragment)
    }
}
