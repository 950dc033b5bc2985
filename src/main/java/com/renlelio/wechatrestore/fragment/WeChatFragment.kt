/*
 * Hosts a two-page pager, with the chat list first and contacts second, kept in step with a radio
 * group in both directions. Its two string arguments are passed to both child pages, and the first
 * one is also used to build the key for the photo screen. The page list is built on an io thread
 * and handed to the adapter on the main thread, and the subscription is added to lifecycleHelper.
 * The head bar's left button leaves the screen, first showing a suggestion dialog when the
 * "suggestion" flag is not set.
 */
package com.renlelio.wechatrestore.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.MyViewPagerAdapter
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.dialog.SuggestionDialog
import com.renlelio.wechatrestore.utils.FlagStore
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.Md5Utils
import com.renlelio.wechatrestore.utils.onClick

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_wechat.*

class WeChatFragment : BaseFragment(), ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    // Radio ids map to pager indexes 0 and 1, which must match the order of the list built below:
    // chat list first, then contacts.
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.mChat -> mViewPage.setCurrentItem(0)
            R.id.mContacts -> mViewPage.setCurrentItem(1)
        }
    }


    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
    }

    private var param1: String? = null
    private var param2: String? = null
    /**
     * 等待框
     */
    private val loadingDialog by lazy {
        LoadingDialog.createDefault(childFragmentManager)
    }
    // The adapter uses childFragmentManager, so the page fragments are nested children of this
    // fragment.
    private val adapter: MyViewPagerAdapter by lazy { MyViewPagerAdapter(childFragmentManager) }

    /**
     * 意见弹窗
     */
    private val mSuggestionDialog by lazy {
        SuggestionDialog.newInstance()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            param1 = arguments!!.getString(ARG_PARAM1)
            param2 = arguments!!.getString(ARG_PARAM2)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wechat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        mRadioGroup.setOnCheckedChangeListener(this)
        CensusReporter.recordCensus(CensusReporter.pageType, "fragment_wechat", "")
        mHeadBar.leftView.onClick {
            // 弹出意见弹窗
            if (!FlagStore.isFlagged("suggestion")) {
                // Navigating up is deferred to the dismiss listener, so the user leaves only after
                // closing the dialog; when the flag is set, navigation happens at once.
                mSuggestionDialog.showDialog(childFragmentManager)
                mSuggestionDialog.setOnDismiss(object : SuggestionDialog.OnDismissListener {
                    override fun onDismiss(dialog: Dialog) {
                        Navigation.findNavController(view).navigateUp()
                    }
                })
            } else {
                Navigation.findNavController(view).navigateUp()
            }
        }

        mViewPage.adapter = adapter

        mViewPage.addOnPageChangeListener(this)



        mPhoto.onClick {
            NavHostFragment.findNavController(this@WeChatFragment).navigate(R.id.action_weChatFragment_to_wechatPhotoFragment, Bundle().apply {
                // Requires param1 to contain '#'; for example "abc#123user.db" becomes "abc#123",
                // split gives "123", and the argument is md5("mm123").
                putString("param1", Md5Utils.md5("mm" + param1!!.replace("user.db", "").split("#")[1]))
            })
        }

        // The Observable emits one list and never completes; the non-null assertions throw if
        // either argument is missing.
        Observable.create<MutableList<Fragment>> {
            it.onNext(mutableListOf(ChatListFragment.newInstance(param1!!, param2!!).apply {
                // The chat list page gets a back-reference to this fragment.
                setWeChatFragment(this@WeChatFragment)
            }, ContactsListFragment.newInstance(param1!!, param2!!)))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<List<Fragment>> {
            override fun accept(t: List<Fragment>) {
                // notifyDataSetChanged is needed after the list is replaced, or the pager keeps
                // showing its old page count.
                adapter.setFragmentList(t)
                adapter.notifyDataSetChanged()
            }
        }).addTo(lifecycleHelper)

    }

    // This method and onPageScrolled are empty but required by OnPageChangeListener.
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        Log.i("onPageSelected", "$position")
        // Swipes update the radio group, which is the reverse of onCheckedChanged; setting
        // isChecked calls back into onCheckedChanged with the page that is already current.
        when (position) {
            0 -> {
                mChat.isChecked = true
            }
            1 -> {
                mContacts.isChecked = true
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
