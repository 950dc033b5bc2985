/*
 * Walks the tencent/MicroMsg tree on external storage on an io thread. Each non-empty file that
 * passes a name filter goes into photoList, and the growing list is pushed to a three-column grid
 * on the main thread while a progress dialog shows page and count. Checkbox taps, select-all, the
 * time and size sort toggles and the restore button all read or rewrite that same list. Restore
 * copies the selected files to the export path for user types 1 and 3 and opens the pay screen for
 * any other type. Leaving through the header or the back key asks for confirmation first.
 * Cancelling the scan sets a flag that makes the recursive walk stop.
 */
package com.renlelio.wechatrestore.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.RestoreImageBrowserAdapter
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.dialog.LoadingProgressDialog
import com.renlelio.wechatrestore.dialog.TipsDialog
import com.renlelio.wechatrestore.event.FlushEvent
import com.renlelio.wechatrestore.model2.MediaItem
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.utils.FileUtils
import com.renlelio.wechatrestore.utils.MyGridItemDecoration
import com.renlelio.wechatrestore.utils.RxBus
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.toast
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_restore_image.*
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class RestoreImageFragment : BaseFragment() {

    /**
     * Filled from the arguments bundle in onCreate; both stay null when no arguments were given.
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Built on first access in onViewCreated, when the fragment already has a context.
     */
    private val restoreImageBrowserAdapter by lazy {
        RestoreImageBrowserAdapter(context)
    }

    /**
     * Page number shown in the loading dialog; it starts at 1 and the scan's onNext raises it one
     * step for every 150 items found.
     */
    private var pageIndex = 1
    /**
     * 0 until a sort header is tapped; after that 1 and 2 are time ascending and descending, 3 and
     * 4 are size ascending and descending, as mapped in sortList.
     */
    private var sortMode = 0
    /**
     * Set only by the exit-scan button and reset only when a new scan starts on an empty list.
     * scanFiles checks it on every directory and file, so the recursion unwinds.
     */
    private var cancelled = false
    /**
     * Shared by the scan, the checkbox handlers and sortList; checkbox positions index into it.
     * Copy-on-write, as the io thread adds while the main thread reads, copies and sorts it.
     */
    private val photoList: MutableList<MediaItem> = CopyOnWriteArrayList()
    /**
     * Created lazily the first time the scan's create block touches it.
     */
    private val mLoadingProcessDialog by lazy {
        LoadingProgressDialog.create(childFragmentManager, "扫描图片数据")
    }
    /**
     * Leave confirmation, shown from the header back button and the hardware back key. The left
     * button navigates up, the right one only dismisses.
     */
    private val mTipsDialog by lazy {
        TipsDialog.newInstance()
            .setContent("确定要离开该界面吗？下次进入时需要重新扫描数据哦！")
            .setLeftText("离开")
            .setLeftColor(R.color.common_gray)
            .setRightText("取消")
            .setRightColor(R.color.common_blue_light)
            .setOnClickListener(object : TipsDialog.OnClickListener {
                override fun onLeftClick(tipsDialog: Dialog) {
                    Navigation.findNavController(view!!).navigateUp()
                }

                override fun onRightClick(tipsDialog: Dialog) {
                    tipsDialog.dismiss()
                }
            })
    }
    /**
     * Select-all confirmation opened from mCheckAllContainer. Because toggleSelectAll flips the
     * checkbox, confirming while everything is selected clears every selection.
     */
    private val mSelectAllDialog by lazy {
        TipsDialog.newInstance()
            .setContent("恢复全部可能需要较长时间，是否继续？")
            .setLeftText("全选")
            .setLeftColor(R.color.common_blue_light)
            .setRightText("取消")
            .setRightColor(R.color.common_blue_light)
            .setOnClickListener(object : TipsDialog.OnClickListener {
                override fun onLeftClick(tipsDialog: Dialog) {
                    toggleSelectAll()
                    tipsDialog.dismiss()
                }

                override fun onRightClick(tipsDialog: Dialog) {
                    tipsDialog.dismiss()
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(PARAM1_KEY)
            param2 = it.getString(PARAM2_KEY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_restore_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mHeadBar.leftView.onClick {
            mTipsDialog.showDialog(childFragmentManager)
        }
        mHeadBar.rightView.text = "已恢复"
        mHeadBar.rightView.onClick {
            NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoredImageFragment)
        }
        mCheckAllContainer.onClick {
            mSelectAllDialog.showDialog(childFragmentManager)
        }
        mPhotoRv.layoutManager = GridLayoutManager(context, 3)

        mPhotoRv.addItemDecoration(MyGridItemDecoration(context))
        mPhotoRv.adapter = restoreImageBrowserAdapter

        // While the loading dialog is visible, each FlushEvent redraws it with the current page
        // and item count. The subscription is disposed through lifecycleHelper.
        RxBus.toObservable(FlushEvent::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (mLoadingProcessDialog.isVisible) {
                    mLoadingProcessDialog.setProgress(pageIndex)
                    mLoadingProcessDialog.setScannedCount(photoList.size)
                }
            }.addTo(lifecycleHelper)
        // Runs on the io thread. It shows the loading dialog and arms its dismiss callback before
        // scanning. If photoList already holds items, no scan runs and the stream completes at
        // once without emitting anything.
        Observable.create<List<MediaItem>> {
            mLoadingProcessDialog.showLoading()
            // When the loading dialog is dismissed, this asks whether to stop. Exit sets cancelled
            // and completes the emitter, so the emitter drops any further onNext calls from the
            // scan that is still unwinding.
            mLoadingProcessDialog.setDismissCallback(object : LoadingProgressDialog.OnDismissCallback {
                override fun onDismiss(loadingProcessDialog: Dialog) {
                    val tip = TipsDialog.newInstance()
                        .setContent("数据正在扫描中，是否要退出扫描？")
                        .setLeftText("退出扫描")
                        .setLeftColor(R.color.common_gray)
                        .setRightText("继续扫描")
                        .setRightColor(R.color.common_blue_light)
                        .setOnClickListener(object : TipsDialog.OnClickListener {
                            override fun onLeftClick(tipsDialog: Dialog) {
                                cancelled = true
                                // it here is the create block's emitter, because onLeftClick names
                                // its own parameter.
                                it.onComplete()
                                loadingProcessDialog.dismiss()
                                tipsDialog.dismiss()
                            }

                            override fun onRightClick(tipsDialog: Dialog) {
                                tipsDialog.dismiss()
                            }
                        })
                    tip.showDialog(childFragmentManager)
                }
            })
            // Scanning starts only when the list is empty, which keeps items from an earlier scan
            // from being added twice.
            if (photoList.size == 0) {
                cancelled = false
                val externalStorageDirectory = Environment.getExternalStorageDirectory()
                val weiXinRootPath = "${externalStorageDirectory.absolutePath}/tencent/MicroMsg"

                val weiXinRoot = File(weiXinRootPath)

                if (weiXinRoot.exists() && weiXinRoot.isDirectory){
                    // WeiXin 目录整体扫描；名称为 32 位的目录只扫描其中的 image2 和 sns
                    val weiXinD = weiXinRoot.listFiles().orEmpty()
                    for (weiXinFile in weiXinD) {
                        if (weiXinFile.isDirectory) {
                            if (weiXinFile.name == "WeiXin") {
                                scanFiles(it, weiXinFile.absolutePath)
                            } else if (weiXinFile.name.length == 32) {
                                val image2Path = "${weiXinFile.absolutePath}/image2"
                                val image2 = File(image2Path)
                                if (image2.exists()) {
                                    scanFiles(it, image2.absolutePath)
                                }
                                val snsPath = "${weiXinFile.absolutePath}/sns"
                                val sns = File(snsPath)
                                if (sns.exists()) {
                                    scanFiles(it, sns.absolutePath)
                                }
                            }
                        }
                    }
                }
            }
            // Completion triggers the onComplete handler below, which closes the loading dialog.
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                restoreImageBrowserAdapter.setItems(it.toMutableList())
                mHeadBar.titleView.text = "所有照片(${it.size})"
                if (mLoadingProcessDialog.isVisible) {
                    // Pre-increment: from 150 items the page becomes 2, from 300 it becomes 3.
                    if (photoList.size / 150 + 1 > pageIndex) {
                        mLoadingProcessDialog.setProgress(++pageIndex)
                    }
                    mLoadingProcessDialog.setScannedCount(photoList.size)
                }
            }, { mLoadingProcessDialog.dismissDialog() }, { mLoadingProcessDialog.dismissDialog() }).addTo(lifecycleHelper)
        // Tapping an image opens it full size in a dialog, keyed by the item's path.
        restoreImageBrowserAdapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<MediaItem> {
            override fun onItemClick(data: MediaItem, position: Int, itemView: View) {
                val bigImageDialogFragment = BigImageDialogFragment.newInstance(data.path, "")
                bigImageDialogFragment.show(childFragmentManager, "bigImage")
            }
        })
        // Toggles the item at that position and redraws the whole grid. The select-all box is then
        // ticked only when every item in photoList is selected.
        restoreImageBrowserAdapter.setItemClickListener(object : RestoreImageBrowserAdapter.CheckBoxListener {
            override fun onItemChecked(position: Int) {
                photoList[position].isSelected = !photoList[position].isSelected
                restoreImageBrowserAdapter.notifyDataSetChanged()

                val check = photoList.filter { it.isSelected }
                mAllCheckBox.isChecked = photoList.size == check.size
            }

        })
        // Resets the size header, then toggles the time sort. Any mode other than 2 goes to 2,
        // newest first, and 2 goes to 1. So taps go 0→2→1→2, and the down or up arrow is
        // highlighted to match.
        mTimeContainer.onClick {
            mSizeLabel.setTextColor(ContextCompat.getColor(context, R.color.common_black))
            mTimeLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            mSizeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up))
            mSizeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down))
            when (sortMode) {
                0, 1, 3, 4 -> {
                    sortMode = 2
                    mTimeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up))
                    mTimeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down_selected))
                }
                2 -> {
                    sortMode = 1
                    mTimeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up_selected))
                    mTimeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down))
                }
            }

            sortList(sortMode)
        }
        // Mirror of the time toggle for size: any mode other than 4 goes to 4, largest first, and
        // 4 goes to 3, smallest first.
        mSizeContainer.onClick {
            mTimeLabel.setTextColor(ContextCompat.getColor(context, R.color.common_black))
            mSizeLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            mTimeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up))
            mTimeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down))

            when (sortMode) {
                0, 1, 2, 3 -> {
                    sortMode = 4
                    mSizeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up))
                    mSizeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down_selected))
                }
                4 -> {
                    sortMode = 3
                    mSizeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up_selected))
                    mSizeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down))
                }
            }
            sortList(sortMode)
        }
        // Only items marked selected are restored, and an empty selection just shows a toast.
        mRestore.onClick {
            val selected = photoList.filter { it.isSelected }
            if (selected.isEmpty()) {
                context.toast("请选择需要恢复的图片！")
            } else {
                // User types 1 and 3 export right away. Any other type is sent to the pay screen
                // with param1 set to "1", and a page census is recorded.
                if (UserManager.getInstance().userType == 1 || UserManager.getInstance().userType == 3) {
                    // Exported on the io thread, so a large selection doesn't hold up the screen.
                    Observable.fromCallable {
                        selected.forEach {
                            // Each selected path is passed to saveFile with "jpg" and the
                            // application's export path. The toast reports selected.size, the
                            // number of items submitted.
                            FileUtils.saveFile(it.path, "jpg", BaseApplication.getInstance().exportPath)
                        }
                    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe { context.toast("本次恢复${selected.size}张图片") }.addTo(lifecycleHelper)
                    // Recorded as soon as the export is subscribed, before it finishes.
                    CensusReporter.recordCensus(CensusReporter.buttonType, "mRestoreImage", "")
                } else {
                    val args = Bundle().apply { putString("param1", "1")}
                    NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_payFragment, args)
                    CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_restore_image")
                }
            }
        }
    }

    /**
     * The root view takes focus so its key listener receives the back key. Back on ACTION_DOWN
     * shows the leave dialog and is consumed. Every other key, and the back ACTION_UP, returns
     * false and passes through.
     */
    override fun onResume() {
        super.onResume()
        view!!.apply {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener { _, i, keyEvent ->
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    when (i) {
                        KeyEvent.KEYCODE_BACK -> {
                            mTipsDialog.showDialog(childFragmentManager)
                            return@setOnKeyListener true
                        }
                    }
                }
                false
            }
        }
    }

    /**
     * Flips the checkbox first, then copies its new state to every item, so all items end up the
     * same.
     */
    private fun toggleSelectAll() {
        mAllCheckBox.isChecked = !mAllCheckBox.isChecked
        photoList.forEach {
            it.isSelected = mAllCheckBox.isChecked
        }
        restoreImageBrowserAdapter.notifyDataSetChanged()
    }

    /**
     * Recursive walk over a directory tree. An unreadable directory, where listFiles returns null,
     * and a set cancelled flag both end the walk at that level. A non-empty file whose name
     * doesn't start with th_ or snstblur_src_ and doesn't end in _hevc or mp4 is added, and the
     * whole list is emitted. Every other entry is recursed into: a rejected file such as th_abc
     * reaches the file branch, fails the same test and adds nothing.
     */
    private fun scanFiles(emitter: ObservableEmitter<List<MediaItem>>, path: String) {
        val file = File(path)
        if (file.isDirectory) {
            val files = file.listFiles() ?: return
            if (cancelled)
                return
            for (f in files) {
                if (f.isFile && f.length() > 0 && !f.name.startsWith("th_") && !f.name.startsWith("snstblur_src_") && !f.name.endsWith("_hevc") && !f.name.endsWith("mp4")) {
                    photoList.add(MediaItem(f.absolutePath, f.lastModified(), f.length()))
                    // Emits the same list object each time; the subscriber copies it before
                    // handing it to the adapter.
                    emitter.onNext(photoList)
                } else {
                    scanFiles(emitter, f.absolutePath)
                }
            }
        } else {
            if (cancelled)
                return
            // Same filter as the directory branch; this path is reached when scanFiles is called
            // on a single file.
            if (file.length() > 0 && !file.name.startsWith("th_") && !file.name.startsWith("snstblur_src_") && !file.name.endsWith("_hevc") && !file.name.endsWith("mp4")) {
                photoList.add(MediaItem(file.absolutePath, file.lastModified(), file.length()))
                emitter.onNext(photoList)
                return
            }
        }
    }

    /**
     * Called only after a click handler has set mode to a value from 1 to 4. sortedWith builds a
     * new, stably sorted list, so items with equal keys keep their previous order. clear and
     * addAll then rewrite photoList in place, so the list the checkbox positions refer to stays in
     * the order the adapter is shown.
     */
    private fun sortList(mode: Int) {
        val sortedPhotoList = when(mode) {
            1 -> photoList.sortedWith(ModifiedTimeAscComparator())
            2 -> photoList.sortedWith(ModifiedTimeDescComparator())
            3 -> photoList.sortedWith(SizeAscComparator())
            4 -> photoList.sortedWith(SizeDescComparator())
            else -> photoList
        }
        photoList.clear()
        photoList.addAll(sortedPhotoList)
        restoreImageBrowserAdapter.setItems(photoList)
    }

    companion object {
        /**
         * 第1个参数(String)
         */
        private var PARAM1_KEY = "param1"
        /**
         * 第2个参数(String)
         */
        private var PARAM2_KEY = "param2"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
