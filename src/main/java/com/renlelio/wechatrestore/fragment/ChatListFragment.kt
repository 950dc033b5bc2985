/*
 * Shows a paged list of recent chat sessions, read from the database reader that the first
 * argument selects. Each load fetches 50 rows on an IO thread, appends them to one list held by
 * the fragment and hands that whole list to the adapter on the main thread. onCreate loads page 1,
 * and a scroll listener set up in onViewCreated asks for each later page. Tapping a row opens a
 * message detail dialog when the user manager allows that room; otherwise a tips dialog offers
 * navigation to payment.
 */
package com.renlelio.wechatrestore.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.ChatListAdapter
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.dialog.TipsDialog
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.utils.EndlessRecyclerOnScrollListener
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.RecyclerViewDivider
import com.renlelio.wechatrestore.utils.StringUtils
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.toast
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ChatListFragment : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var weChatFragment: WeChatFragment? = null

    /**
     * Created on first use, which is in onViewCreated, so the fragment's context is attached by
     * then.
     */
    private val chatListAdapter by lazy { ChatListAdapter(context) }
    /**
     * Holds every page loaded so far; each successful load passes this whole list to the adapter,
     * not just the new page.
     */
    private val chatRecords = mutableListOf<Map<String, String>>()
    /**
     * Last page number requested; it starts at 1 to match the load in onCreate, so the first
     * onLoadMore asks for page 2.
     */
    private var loadedPage = 1
    /**
     * Looked up on first access, which happens inside the first query after onCreate has set
     * param1; a missing reader makes the later non-null assertion throw, which Observable.create
     * routes to the error handler.
     */
    private val sqliteDatabase by lazy { BaseApplication.dbReaders[param1] }
    private val mLoadingDialog: LoadingDialog by lazy {
        LoadingDialog.createWithText(childFragmentManager, "正在加载聊天记录")
    }
    private val mTipsDialog: TipsDialog by lazy {
        // Built once and reused; its right button does the same as the order link in
        // onViewCreated: navigate to payment with param1 "0" and record the census event.
        TipsDialog.newInstance()
            .setContent("非会员用户每天只能查看三个聊天记录，您已用完。前去支付可查看全部聊天记录")
            .setLeftText("取消").setLeftColor(R.color.common_gray)
            .setRightText("去支付").setRightColor(R.color.common_blue_light)
            .setOnClickListener(object: TipsDialog.OnClickListener{
                override fun onLeftClick(dialog: Dialog) {
                    dialog.dismiss()
                }
                override fun onRightClick(dialog: Dialog) {
                    dialog.dismiss()
                    val bundle = Bundle()
                    bundle.putString("param1", "0")
                    NavHostFragment.findNavController(this@ChatListFragment)
                        .navigate(R.id.action_main_frag_to_payFragment, bundle)
                    CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_chat_list")

                }
            })
    }

    fun setWeChatFragment(fragment: WeChatFragment?) {
        this.weChatFragment = fragment
    }

    companion object Factory {
        private val param1Key = "param1"
        private val param2Key = "param2"
        /**
         * Both values go into the arguments bundle so the system can restore them when it
         * re-creates the fragment; onCreate reads them back under the same keys.
         */
        fun newInstance(param1: String, param2: String): ChatListFragment {
            val fragment = ChatListFragment()
            val args = Bundle()
            args.putString(param1Key, param1)
            args.putString(param2Key, param2)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            param1 = arguments?.getString(param1Key)
            param2 = arguments?.getString(param2Key)
        }
        // Loading here rather than in onViewCreated means a re-created view keeps the rows already
        // fetched instead of reloading page 1.
        loadChatRecords()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        CensusReporter.recordCensus(CensusReporter.pageType, "fragment_chat_list", "")
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = view.findViewById<RecyclerView>(R.id.mRecyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(RecyclerViewDivider(context, LinearLayoutManager.VERTICAL))
        recyclerView.adapter = chatListAdapter
        val userManager = UserManager.getInstance()
        // User types above 1 get no banner; lower types see the tip text and an order link to the
        // payment screen.
        if (userManager.userType > 1) {
            val tipsContainer = view.findViewById<View>(R.id.mTipsContainer)
            tipsContainer.visibility = View.GONE
        } else {
            val tips = view.findViewById<TextView>(R.id.mTips)
            tips.text = "标红的联系人有被删除的信息"
            val orderTv = view.findViewById<TextView>(R.id.mOrderTv)
            orderTv.onClick {
                val bundle = Bundle()
                bundle.putString("param1", "0")
                NavHostFragment.findNavController(this)
                    .navigate(R.id.action_main_frag_to_payFragment, bundle)
                CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_chat_list")
            }
        }
        chatListAdapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<Map<String, String>> {
            override fun onItemClick(item: Map<String, String>, position: Int, view: View) {
                val roomId = item["roomId"]
                var nickname = item["nickname"]
                val displayname = item["displayname"]
                var conRemark = item["conRemark"]
                val bundle = Bundle()
                bundle.putString("param1", roomId)
                bundle.putString("param2", nickname)

                // The dialog title falls back from conRemark to nickname to displayname; with
                // conRemark empty and nickname "A", the title becomes "A".
                if (!StringUtils.isNotEmpty(nickname)) {
                    nickname = displayname
                }
                if (!StringUtils.isNotEmpty(conRemark)) {
                    conRemark = nickname
                }
                val userManager = UserManager.getInstance()
                // Access is decided per roomId; the non-null assertions below throw if the row has
                // no roomId or no name in any of the fallback fields.
                if (userManager.canTryExperience(roomId)) {
                    MessageDetailFragment.newInstance(roomId!!, conRemark!!, param1!!)
                        .show(childFragmentManager, "message")

                } else {
                    mTipsDialog.showDialog(childFragmentManager)
                }

            }
        })
        // The first page comes from onCreate; this listener requests every later page, counted by
        // the fragment, which keeps its rows when the view is made again with a new listener.
        recyclerView.addOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {
            // The listener's own page argument is ignored; the fragment's counter decides which
            // page is fetched.
            override fun onLoadMore(page: Int) {
                loadedPage++
                Log.i("loadMore", loadedPage.toString())
                loadChatRecords(loadedPage)
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadChatRecords(page: Int = 1) {
        // The dialog is shown before the query runs; the emitter sends onNext but never
        // onComplete, so in practice dismissal comes from the success or error handler.
        mLoadingDialog.showLoading()
        val disposable = Observable.create<List<Map<String, String>>> { it.onNext(sqliteDatabase!!.getRecentSessions(page, 50)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // An empty page leaves the list and adapter untouched, so scrolling past the end
                // only requests further pages that add nothing.
                if (it.isNotEmpty()) {
                    chatRecords.addAll(it)
                    chatListAdapter.setItems(chatRecords)
                }
                mLoadingDialog.dismissLoading()
            }, {
                context.toast("加载数据出错")
                mLoadingDialog.dismissLoading()
            }, {
                mLoadingDialog.dismissLoading()
            })
        // The subscription is registered with lifecycleHelper so it can be disposed along with the
        // other subscriptions held there.
        disposable.addTo(lifecycleHelper)
    }

}
