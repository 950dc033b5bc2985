/*
 * Tests the pay screen, opened through Shell.openPay with a param1 value. It covers the goods and
 * notices shown, an order through each of the four channels and a server that no longer sells the
 * chosen goods. It also covers WeChat's result, leaving the screen and the runtime permissions it
 * asks for. Orders, census reports and user types are read from and set on the server that AppRule
 * exposes.
 */
package com.renlelio.wechatrestore.shell

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.ViewFlipper
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.AppTestRunner
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.fragment.MainFragment
import com.renlelio.wechatrestore.fragment.PayFragment
import com.renlelio.wechatrestore.fragment.TextPageFragment
import com.renlelio.wechatrestore.screen
import com.renlelio.wechatrestore.waitFor
import com.renlelio.wechatrestore.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The pay screen: goods, notices, orders per channel and their answers, WeChat's result, leaving, permissions. */
@RunWith(AppTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PayTest {
    @get:Rule
    val app = AppRule()
    /**
     * The abandon dialog's text when the screen was opened with param1 1, as the image entry's pay
     * gate uses.
     */
    private val abandonImages = "如果没有及时恢复，误删的图片会被系统碎片覆盖造成永久丢失。数据无价，尽快恢复，确定要要放弃恢复嘛？"

    private fun Activity.options() = listOf(R.id.mOption1, R.id.mOption2, R.id.mOption3).map { findViewById<View>(it).visibility }

    /**
     * Every channel's payment passes through a notice dialog that must be agreed to before an
     * order is sent.
     */
    private fun confirm() {
        AppDriver.tap("确认支付")
        assertNotNull(AppDriver.find("注意"))
        AppDriver.tap("同意")
    }

    @Test
    fun goodsFillThePricesInReverseTheRestoreTypeChoosesTheOptionAndRestoresAreNoticed() {
        val activity = app.launch()
        // A restore report recorded before the pay screen opens becomes its one notice.
        CensusReporter.recordCensus(CensusReporter.buttonType, "mRestoreImage", "")
        waitFor { app.server.census.isNotEmpty() }
        Shell.openPay(activity, "1")
        waitFor { (AppDriver.find("mViewFlipper") as ViewFlipper).childCount == 1 }
        assertEquals("用户${UserManager.getInstance().userId}成功恢复图片", Shell.text("mNoticeContent"))
        assertEquals(listOf("39.9", "29.9", "19.9"),
                listOf(R.id.textView4, R.id.textView5, R.id.textView7).map { activity.findViewById<TextView>(it).text.toString() })
        // param1 1 leaves only the second option shown.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), activity.options())

        activity.onBackPressed()
        AppDriver.idle(500)
        // Tapping the friends entry first, then opening with param1 3, leaves only the third
        // option shown, and it is already ticked.
        AppDriver.tap("好友")
        Shell.openPay(activity, "3")
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), activity.options())
        assertTrue(activity.findViewById<CheckBox>(R.id.mCheckOption3).isChecked)
    }

    @Test
    fun eachChannelsOrderReachesItsBranchAndTheUserStaysUnpaid() {
        val activity = app.launch()
        Shell.openPay(activity, "1")
        // The Alipay app channel reports a cancel through this toast.
        AppDriver.tap("支付宝支付")
        confirm()
        waitFor { ShadowToast.getTextOfLatestToast() == "用户中途取消" }
        for ((channel, prompt) in listOf("微信扫码支付" to "请使用微信扫一扫，轻松完成支付", "支付宝扫码支付" to "请使用支付宝扫一扫，轻松完成支付")) {
            AppDriver.tap(channel)
            confirm()
            // The scan channels show their prompt in a MyDialog, which is dismissed so the next
            // channel can be tapped.
            waitFor { AppDriver.find(prompt) != null }
            (screen(activity).childFragmentManager.findFragmentByTag("MyDialog") as DialogFragment).dismiss()
        }
        AppDriver.tap("微信支付")
        confirm()
        // Four orders are awaited, one per channel, before they are read in the order they were
        // placed.
        waitFor { app.server.orders.size == 4 }
        AppDriver.idle(500)

        val id = UserManager.getInstance().userId.toString()
        assertEquals(listOf("alipay/app", "wechat/scan", "alipay/scan", "wechat/app"), app.server.orders.map { it["type"] + "/" + it["method"] })
        // Every order was for goods 2, by this user, and none is paid, so the user type stays 0.
        assertTrue(app.server.orders.all { it["goodsid"] == "2" && it["userid"] == id && it["paid"] == "false" })
        assertEquals(4, app.server.census.count { it["name"] == "mPayBtn" })
        assertEquals(0, UserManager.getInstance().userType)
        assertTrue(screen(activity) is PayFragment)
    }

    @Test
    fun anOrderForGoodsTheServerNoLongerSellsShowsItsMsg() {
        val goods = File(app.root, "goods.json")
        File(System.getProperty("stub.dir"), "goods.json").copyTo(goods)
        app.serveFrom(app.root)
        val activity = app.launch()
        Shell.openPay(activity, "1")
        // Once the screen has loaded, the served goods file is rewritten so id 2 becomes 5,
        // leaving the order's goods unknown to the server.
        goods.writeText(goods.readText().replace("\"id\":\"2\"", "\"id\":\"5\""))
        confirm()
        waitFor { ShadowToast.getTextOfLatestToast() == "商品不存在" }
        // The order is refused, so the server records none.
        assertTrue(app.server.orders.isEmpty())
    }

    private fun weChatAnswers(code: Int) {
        val app = RuntimeEnvironment.getApplication()
        val extras = Bundle().apply {
            // PayResp writes its fields into the bundle, as a response from WeChat arrives.
            PayResp().also { it.errCode = code }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
            launchMode = 1
            bundle = extras
        })
        // The entry activity handles the response and finishes itself at once.
        assertTrue(Shell.started().isFinishing)
    }

    @Test
    fun weChatsResultRefreshesTheUserAndSuccessLeavesThePayScreen() {
        val activity = app.launch()
        Shell.openPay(activity, "0")
        app.server.setUserType(UserManager.getInstance().userId, 2)
        // -2 is a cancel: the screen stays, yet the user is fetched again and picks up type 2 from
        // the server.
        weChatAnswers(-2)
        waitFor { UserManager.getInstance().userType == 2 }
        assertTrue(screen(activity) is PayFragment)
        // 0 is success and leaves the pay screen for Home.
        weChatAnswers(0)
        assertTrue(screen(activity) is MainFragment)
    }

    @Test
    fun leavingAsksToAbandonAndTheLinkOpensTheAgreement() {
        val activity = app.launch()
        Shell.openPay(activity, "1")
        AppDriver.tap("mLeftIv")
        // The back arrow does not leave at once but asks whether to abandon.
        assertNotNull(AppDriver.find(abandonImages))
        AppDriver.tap("继续恢复")
        assertNull(AppDriver.find(abandonImages))

        AppDriver.tap("vSignText")
        assertTrue(screen(activity) is TextPageFragment)
        assertEquals("会员用户协议", Shell.text("mTitleTv"))
        AppDriver.tap("mLeftIv")
        assertTrue(screen(activity) is PayFragment)

        // The hardware back key shows the same dialog, and 放弃恢复 then leaves for Home.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        AppDriver.idle(300)
        AppDriver.tap("放弃恢复")
        assertTrue(screen(activity) is MainFragment)
    }

    /** The system's answer to the activity's latest permission request; returns the names asked for. */
    private fun systemAnswers(activity: Activity, vararg results: Int): List<String> {
        // Robolectric records a permission request as a started activity whose intent lists the
        // names, and the answer is fed back as that request's result.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        AppDriver.idle(300)
        return names.toList()
    }

    @Test
    fun thePayScreenAsksForMissingPermissionsAndReportsTheAnswer() {
        val activity = app.launch()
        val granted = PackageManager.PERMISSION_GRANTED
        // The launch-time request asks for three permissions, and all three are granted first.
        systemAnswers(activity, granted, granted, granted)
        // Read phone state is then denied, so the pay screen has to ask again.
        shadowOf(activity.application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        Shell.openPay(activity, "1")
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                systemAnswers(activity, granted, granted))
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast())

        activity.onBackPressed()
        Shell.openPay(activity, "1")
        // Denying the first of the two gives the rejected toast.
        systemAnswers(activity, PackageManager.PERMISSION_DENIED, granted)
        assertEquals(activity.getString(R.string.permission_rejected), ShadowToast.getTextOfLatestToast())
    }
}
