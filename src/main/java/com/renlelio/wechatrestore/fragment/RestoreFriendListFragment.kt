/*
 * Lists contacts of one kind (chat rooms, group contacts or official accounts, picked by
 * chatSource) from a WeChatDbReader and pages more in as the user scrolls. onCreate reads the
 * arguments and loads page 1 before any view exists. onViewCreated then sets the title, the tip
 * bar and the RecyclerView, whose scroll listener asks for later pages. Each page is read on an IO
 * thread and appended to the friends list on the main thread. The friends list and the page
 * counter live on the fragment, so they outlast a rebuilt view.
 */
package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.ContactsListAdapter
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.model2.ContactsVo
import com.renlelio.wechatrestore.database.WeChatDbReader
import com.renlelio.wechatrestore.utils.EndlessRecyclerOnScrollListener
import com.renlelio.wechatrestore.utils.RecyclerViewDivider
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.toast
import com.renlelio.wechatrestore.widgets.HeaderBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RestoreFriendListFragment : BaseFragment() {
    private var param1Value: String? = null
    private var chatSource: String? = null
    /**
     * Built lazily on first use, which may be the first page's result callback rather than
     * onViewCreated.
     */
    private val adapter by lazy { ContactsListAdapter(context) }
    /**
     * Holds every page loaded so far, in load order, and is passed whole to the adapter after each
     * page.
     */
    private val friends = mutableListOf<ContactsVo>()
    /**
     * Starts at 1 because onCreate has already asked for page 1, so the first scroll request asks
     * for page 2.
     */
    private var loadedPage = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1Value = it.getString(ARG_PARAM1)
            chatSource = it.getString(ARG_PARAM2)
        }
        // Runs after the arguments are read, because the lazy sqliteDatabase looks up its reader
        // by param1Value on first access.
        loadFriends()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_restore_friend_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        CensusReporter.recordCensus(
            CensusReporter.pageType,
            "fragment_restore_friend_list",
            ""
        )
        // User types 1 and 3 hide the whole tip area; any other type sees the tip text and an
        // order button that leads to the pay screen.
        if (UserManager.getInstance().userType == 1 || UserManager.getInstance()
                .getUserType() == 3
        ) {
            view.findViewById<View>(R.id.mTipsContainer).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.mTips).text = "标红的联系人有被删除的信息"
            view.findViewById<TextView>(R.id.mOrderTv).onClick {
                val bundle = Bundle()
                // The pay screen is opened with "3" as its first argument.
                bundle.putString(ARG_PARAM1, "3")
                NavHostFragment.findNavController(this)
                    .navigate(R.id.action_main_frag_to_payFragment, bundle)
                CensusReporter.recordCensus(
                    CensusReporter.pageType,
                    "payFragment",
                    "fragment_restore_friend_list"
                )
            }
        }
        // Any chatSource other than these three keeps the title the layout gives.
        if (chatSource.equals("qunliao")) {
            view.findViewById<HeaderBar>(R.id.mHeadBar).titleView.text = "群聊"
        } else if (chatSource.equals("jiahaoyou")) {
            view.findViewById<HeaderBar>(R.id.mHeadBar).titleView.text = "群聊好友"
        } else if (chatSource.equals("gongzhonghao"))
            view.findViewById<HeaderBar>(R.id.mHeadBar).titleView.text = "公众号"
        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.rv).layoutManager =
            layoutManager
        view.findViewById<RecyclerView>(R.id.rv).addItemDecoration(
            RecyclerViewDivider(
                context,
                LinearLayoutManager.VERTICAL
            )
        )
        view.findViewById<RecyclerView>(R.id.rv).adapter = adapter
        adapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<ContactsVo> {
            override fun onItemClick(
                item: ContactsVo,
                position: Int,
                view: View
            ) {
                // Opens a business card dialog for the tapped contact, passing the database key,
                // the contact's username and "true".
                BusinessCardFragment.newInstance(param1Value!!, item.username, "true")
                    .show(childFragmentManager, "businessCard")
            }
        })
        view.findViewById<RecyclerView>(R.id.rv)
            .addOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {
                // Each page holds 50 rows. The fragment counts the pages, as it keeps the rows
                // when its view is made again with a new listener that counts from page 1.
                override fun onLoadMore(page: Int) {
                    loadFriends(++loadedPage)
                }
            })
    }

    private val sqliteDatabase: WeChatDbReader? by lazy {
        // Looked up once by param1Value; if no reader is stored under that key, the !! in
        // loadFriends throws inside the Observable and the error callback shows the toast.
        BaseApplication.dbReaders[param1Value]
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Loads one page of 50 contacts of the kind chosen by chatSource and appends them to the list
    fun loadFriends(page: Int = 1) {
        val disposable = Observable.create<List<ContactsVo>> { emitter ->
            var list = sqliteDatabase!!.getChatrooms(page, 50)
            if (chatSource.equals("jiahaoyou")) {
                list = sqliteDatabase!!.getGroupContacts(page, 50)
            } else if (chatSource.equals("gongzhonghao")) {
                list = sqliteDatabase!!.getOfficialAccounts(page, 50)
            }
            val friendsList = mutableListOf<ContactsVo>()
            list.forEach {
                // The display name adds the remark in brackets when it is not empty, so nickname
                // "Tom" with remark "Uncle" shows as "Tom(Uncle)".
                val contactsVo = ContactsVo(
                    it["type"].toString(),
                    if (it["conRemark"] != "") it["nickname"] + "(" + it["conRemark"] + ")" else it["nickname"]
                        .toString(), it["headimg"].toString(), it.getValue("username")
                )
                friendsList.add(contactsVo)
            }
            emitter.onNext(friendsList)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // An empty page, such as one past the last row, leaves the list and the
                    // adapter untouched.
                    if (!it.isEmpty()) {
                        friends.addAll(it)
                        adapter.setItems(friends)
                    }
                },
                {
                    context.toast("加载数据出错")
                })


        // Registers the subscription with lifecycleHelper through addTo rather than keeping the
        // Disposable in a field.
        disposable.addTo(lifecycleHelper)
    }

    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
    }
}
