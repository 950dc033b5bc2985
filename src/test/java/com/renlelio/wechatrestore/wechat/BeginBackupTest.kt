/*
 * Walks from the home screen's message button through the tip to the begin-backup screen for a
 * given ROM. It checks the help pager's arrows, the tutorial-video button that depends on the
 * server's answer, the common-questions page, and the backup-introduction route to the ROM's
 * backup app (MIUI) or a download offer (EMUI). views() and AppDriver.tap look views up by id name
 * or shown text. The last test builds VideoPlayerActivity directly from an intent.
 */
package com.renlelio.wechatrestore.wechat

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.VideoPlayerActivity
import com.renlelio.wechatrestore.fragment.BackupAppDialogFragment
import com.renlelio.wechatrestore.fragment.TextPageFragment
import com.renlelio.wechatrestore.waitFor
import com.renlelio.wechatrestore.wechat.WeChatFixture.fragment
import com.renlelio.wechatrestore.wechat.WeChatFixture.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** Tip -> begin-backup screen: help pages, tutorial video, backup introduction, common questions; the video player. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BeginBackupTest {
    @get:Rule
    val app = AppRule()

    /** The server answers from the repository's stubs (each ROM's tutorial video) or an empty stubs folder; then Home -> message -> tip -> begin backup. */
    private fun openBeginBackup(rom: String, video: Boolean = false): Activity {
        // Without the video flag the server answers from a new empty stubs folder, so it returns
        // no tutorial URL. The app is launched with the ROM name and a fresh sdcard folder.
        if (!video) app.serveFrom(app.newFolder("stubs"))
        val activity = app.launch(rom, app.newFolder("sdcard"))
        AppDriver.tap("mMessageBtn")
        AppDriver.tap("mToNext")
        return activity
    }

    @Test
    fun helpPagesOfTheRomTurnWithPrevAndNextArrows() {
        openBeginBackup("miui")
        // The MIUI help has two pages. On page 0 the previous arrow is absent and the next arrow
        // is shown. On page 1 they swap.
        val pager = views("mViewPage").single() as ViewPager
        assertEquals(2, pager.adapter!!.count)
        assertEquals(listOf(0, 1), listOf(views("mPrevIv").size, views("mNextIv").size))
        pager.currentItem = 1
        AppDriver.idle(300)
        assertEquals(listOf(1, 0), listOf(views("mPrevIv").size, views("mNextIv").size))
        // the screen made again after the common questions holds the same pages
        AppDriver.tap("mCommonQuestion")
        AppDriver.tap("BACK")
        assertEquals(2, (views("mViewPage").single() as ViewPager).adapter!!.count)
    }

    @Test
    fun tutorialVideoButtonShownByTheServerPlaysTheRomsVideo() {
        val activity = openBeginBackup("miui", video = true)
        // The button appears only after the server's answer arrives, so the test waits for it
        // before clicking.
        waitFor { views("mVideoBtn").isNotEmpty() }
        views("mVideoBtn").single().performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component.className)
        // The path extra is the MIUI video URL from the repository's stubs.
        assertEquals("https://media.example/video/miui.mp4", intent.getStringExtra("path"))
        assertTrue(intent.getBooleanExtra("showTitle", false))
    }

    @Test
    fun tutorialVideoButtonStaysHiddenWhenTheServerHasNoVideo() {
        openBeginBackup("miui")
        // Idles 3 seconds so a server reply would have arrived before the test checks that the
        // button is absent.
        AppDriver.idle(3000)
        assertEquals(0, views("mVideoBtn").size)
    }

    @Test
    fun commonQuestionsAndBackupIntroductionOpenTheHelpPageAndMiuisBackupApp() {
        val activity = openBeginBackup("miui")
        AppDriver.tap("mCommonQuestion")
        // Common questions open TextPageFragment with param1 "show".
        assertEquals("show", fragment(activity, TextPageFragment::class.java)!!.arguments!!.getString("param1"))
        activity.onBackPressed()
        AppDriver.idle(500)
        AppDriver.tap("mBackupIntroduce")
        views("mBackup").single().performClick()
        // On MIUI the backup button starts the system backup activity directly.
        assertEquals("com.miui.backup/.BackupActivity", shadowOf(activity).nextStartedActivity.component.flattenToShortString())
    }

    @Test
    fun emuiWithoutKoBackup8OffersTheDownloadAfterTheInstallTip() {
        val activity = openBeginBackup("emui")
        AppDriver.tap("mBackupIntroduce")
        AppDriver.tap("mBackup")
        // On EMUI without the backup app installed, the backup button opens
        // BackupAppDialogFragment first. The next two taps go through its install tip and then its
        // download.
        assertNotNull(fragment(activity, BackupAppDialogFragment::class.java))
        AppDriver.tap("textView20")
        AppDriver.tap("textView23")
        // The newest intent sent outside the app must be an ACTION_VIEW of the APK download URL.
        val intent = AppDriver.otherApps().last()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://downloads.example/Apkandroid/huawei_backup_V8.0.apk", intent.dataString)
    }

    @Test
    fun videoPlayerWithoutTitleClosesWithItsCloseButton() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
                .putExtra("path", "https://media.example/video/miui.mp4").putExtra("showTitle", false)
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        AppDriver.idle(300)
        // With showTitle false the head bar is hidden and the close button is shown. Tapping close
        // finishes the activity.
        assertEquals(listOf(0, 1), listOf(views("mHeadBar").size, views("mClose").size))
        AppDriver.tap("mClose")
        assertTrue(activity.isFinishing)
    }
}
