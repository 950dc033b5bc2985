/*
 * Scans the app's restore directory on a background thread for files whose names contain "mp4",
 * builds an ImageItem with a thumbnail for each, and shows them in a three-column grid where a tap
 * opens a video dialog. onViewCreated starts two Rx chains, both disposed through lifecycleHelper:
 * one re-sets the adapter from the shared videoItems list on every FlushEvent, the other runs the
 * scan and then sets up the RecyclerView and title. scanDirectory recurses into subdirectories,
 * appending to videoItems and posting FlushEvent along the way so the grid can refresh during the
 * scan. Thumbnails come from a sibling .jpg when one exists, otherwise from a frame read by one
 * shared MediaMetadataRetriever that is released in onDestroy.
 */
package com.renlelio.wechatrestore.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.RestoreVideoBrowserAdapter
import com.renlelio.wechatrestore.event.FlushEvent
import com.renlelio.wechatrestore.model2.ImageItem
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.MyGridItemDecoration
import com.renlelio.wechatrestore.utils.RxBus
import com.renlelio.wechatrestore.utils.addTo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_restored_video.*
import java.io.File

class RestoredVideoFragment : BaseFragment() {

    private var mParam1: String? = null
    private var mParam2: String? = null

    /**
     * Shared result list, filled by scanDirectory inside the scan chain and read by both
     * subscribers in onViewCreated.
     */
    private val videoItems = mutableListOf<ImageItem>()

    private val restoreVideoBrowserAdapter by lazy {
        RestoreVideoBrowserAdapter(context)
    }

    /**
     * One retriever is reused for every video that lacks a .jpg thumbnail, so each
     * extractThumbnail call overwrites its data source.
     */
    private val mediaMetadataRetriever by lazy {
        MediaMetadataRetriever()
    }

    /**
     * Shown when the scan starts and dismissed only after the grid has been configured.
     */
    private val mLoadingDialog:LoadingDialog by lazy {
        LoadingDialog.createWithText(childFragmentManager,"扫描视频中")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional; without them both params stay null.
        arguments?.let {
            mParam1 = it.getString(ARG_PARAM1)
            mParam2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_restored_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each event hands the adapter the whole current list, so partial scan results can appear
        // before the scan finishes.
        RxBus.toObservable(FlushEvent::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                restoreVideoBrowserAdapter.setItems(videoItems)
            }
            .addTo(lifecycleHelper)

        Observable.
            create<MutableList<ImageItem>> {
                mLoadingDialog.showLoading()
                val targetPath = File(BaseApplication.getInstance().restorePath)
                // Clearing first means that running the scan again starts from empty instead of
                // adding duplicate entries.
                videoItems.clear()
                // If the restore path is missing or is not a directory, an empty list is still
                // emitted, so the title reads (0).
                if (targetPath.exists() && targetPath.isDirectory) {
                    //执行扫文件夹
                    scanDirectory(BaseApplication.getInstance().restorePath)
                }
                it.onNext(videoItems)
                it.onComplete()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The grid is wired up only once the full scan result arrives.
                mPhotoRv.layoutManager = GridLayoutManager(context, 3)
                mPhotoRv.addItemDecoration(MyGridItemDecoration(context))
                mPhotoRv.adapter = restoreVideoBrowserAdapter
                // A new list is passed, so the adapter's items are separate from videoItems, which
                // later FlushEvents re-send.
                restoreVideoBrowserAdapter.setItems(it.toMutableList())
                mHeadBar.titleView.text = "已恢复视频(${it.size})"
                restoreVideoBrowserAdapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<ImageItem> {
                    override fun onItemClick(item: ImageItem, position: Int, view: View) {
                        // The second argument is passed as the string "false", not as a Boolean.
                        VideoDialogFragment.newInstance(item.path, "false")
                            .show(childFragmentManager, "video")
                    }
                })
                mLoadingDialog.dismissLoading()
            }
            .addTo(lifecycleHelper)

    }

