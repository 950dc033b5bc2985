/*
 * Shows one conversation's messages in a full-screen dialog. It loads them 50 at a time from the
 * database reader stored under the account key, and as the user scrolls to the top it puts each
 * older page in front of the ones already shown. onCreate reads the talker id, name and account
 * key from the arguments that newInstance builds. onViewCreated sets up the header, the purchase
 * tip, the media click listeners and the scroll listener, then loads page 1. messageList,
 * pageIndex and hasMore are the paging state that the scroll listener and loadMessages share.
 * Video, voice and large-image viewing open only when userType is above 1; otherwise a toast is
 * shown.
 */
package com.renlelio.wechatrestore.fragment

import android.content.Intent
import android.media.AsyncPlayer
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.VideoPlayerActivity
import com.renlelio.wechatrestore.adapter.MessageDetailAdapter
import com.renlelio.wechatrestore.a.ResultCallback
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.utils.AudioTranscoder
import com.renlelio.wechatrestore.utils.EndlessRecyclerOnScrollListener
import com.renlelio.wechatrestore.utils.StringUtils
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.toast
import com.renlelio.wechatrestore.utils.requireView
import com.renlelio.wechatrestore.widgets.HeaderBar
import com.umeng.analytics.MobclickAgent
import java.io.File

class MessageDetailFragment : DialogFragment() {

    private var talkerId: String? = null
    private var talkerName: String? = null
    private var accountKey: String? = null

    /**
     * Every loaded message in display order. Each loadMessages call rebuilds it with the new page
     * in front and hands it to the adapter.
     */
    private val messageList: MutableList<Map<String, String>> = mutableListOf()

    /**
     * The last page requested. onViewCreated loads page 1 directly, and the scroll listener
     * increments this before each later load.
     */
    private var pageIndex: Int = 1
    /**
     * Cleared once a page comes back empty, so reaching the top stops issuing further queries.
     */
    private var hasMore: Boolean = true

