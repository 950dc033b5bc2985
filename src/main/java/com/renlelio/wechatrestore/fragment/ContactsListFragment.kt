package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.ContactsListAdapter
import com.renlelio.wechatrestore.model2.ContactsVo
import com.renlelio.wechatrestore.model2.contactsVoOf
import com.renlelio.wechatrestore.utils.EndlessRecyclerOnScrollListener
import com.renlelio.wechatrestore.utils.RecyclerViewDivider
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.toast
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_contacts_list.*

/**
 * WeChatFragment's contacts tab: the account's contacts, 50 a page; a tap opens the card in its
 * view-chat mode.
 */
class ContactsListFragment : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null

    private val contacts = mutableListOf<ContactsVo>()
    private var loadedPage = 1
    private val adapter by lazy { ContactsListAdapter(context) }
    private val database by lazy { BaseApplication.dbReaders[param1] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        loadContacts()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val layoutManager = LinearLayoutManager(context)
        rv.layoutManager = layoutManager
        rv.addItemDecoration(RecyclerViewDivider(context, LinearLayoutManager.VERTICAL))
        rv.adapter = adapter
        adapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<ContactsVo> {
            override fun onItemClick(item: ContactsVo, position: Int, view: View) {
                BusinessCardFragment.newInstance(param1!!, item.username, "false").show(childFragmentManager, "businessCard")
            }
        })
        rv.addOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {
            // The fragment counts the pages, as it keeps the rows when its view is made again with a
            // new listener that counts from page 1.
            override fun onLoadMore(page: Int) {
                loadContacts(++loadedPage)
            }
        })
    }

    private fun loadContacts(page: Int = 1) {
        Observable.create<List<ContactsVo>> { emitter ->
            emitter.onNext(database!!.getContacts(page, 50).map { contactsVoOf(it) })
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.isNotEmpty()) {
                        contacts.addAll(it)
                        adapter.setItems(contacts)
                    }
                }, {
                    context.toast("加载数据出错")
                })
                .addTo(lifecycleHelper)
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        fun newInstance(param1: String, param2: String) = ContactsListFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, param1)
                putString(ARG_PARAM2, param2)
            }
        }
    }
}
