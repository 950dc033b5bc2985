package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.os.Environment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.PhotoBrowserAdapter
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.MyGridItemDecoration
import com.renlelio.wechatrestore.utils.addTo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_wechat_photo.*
import java.io.File

/**
 * The chat images of one account: files under tencent/MicroMsg/<param1>/image2.
 */
class WechatPhotoFragment : BaseFragment() {

    private var param1: String? = null

    private val photoBrowserAdapter by lazy {
        PhotoBrowserAdapter(context)
    }

    private val mLoadingDialog: LoadingDialog by lazy {
        LoadingDialog.createWithText(childFragmentManager, "扫描图片中")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        param1 = arguments?.getString("param1")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wechat_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Observable.create<List<String>> {
            mLoadingDialog.showLoading()
            val photos = File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/$param1/image2").walkTopDown()
                .filter { f -> f.isFile && f.length() > 0 }.map { f -> f.absolutePath }.toList()
            it.onNext(photos)
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mPhotoRv.layoutManager = GridLayoutManager(context, 3)
                mPhotoRv.addItemDecoration(MyGridItemDecoration(context))
                mPhotoRv.adapter = photoBrowserAdapter
                photoBrowserAdapter.setItems(it)
                mHeadBar.titleView.text = "聊天图片(${it.size})"
                mLoadingDialog.dismissLoading()
            }
            .addTo(lifecycleHelper)
    }
}
