package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.RestoreVoiceBrowserAdapter
import com.renlelio.wechatrestore.dialog.VoiceDialogFragment
import com.renlelio.wechatrestore.model2.VideoItem
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.MyGridItemDecoration
import com.renlelio.wechatrestore.utils.addTo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_restored_voice.*
import java.io.File
import java.text.SimpleDateFormat

/**
 * 已恢复语音: the .amr files under the restore path; a tap plays one.
 */
class RestoredVoiceFragment : BaseFragment() {

    private val restoreVoiceBrowserAdapter by lazy {
        RestoreVoiceBrowserAdapter(context)
    }

    private val mLoadingDialog: LoadingDialog by lazy {
        LoadingDialog.createWithText(childFragmentManager, "扫描语音中")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_restored_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Observable.create<List<VideoItem>> {
            mLoadingDialog.showLoading()
            val voices = File(BaseApplication.getInstance().restorePath).walkTopDown()
                .filter { f -> f.isFile && f.name.endsWith(".amr") }
                .map { f ->
                    val dateAndTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(f.lastModified()).split(" ")
                    VideoItem(false, f.absolutePath, f.lastModified(), f.length(), View.INVISIBLE, 0, dateAndTime[0], dateAndTime[1])
                }.toList()
            it.onNext(voices)
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mPhotoRv.layoutManager = GridLayoutManager(context, 3)
                mPhotoRv.addItemDecoration(MyGridItemDecoration(context))
                mPhotoRv.adapter = restoreVoiceBrowserAdapter
                restoreVoiceBrowserAdapter.setItems(it)
                mHeadBar.titleView.text = "已恢复语音(${it.size})"
                restoreVoiceBrowserAdapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<VideoItem> {
                    override fun onItemClick(item: VideoItem, position: Int, view: View) {
                        VoiceDialogFragment.newInstance(item.path, "false")
                            .show(childFragmentManager, "voice")
                    }
                })
                mLoadingDialog.dismissLoading()
            }
            .addTo(lifecycleHelper)
    }
}
