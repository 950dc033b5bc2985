/*
 * Shows a paged list of contacts read through the database reader that the param1 argument selects
 * from BaseApplication.dbReaders. onCreate reads the arguments and starts loading page 1 before
 * any view exists. onViewCreated binds the shared adapter, routes item clicks and asks for more
 * pages on scroll. loadFriends queries on an io thread, then appends each page to friends on the
 * main thread and hands the whole list to the adapter. Because friends and loadedPage live on the
 * fragment, rows and the page count outlive a rebuilt view.
 */
package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.ContactsListAdapter
import com.renlelio.wechatrestore.database.WeChatDbReader
import com.renlelio.wechatrestore.model2.ContactsVo
import com.renlelio.wechatrestore.model2.contactsVoOf
import com.renlelio.wechatrestore.utils.EndlessRecyclerOnScrollListener
import com.renlelio.wechatrestore.utils.RecyclerViewDivider
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.toast
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_restore_friend.*

class RestoreFriendFragment : BaseFragment() {
    // Key into BaseApplication.dbReaders, also passed on as "param1" to the list screen and the
    // business card dialog.
    private var param1: String? = null//数据库标识
    private var param2: String? = null//参数2

    // Grows by one page per successful load and is never cleared, so the adapter always receives
    // every row loaded so far.
    private val friends: MutableList<ContactsVo> = mutableListOf()//好友数据源
    // Starts at 1 because onCreate loads page 1, and onLoadMore pre-increments it, so the first
    // scroll request loads page 2.
    private var loadedPage = 1
    private val adapter: ContactsListAdapter by lazy { ContactsListAdapter(this.context) }//好友适配器
    // Resolved on first use, inside the io-thread query. If no reader is registered for param1,
    // the !! there throws, and the Rx error handler shows the toast.
    private val database: WeChatDbReader? by lazy { BaseApplication.dbReaders[param1] }//数据库

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // The adapter is created lazily here, so rows that arrive before onViewCreated are already
        // in it when it is bound to rv.
        loadFriends()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_restore_friend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val linearLayoutManager = LinearLayoutManager(context)
        rv.layoutManager = linearLayoutManager
        rv.addItemDecoration(RecyclerViewDivider(context, LinearLayoutManager.VERTICAL))
        rv.adapter = adapter
        adapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<ContactsVo> {
            override fun onItemClick(item: ContactsVo, position: Int, view: View) {
                // The three fixed usernames added on page 1 open the list screen with that
                // username as param2. Any other row opens the business card dialog for that
                // contact.
                if (item.username == "qunliao") {
                    val bundle = Bundle()
                    bundle.putString("param1", param1!!)
                    bundle.putString("param2", "qunliao")
                    NavHostFragment.findNavController(this@RestoreFriendFragment).navigate(R.id.action_restore_friend_frag_to_friend_frag_list, bundle)
                } else if (item.username == "jiahaoyou") {
                    val bundle = Bundle()
                    bundle.putString("param1", param1!!)
                    bundle.putString("param2", "jiahaoyou")
                    NavHostFragment.findNavController(this@RestoreFriendFragment).navigate(R.id.action_restore_friend_frag_to_friend_frag_list, bundle)
                } else if (item.username == "gongzhonghao") {
                    val bundle = Bundle()
                    bundle.putString("param1", param1!!)
                    bundle.putString("param2", "gongzhonghao")
                    NavHostFragment.findNavController(this@RestoreFriendFragment).navigate(R.id.action_restore_friend_frag_to_friend_frag_list, bundle)
                } else {
                    BusinessCardFragment.newInstance(param1!!, item.username, "true").show(childFragmentManager, "businessCard")
                }
            }
        })
        rv.addOnScrollListener(object : EndlessRecyclerOnScrollListener(linearLayoutManager) {
            override fun onLoadMore(currentPage: Int) {
                // Loads 50 contacts per page. The fragment counts the pages, as it keeps the rows
                // when its view is made again with a new listener that counts from page 1.
                loadFriends(++loadedPage)
            }
        })
    }

    /**
     * 加载好友信息
     */
    fun loadFriends(page: Int = 1) {
        val task = Observable
                .create(ObservableOnSubscribe<List<ContactsVo>> {
                    //获得好友联系人数据
                    val data = database!!.getContacts(page, 50)
                    // Each insert goes to index 0, so the final order is qunliao, jiahaoyou,
                    // gongzhonghao, then the contacts. For example, 50 contacts become 53 rows.
                    // getContacts must return a mutable list for add to work.
                    if (page == 1) {
                        data.add(0, mapOf("username" to "gongzhonghao", "type" to "1", "conRemark" to "", "nickname" to "公众号", "headimg" to "https://cdn.example/icon_gongzhonghao.png"))
                        data.add(0, mapOf("username" to "jiahaoyou", "type" to "1", "conRemark" to "", "nickname" to "群聊好友", "headimg" to "https://cdn.example/icon_jiahaoyou.png"))
                        data.add(0, mapOf("username" to "qunliao", "type" to "1", "conRemark" to "", "nickname" to "群聊", "headimg" to "https://cdn.example/icon_qunliao.png"))
                    }
                    // Emits a single list. An exception thrown inside this block reaches the error
                    // callback below instead of crashing.
                    it.onNext(data.map { row -> contactsVoOf(row) })
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // An empty later page, meaning no more contacts, leaves the list and adapter
                    // untouched. Page 1 is never empty because of the three fixed rows.
                    if (it.isNotEmpty()) {
                        friends.addAll(it)
                        adapter.setItems(friends)
                    }
                }, {
                    context.toast("加载数据出错")
                })
        // Registers the subscription with lifecycleHelper from BaseFragment.
        task.addTo(lifecycleHelper)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        // 界面传值参数
        private const val ARG_PARAM1 = "param1"
        /**
         * These keys must match the "param1" and "param2" strings put into the navigation bundles
         * above.
         */
        private const val ARG_PARAM2 = "param2"
    }
}
