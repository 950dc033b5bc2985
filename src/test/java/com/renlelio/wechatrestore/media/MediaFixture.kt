package com.renlelio.wechatrestore.media

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.fragment.PayFragment
import com.renlelio.wechatrestore.model2.FileItem
import com.renlelio.wechatrestore.model2.ImageItem
import com.renlelio.wechatrestore.model2.MediaItem
import com.renlelio.wechatrestore.model2.VideoItem
import com.renlelio.wechatrestore.screen
import com.renlelio.wechatrestore.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * A phone's WeChat media folders and the look-ups the media tests share. Each kind has three kept files:
 * `*a` the oldest and largest, `*b` the smallest, `*c` the newest, so the four sort orders all differ.
 */
object MediaFixture {
    const val ACCOUNT = "0123456789abcdef0123456789abcdef"
    private const val T = 1_600_000_000_000L
    private val JPEG = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    private val AMR = "#!AMR\n".toByteArray()
    private val SILK = "\u0002#!SILK_V3".toByteArray()
    private val KEPT = listOf(3000 to 1, 1000 to 2, 2000 to 3)

    /** Lays the folders out in the rule's folder, makes it the external storage and launches the app; a paid user has type 1. */
    fun launch(app: AppRule, paid: Boolean): Activity {
        val sdcard = app.root
        val m = "tencent/MicroMsg"
        val a = "$m/$ACCOUNT"
        kept(sdcard, JPEG, "$a/image2/ab/cd/img_a", "$a/sns/snsb_b", "$m/WeiXin/mmexport_c.jpg")
        for (skipped in listOf("$a/image2/ab/cd/th_img_a", "$a/image2/ab/cd/img_d_hevc", "$a/sns/snstblur_src_b",
                "$m/WeiXin/clip.mp4", "$m/notanaccount/image2/img_f")) file(sdcard, skipped, JPEG, 500, 4)
        file(sdcard, "$a/image2/ab/cd/img_e", ByteArray(0), 0, 4)
        kept(sdcard, ByteArray(8), "$a/video/v_a.mp4", "$a/video/v_b.mp4", "$a/video/sub/v_c.mp4")
        listOf("v_a", "v_b", "sub/v_c").forEach { file(sdcard, "$a/video/$it.jpg", JPEG, JPEG.size, 4) }
        kept(sdcard, AMR, "$a/voice2/ab/cd/msg_a.amr", "$a/voice2/ab/cd/msg_b.amr", "$a/voice2/ef/msg_c.amr")
        file(sdcard, "$a/voice2/ab/cd/msg_b.amr", SILK, 1000, 2)
        file(sdcard, "$a/voice2/ab/cd/msg_x.tmp", AMR, 500, 4)
        kept(sdcard, ByteArray(0), "$m/Download/a.doc", "$m/Download/b.docx", "$m/Download/sub/c.dotm")
        for (other in listOf("d.xls", "sub/e.xltx", "f.pptx", "g.ppsx", "h.pdf", "i.txt")) file(sdcard, "$m/Download/$other", ByteArray(0), 500, 4)
        val activity = app.launch("miui", sdcard)
        if (paid) app.server.setUserType(UserManager.getInstance().userId, 1)
        return activity
    }

    private fun kept(root: File, head: ByteArray, vararg paths: String) =
            paths.forEachIndexed { i, p -> file(root, p, head, KEPT[i].first, KEPT[i].second) }

    private fun file(root: File, path: String, head: ByteArray, size: Int, day: Int) = File(root, path).apply {
        parentFile.mkdirs()
        writeBytes(head + ByteArray(maxOf(0, size - head.size)))
        setLastModified(T + day * 86_400_000L)
    }

    /** Taps a Home entry (and the file type for documents), then waits for the scan to end. */
    fun open(vararg keys: String) {
        keys.forEach { AppDriver.tap(it) }
        waitFor { AppDriver.find("mExitTv") == null && AppDriver.find("mPhotoRv") != null }
    }

    fun title() = (AppDriver.find("mTitleTv") as TextView).text.toString()

    private fun list() = AppDriver.find("mPhotoRv") as RecyclerView

    /** The file names the shown list holds, in its order. */
    fun names(): List<String> = (list().adapter as BaseRecyclerViewAdapter<*, *>).items.map {
        File(when (it) {
            is MediaItem -> it.path
            is ImageItem -> it.path
            is VideoItem -> it.path
            else -> (it as FileItem).file.path
        }).name
    }

    /** Ticks the check box of the shown list's row i. */
    fun check(i: Int) {
        list().findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.mCheckBoxContainer)!!.performClick()
        AppDriver.idle(300)
    }

    /** Taps the shown list's row i. */
    fun tapRow(i: Int) {
        list().findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        AppDriver.idle(800)
    }

    /** Once the user is paid, ticks every row and restores them: the toast counts them and dir holds the restored names. */
    fun restoreAll(dir: String, toast: String, restored: Set<String>) {
        waitFor { UserManager.getInstance().userType == 1 }
        AppDriver.tap("mCheckAllContainer")
        AppDriver.tap("全选")
        AppDriver.tap("mRestore")
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertEquals(restored, contents(dir).keys)
    }

    /** Restoring again overwrites a changed copy of name in dir with the source file's bytes; the restore is reported as census. */
    fun restoreAgain(app: AppRule, dir: String, name: String, sourcePath: String, census: String) {
        val original = source(app.root, sourcePath)
        File(dir, name).writeText("old")
        AppDriver.tap("mRestore")
        assertEquals(original, contents(dir)[name])
        waitFor { app.server.census.any { it["name"] == census } }
    }

    /**
     * Opens the restored list, titled restoredTitle with the three restored files, still three once its view is made
     * again (as back from the back stack).
     */
    fun openRestored(restoredTitle: String) {
        AppDriver.tap("已恢复")
        waitFor { title().startsWith(restoredTitle) }
        assertEquals("$restoredTitle(3)", title())
        val shown = screen(list().context as Activity)
        shown.fragmentManager!!.beginTransaction().detach(shown).attach(shown).commitNow()
        waitFor { AppDriver.find("mTitleTv") != null && title().startsWith(restoredTitle) }
        assertEquals("$restoredTitle(3)", title())
    }

    /** For an unpaid user Restore asks for a pick of kind, then with row 0 ticked opens the pay screen with param1; dir stays empty. */
    fun restoreOpensPay(activity: Activity, kind: String, param1: String, dir: String) {
        AppDriver.tap("mRestore")
        assertEquals("请选择需要恢复的$kind！", ShadowToast.getTextOfLatestToast())
        check(0)
        AppDriver.tap("mRestore")
        val pay = screen(activity)
        assertTrue(pay is PayFragment)
        assertEquals(param1, pay.arguments!!.getString("param1"))
        assertEquals(emptySet<String>(), contents(dir).keys)
    }

    /** The time and size headers, each tapped twice, order the kept files a, b, c both ways. */
    fun sortsBothWays(a: String, b: String, c: String) {
        for ((header, order) in listOf("mTimeContainer" to listOf(c, b, a), "mTimeContainer" to listOf(a, b, c),
                "mSizeContainer" to listOf(a, c, b), "mSizeContainer" to listOf(b, c, a))) {
            AppDriver.tap(header)
            assertEquals(order, names())
        }
    }

    /** name -> content hash of each file in dir. */
    fun contents(dir: String) = File(dir).listFiles().orEmpty().associate { it.name to it.readBytes().contentHashCode() }

    fun source(sdcard: File, path: String) = File(sdcard, "tencent/MicroMsg/$path").readBytes().contentHashCode()
}