    /**
     * Created on the first voice playback. onPause stops it so audio does not keep playing after
     * the screen is left.
     */
    private val asyncPlayer: AsyncPlayer by lazy {
        AsyncPlayer(
            "voice"
        )
    }
    /**
     * Built lazily with context!!, so first access must happen while attached. onViewCreated is
     * the first place it is touched.
     */
    private val messageDetailAdapter: MessageDetailAdapter by lazy {
        MessageDetailAdapter(
            context!!
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            talkerId = it.getString(ARG_PARAM1)
            talkerName = it.getString(ARG_PARAM2)
            accountKey = it.getString(ARG_PARAM3)
        }
        // setStyle has to run before the dialog is created, which is why it sits in onCreate
        // rather than in the view callbacks.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFull)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_message_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val headBar = requireView().findViewById<HeaderBar>(R.id.mHeadBar)
        val title = headBar.titleView
        val back = headBar.leftView

        // The talker name goes through StringUtils.ellipsize with a limit of 16 before it is
        // placed in the title.
        val nick = "与" + StringUtils.ellipsize(talkerName, 16) + "的聊天记录"
        title.text = nick

        back.onClick {
            dismiss()
        }

        val linearLayoutManager = LinearLayoutManager(context)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
        recyclerView.layoutManager = linearLayoutManager

        val mTipsContainer = requireView().findViewById<View>(R.id.mTipsContainer)

        // Computed once here and captured by all three click listeners below. A change in userType
        // while this view exists is not seen until the view is recreated.
        val isVip = UserManager.getInstance().userType > 1
        if (isVip) {
            mTipsContainer.visibility = View.GONE
        } else {
            val orderTv = requireView().findViewById<TextView>(R.id.mOrderTv)
            orderTv.onClick {
                val args = Bundle()
                args.putString("param1", "0")
                NavHostFragment.findNavController(this@MessageDetailFragment).navigate(R.id.action_main_frag_to_payFragment, args)
                CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_message_detail")
            }
        }

        messageDetailAdapter.setVideoClickListener(object : MessageDetailAdapter.OnVideoClickListener {
            override fun onClick(path: String) {
                if (isVip) {
                    val intent = Intent(context, VideoPlayerActivity::class.java)
                    intent.putExtra("path", path)
                    intent.putExtra("showTitle", false)
                    startActivity(intent)
                } else {
                    context!!.toast("购买后才能播放")
                }

            }
        })

        messageDetailAdapter.setVoiceClickListener(object : MessageDetailAdapter.OnVoiceClickListener {
            override fun onClick(path: String) {
                val amrFile = File(path)
                if (amrFile.exists()) {
                    if (isVip) {
                        // Voice files are converted first. On success, the message string is used
                        // as the file path to play on the music stream, with looping off.
                        AudioTranscoder.convertAmrToMp3(path, object : ResultCallback {
                            override fun onSuccess(code: Int, message: String) {
                                asyncPlayer.play(context, Uri.parse("file://$message"), false, AudioManager.STREAM_MUSIC)
                            }

                            override fun onFailure(code: Int, desc: String) {
                                context!!.toast("语音播放失败")
                            }
                        })
                    } else {
                        context!!.toast("购买后才能播放")
                    }
                } else {
                    context!!.toast("语音过期，或已被清理")
                }
            }
        })

        messageDetailAdapter.setImageClickListener(object : MessageDetailAdapter.OnImageClickListener {
            override fun onClick(path: String) {
                if (isVip) {
                    val bigImageDialogFragment = BigImageDialogFragment.newInstance(path, "false")
                    bigImageDialogFragment.show(childFragmentManager, "bigImage")
                } else {
                    context!!.toast("购买后才能查看大图")
                }
            }
        })

        recyclerView.adapter = messageDetailAdapter
        // loadMessages fills the adapter synchronously, so itemCount already includes page 1 when
        // the list scrolls to its last row.
        loadMessages(1)
        recyclerView.scrollToPosition(messageDetailAdapter.itemCount - 1)
        recyclerView.addOnScrollListener(object : EndlessRecyclerOnScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int) {

            }

            // Paging is driven from here rather than from onLoadMore. Each scroll event that
            // leaves row 0 fully visible while hasMore is true requests one more page.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                // Reached the top: load the next (older) page
                if (firstVisibleItemPosition == 0 && hasMore) {
                    // Incremented before the call, so the first time the top is reached page 2 is
                    // requested, then 3, and so on.
                    pageIndex++
                    loadMessages(pageIndex)
                }
            }

        })
    }

    /**
     * Fetches up to 50 rows of the given page for talkerId, reverses them and prepends them to
     * messageList. For example, if page 2 returns 50 rows onto a list of 50, the list grows to
     * 100, lastPosition is 49, and the view is moved to index 50, the row that was at the top
     * before. An empty page only sets hasMore to false, and the adapter is refreshed with the
     * unchanged list.
     */
    private fun loadMessages(page: Int) {
        val reader = BaseApplication.dbReaders[accountKey]
        // reader!! throws if BaseApplication.dbReaders has no entry for accountKey.
        val messages = reader!!.getMessages(talkerId, page, 50)
        var lastPosition = -1
        if (messages.isNotEmpty()) {
            // Older messages go in front of the ones already shown
            messages.reverse()
            lastPosition = messages.size - 1
            messages.addAll(messageList)
            messageList.clear()
            messageList.addAll(messages)
        } else {
            hasMore = false
        }
        messageDetailAdapter.setItems(messageList)
        // Only later pages restore position. Page 1 relies on the scroll to the bottom in
        // onViewCreated, and a one-row page gives lastPosition 0, which skips repositioning.
        if (page > 1 && lastPosition > 0) {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            // lastPosition + 1 is the new index of the row that was first before the prepend. This
            // keeps the user looking at the same message instead of jumping to index 0.
            linearLayoutManager.scrollToPositionWithOffset(lastPosition + 1, 0)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog exists by this point, so its window can be stretched to fill the screen in
        // both directions.
        dialog.window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onResume() {
        super.onResume()
        // Page start and end for analytics are paired with onPause under the same page name.
        MobclickAgent.onPageStart("MessageDetailFragment")
        MobclickAgent.onResume(context)
    }

    override fun onPause() {
        super.onPause()
        // Stops any voice clip started from the voice click listener.
        asyncPlayer.stop()
        MobclickAgent.onPageEnd("MessageDetailFragment")
        MobclickAgent.onPause(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Keys under which newInstance stores the arguments and onCreate reads them back.
     */
    companion object {
        //聊天对象id
        @JvmStatic
        private var ARG_PARAM1 = "param1"

        //聊天对象昵称
        @JvmStatic
        private var ARG_PARAM2 = "param2"

        //微信账号
        @JvmStatic
        private var ARG_PARAM3 = "param3"

        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: String) = MessageDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, param1)
                putString(ARG_PARAM2, param2)
                putString(ARG_PARAM3, param3)
            }
        }
    }
}