    private fun scanDirectory(path: String) {
        // The count is checked once per call, before listing: entering with 0 or 2 items posts a
        // FlushEvent, entering with 3 does not.
        if(videoItems.size%2 == 0) {
            RxBus.post(FlushEvent())
        }
        val file = File(path)
        if (file.isDirectory) {
            // listFiles returns null for an unreadable directory; that branch is then skipped
            // silently.
            val files = file.listFiles() ?: return
            for (f in files) {
                // The name only has to contain "mp4" somewhere. Every other entry, including a
                // directory named with "mp4", goes to the recursive call, where a non-matching
                // file adds nothing.
                if (f.isFile &&  f.name.contains("mp4")) {
                    // 如果是视频文件
                    Log.e("视屏地址： ", f.absolutePath)
                    // Every ".mp4" in the path is replaced, for example /r/clip.mp4 becomes
                    // /r/clip.jpg.
                    val thumbnailPath = f.absolutePath.replace(".mp4", ".jpg")
                    val thumbnailFile = File(thumbnailPath)
                    if (thumbnailFile.exists()) {
                        videoItems.add(
                            ImageItem(
                                path = f.absolutePath,
                                size = f.length(),
                                date = f.lastModified(),
                                checkBoxVisibility = View.INVISIBLE,
                                bitmap = BitmapFactory.decodeFile(thumbnailPath),
                                isSelect = false,
                                playIconVisibility = View.VISIBLE
                            )
                        )
                        // An existing .jpg takes priority, so no frame is extracted for this
                        // video.
                        continue
                    }
                    // When no frame can be extracted, the video is left out of the list entirely.
                    val bitmap = extractThumbnail(f.absolutePath)
                    bitmap?.let { b ->  
                        videoItems.add(
                            ImageItem(
                                path = f.absolutePath,
                                size = f.length(),
                                date = f.lastModified(),
                                checkBoxVisibility = View.INVISIBLE,
                                bitmap = b,
                                isSelect = false,
                                playIconVisibility = View.VISIBLE
                            )
                        )
                    }
                } else {
                    scanDirectory(f.absolutePath)
                }
            }
        }else {
            // Reached when the path is a plain file, either the top-level path or a recursed
            // entry; the .jpg-then-frame rule is the same as in the loop.
            if (file.name.contains("mp4")) {
                // 如果是视频文件
                Log.e("视屏地址： ", file.absolutePath)
                val thumbnailPath = file.absolutePath.replace(".mp4", ".jpg")
                val thumbnailFile = File(thumbnailPath)
                if (thumbnailFile.exists()) {
                    videoItems.add(
                        ImageItem(
                            path = file.absolutePath,
                            size = file.length(),
                            date = file.lastModified(),
                            checkBoxVisibility = View.INVISIBLE,
                            bitmap = BitmapFactory.decodeFile(thumbnailPath),
                            isSelect = false,
                            playIconVisibility = View.VISIBLE
                        )
                    )
                }else {
                    val bitmap = extractThumbnail(file.absolutePath)
                    bitmap?.let { b ->

                        videoItems.add(
                            ImageItem(
                                path = file.absolutePath,
                                size = file.length(),
                                date = file.lastModified(),
                                checkBoxVisibility = View.INVISIBLE,
                                bitmap = b,
                                isSelect = false,
                                playIconVisibility = View.VISIBLE
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * 提取出视频的第一帧
     */
    private fun extractThumbnail(videoPath: String): Bitmap? {
        try {
            // Unreadable or non-video files throw here; the catch turns that into a null result.
            mediaMetadataRetriever.setDataSource(videoPath)
            // Scaled down to a grid cell's size, so many videos don't hold full frames in memory.
            return ThumbnailUtils.extractThumbnail(mediaMetadataRetriever.frameAtTime, 320, 320)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Bundle keys read in onCreate.
     */
    companion object {
        @JvmStatic
        private var ARG_PARAM1 = "param1"

        @JvmStatic
        private var ARG_PARAM2 = "param2"
    }

    override fun onDestroy() {
        super.onDestroy()
        // If no frame was ever extracted, reading the lazy property here creates a retriever only
        // to release it.
        mediaMetadataRetriever.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
