/*
 * Shows a three-column grid of the files found directly inside the directory at BaseApplication's
 * exportPath. When the view is created, a scan on the io scheduler clears the shared images list,
 * fills it and emits it once. The main-thread subscriber then sets up the RecyclerView, adapter,
 * title count and click handler, and closes the loading dialog. Separately, each FlushImageEvent
 * pushes the live list into the adapter.
 */
package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.RestoreImageBrowserAdapter
import com.renlelio.wechatrestore.event.FlushImageEvent
import com.renlelio.wechatrestore.model2.MediaItem
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.MyGridItemDecoration
import com.renlelio.wechatrestore.utils.RxBus
import com.renlelio.wechatrestore.utils.addTo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_restored_image.*
import java.io.File

/**
 * 已恢复图片 fragment
 */
class RestoredImageFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Shared by the scan on the io thread and the main-thread handlers; flush events pass this
     * list object itself to the adapter, while the final result is passed as a new list built by
     * toMutableList.
     */
    private val images = mutableListOf<MediaItem>()
    private val restoreImageBrowserAdapter: RestoreImageBrowserAdapter by lazy {
        RestoreImageBrowserAdapter(context)
    }
    private val mLoadingDialog: LoadingDialog by lazy {
        LoadingDialog.createWithText(childFragmentManager, "扫描图片中")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_restored_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {


        // Re-sends the current images list to the adapter on the main thread each time a
        // FlushImageEvent arrives.
        RxBus.toObservable(FlushImageEvent::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    restoreImageBrowserAdapter.setItems(images)
                }.addTo(lifecycleHelper)


        // The body runs on the io scheduler because of subscribeOn, so the directory read stays
        // off the main thread, and it emits exactly once.
        Observable.create<List<MediaItem>> {
            mLoadingDialog.showLoading()

            val file = File(BaseApplication.getInstance().exportPath)
            // Cleared first so a recreated view does not append to an earlier scan; if the
            // directory is missing, the empty list is still emitted and the title shows 0.
            images.clear()
            if (file.exists() && file.isDirectory) {
                scanImages(BaseApplication.getInstance().exportPath)
            }

            it.onNext(images)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {


                    mPhotoRv.layoutManager = GridLayoutManager(context, 3)
                    mPhotoRv.addItemDecoration(MyGridItemDecoration(context))
                    mPhotoRv.adapter = restoreImageBrowserAdapter

                    restoreImageBrowserAdapter.setItems(it.toMutableList())

                    mHeadBar.titleView.text = "已恢复照片(${it.size})"

                    restoreImageBrowserAdapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<MediaItem> {
                        override fun onItemClick(item: MediaItem, position: Int, view: View) {

                            BigImageDialogFragment.newInstance(item.path, "false").show(childFragmentManager, "bigImage")
                        }
                    })


                    mLoadingDialog.dismissLoading()
                }.addTo(lifecycleHelper)

    }


    /**
     * Adds each non-empty regular file directly under path to images; subdirectories are skipped,
     * not descended into. If path is itself a file, it is added alone when its length is above 0.
     */
    private fun scanImages(path: String) {


        // Posts only when the list size is a multiple of 10; on the call made right after
        // images.clear() the size is 0, so one event goes out before any file is added.
        if (images.size % 10 == 0) {
            RxBus.post(FlushImageEvent())
        }

        val file = File(path)
        if (file.isDirectory) {
            // listFiles returns null when the directory cannot be read, and then nothing is added.
            val files = file.listFiles() ?: return
            for (item in files) {
                if (item.isFile) {
                    //图片文件
                    if (item.length() > 0) {
                        images.add(MediaItem(item.absolutePath, item.lastModified(), item.length(), false, View.INVISIBLE))
                    }
                }
            }
        } else {
            if (file.length() > 0) {
                images.add(MediaItem(file.absolutePath, file.lastModified(), file.length(), false, View.INVISIBLE))
            }
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        private val ARG_PARAM1 = "param1"

        private val ARG_PARAM2 = "param2"

    }
}
