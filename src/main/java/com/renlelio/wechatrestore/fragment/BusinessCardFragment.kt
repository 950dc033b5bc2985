/*
 * Shows one contact's card as a full-screen dialog and sends the user either to payment or to that
 * contact's message view. onCreate reads the three arguments that newInstance stored.
 * onViewCreated sets up the header and the tips and button visibility, then loads the contact off
 * the main thread; only a successful load fills the views and wires the main button. The
 * subscription is kept in a CompositeDisposable that is cleared in onDestroy. When trial viewing
 * is refused, the lazy tips dialog offers payment through PayTipsListener.
 */
package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.dialog.TipsDialog
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.utils.GlideUtils
import com.renlelio.wechatrestore.utils.StringUtils
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.toast
import com.umeng.analytics.MobclickAgent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_business_card.*

/**
 * l联系人信息
 */
class BusinessCardFragment : DialogFragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    private var param3: String? = null
    // Holds the contact-load subscription so that onDestroy can dispose of it.
    private val disposables = CompositeDisposable()
    // Built on first use, which only happens when canTryExperience refuses the clicked contact, so
    // most card views never create it.
    private val tipsDialog: TipsDialog by lazy {
        TipsDialog
            .newInstance()
            .setContent("非会员用户每天只能查看三个聊天记录，您已用完。前去支付可查看全部聊天记录")
            .setLeftText("取消")
            .setLeftColor(R.color.common_gray)
            .setRightText("去支付")
            .setRightColor(R.color.common_blue_light)
            .setOnClickListener(PayTipsListener(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys match those written by newInstance; a missing argument leaves the field null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            param3 = it.getString(ARG_PARAM3)
        }
        // Uses the DialogFull theme; onActivityCreated then stretches the window to fill the
        // screen.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFull)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_business_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mHeadBar.leftView.onClick {
            dismiss()
        }
        mHeadBar.titleView.text = "微信"
        button.setVisibility(View.VISIBLE)
        mTips.text = "购买后即可查看被**覆盖的内容"
        // Same route, "3" argument and census record as the payment path of the main button and
        // PayTipsListener.
        mOrderTv.onClick {
            (NavHostFragment.findNavController(this@BusinessCardFragment)).navigate(
                R.id.action_main_frag_to_payFragment,
                Bundle().apply {
                    putString("param1", "3")
                }
            )
            CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_business_card")
        }
        // True for userType 1 or 3. Both branches then hide the tips container, and when param3 is
        // "true" the button is hidden as well.
        var showTips =
            UserManager.getInstance().userType == 1 || UserManager.getInstance().userType == 3
        // The nullable equals returns false for a null param3, so a missing third argument takes
        // the chat-history branch.
        if (param3.equals("true")) {
            button.text = "找回微信号"
            //禁止查看会话
            if (showTips) {
                mTipsContainer.setVisibility(View.GONE)
                button.setVisibility(View.GONE)
            }
            //支持查看会话
        } else {
            if (showTips) {
                mTipsContainer.setVisibility(View.GONE)
            }
            button.text = "查看聊天记录"
        }

        // Emits a single map and never completes. The dbReaders lookup keyed by param1 throws if
        // the key is absent, and Observable.create routes that error to the toast consumer.
        Observable.create<Map<String, String?>> {
            it.onNext(
                BaseApplication.dbReaders.getValue(param1!!).getContact(
                    param2
                )
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Map<String, String?>> { map ->
                val conRemark = map.getValue("conRemark")
                val nickname = map.getValue("nickname")

                // The header name prefers a non-empty nickname over displayname. A non-empty
                // conRemark then replaces it only for the message title. For example, nickname "A"
                // with conRemark "B" shows "A" here and passes "B" to MessageDetailFragment.
                var displayname = map.getValue("displayname")
                val username = map.getValue("username")
                if (StringUtils.isNotEmpty(nickname)) {
                    displayname = nickname
                }
                GlideUtils.loadAvatar(context!!, map.getValue("headimg"), mHeadImage)
                mNickName.text = displayname
                mRemark.text = conRemark
                mAlias.text = map.getValue("alias")
                if (StringUtils.isNotEmpty(conRemark)) {
                    displayname = conRemark
                }
                // This listener is attached only after a successful load, so before that this code
                // gives the button no click action.
                button.onClick {
                    if (param3.equals("true")) {
                        (NavHostFragment.findNavController(this@BusinessCardFragment)).navigate(
                            R.id.action_main_frag_to_payFragment,
                            Bundle().apply {
                                putString("param1", "3")
                            }
                        )
                        CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_business_card")
                    } else {
                        // The trial check runs on every click, not once at load time.
                        if (UserManager.getInstance().canTryExperience(username)) {
                            MessageDetailFragment
                                .newInstance(username!!, displayname!!, param1!!)
                                .show(childFragmentManager, "message")
                        } else {
                            // Shown in the child fragment manager, so it belongs to this dialog
                            // rather than the activity.
                            tipsDialog.showDialog(childFragmentManager)
                        }
                    }
                }
            }, Consumer<Throwable> { context!!.toast("加载数据出错") }).addTo(disposables)
    }

    // Runs after the dialog exists, which is why the window size is set here rather than in
    // onCreate.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog.window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes of the pending load, so its consumers no longer run against destroyed
        // views.
        disposables.clear()
    }

    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
        private val ARG_PARAM3 = "param3"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment BusinessCardFragment.
         */
        // TODO: Rename and change types and number of parameters
        fun newInstance(param1: String, param2: String, param3: String) =
            BusinessCardFragment().apply {
                // These keys are the ones onCreate reads back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putString(ARG_PARAM3, param3)
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause, so each visible period of the card is counted as one
        // page view.
        MobclickAgent.onPageStart("BusinessCardFragment")
        MobclickAgent.onResume(context)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("BusinessCardFragment")
        MobclickAgent.onPause(context)
    }

}
