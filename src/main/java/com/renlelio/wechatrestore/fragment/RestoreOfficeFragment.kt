/*
 * Lists office documents of one type found under external storage and lets the user copy the
 * chosen ones into the app's restore folder. Once the view exists, the header, list and buttons
 * are wired up, then a background scan walks a download folder recursively, appending matches to
 * the shared fileList and emitting the whole list after each find; the main thread hands a copy to
 * the adapter and updates the progress dialog. The document type comes from the param1 argument
 * read in onCreate, and both the name filter and the icon choice dereference it, so it must be
 * present. Sorting, selecting and restoring all work on fileList in place, and adapter positions
 * are used directly as indexes into it.
 */
package com.renlelio.wechatrestore.fragment

import io.reactivex.functions.Consumer
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action

import android.app.Dialog
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.RestoreFileBrowserAdapter
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.dialog.LoadingProgressDialog
import com.renlelio.wechatrestore.dialog.TipsDialog
import com.renlelio.wechatrestore.event.FlushEvent
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.model2.FileItem
import com.renlelio.wechatrestore.utils.FileUtils
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.RecyclerViewDivider
import com.renlelio.wechatrestore.utils.RxBus
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.toast

import kotlinx.android.synthetic.main.fragment_restore_office.*

import java.io.File
import java.util.Comparator
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 办公文档列表
 */
class RestoreOfficeFragment : BaseFragment() {

    // view
    private val restoreFileBrowserAdapter by lazy {
        // Built on first access, which happens in initializeUI after the fragment is attached and
        // has a context.
        RestoreFileBrowserAdapter(context)
    }
    private val mediaMetadataRetriever by lazy { MediaMetadataRetriever() }
    private val mLoadingDialog by lazy {
        LoadingDialog.createWithText(childFragmentManager, "扫描文件中")
    }
    private val mLoadingProcessDialog by lazy {
        // Shown while the scan runs; its visibility decides whether either stream in
        // initiateRxObservables updates the progress and the scanned count.
        LoadingProgressDialog.create(childFragmentManager, "扫描文件数据")
    }
    private val mTipsDialog by lazy {
        TipsDialog.newInstance()
            .setContent("确定要离开该界面吗？下次进入时需要重新扫描数据哦！")
            .setLeftText("离开")
            .setLeftColor(R.color.common_gray)
            .setRightText("取消")
            .setRightColor(R.color.common_blue_light)
            .setOnClickListener(object : TipsDialog.OnClickListener {
                override fun onLeftClick(dialog: Dialog) {
                    // Leaving pops this screen, so the scanned list is not shown again; the same
                    // dialog is opened by the header's left view and by the hardware back key.
                    Navigation.findNavController(view!!).navigateUp()
                }

                override fun onRightClick(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
    }
    private val mSelectAllDialog by lazy {
        TipsDialog.newInstance()
            .setContent("恢复全部可能需要较长时间，是否继续？")
            .setLeftText("全选")
            .setLeftColor(R.color.common_blue_light)
            .setRightText("取消")
            .setRightColor(R.color.common_blue_light)
            .setOnClickListener(object : TipsDialog.OnClickListener {
                override fun onLeftClick(dialog: Dialog) {
                    // toggleAllItems flips rather than sets, so confirming while every item is
                    // already checked clears them all.
                    toggleAllItems()
                    dialog.dismiss()
                }

                override fun onRightClick(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
    }

    // parm
    private var param1: String? = null
    private var param2: String? = null

    // data
    // 0: 默认, 1/2: 时间升序/降序, 3/4: 大小升序/降序
    private var sortOrder = 0
    /**
     * Set when the user quits from the progress dialog, and cleared when a new scan starts.
     */
    private var cancelScan = false
    /**
     * Copy-on-write, so the io thread can append during the scan while the main thread counts,
     * filters or iterates the list without a concurrent modification error.
     */
    private val fileList: MutableList<FileItem> = CopyOnWriteArrayList()
    /**
     * Shared by both streams: it starts at 1 and advances on each flush event and on every tenth
     * file found while the progress dialog is visible.
     */
    private var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_restore_office,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The scan is started last, so the adapter it fills is already attached to the list view.
        initializeUI()
        setupClickListeners()
        initiateRxObservables()
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }

    private fun initializeUI() {
        mHeadBar.leftView.onClick {
            mTipsDialog.showDialog(childFragmentManager)
        }
        mHeadBar.rightView.text = "已恢复"
        mHeadBar.rightView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("param1", param1)
            // param1 is forwarded so the restored-files page receives the same document type.
            NavHostFragment.findNavController(this)
                .navigate(R.id.action_main_frag_to_restoredFileFragment, bundle)
        }
        mCheckAllContainer.onClick {
            mSelectAllDialog.showDialog(childFragmentManager)
        }
        mPhotoRv.layoutManager = LinearLayoutManager(context)
        mPhotoRv.addItemDecoration(RecyclerViewDivider(context, LinearLayoutManager.VERTICAL))
        mPhotoRv.adapter = restoreFileBrowserAdapter
    }

    private fun setupClickListeners() {
        with(restoreFileBrowserAdapter) {
            setItemClickListener(object : RestoreFileBrowserAdapter.CheckBoxListener {
                override fun onItemChecked(position: Int) {
                    // The tapped position indexes fileList directly; with 3 items where 2 were
                    // selected, checking the third gives a count of 3 equal to the size, so the
                    // select-all box becomes checked.
                    fileList[position].selected = !fileList[position].selected
                    notifyDataSetChanged()
                    val selectedCount = fileList.count { it.selected }
                    mAllCheckBox.isChecked = fileList.size == selectedCount
                }
            })
        }
        mRestore.onClick {
            val selectedFiles = fileList.filter { it.selected }
            if (selectedFiles.isEmpty()) {
                context.toast("请选择需要恢复的文件！")
            } else {
                // For any user type other than 1 or 3 the user is sent to the payment page
                // instead, and nothing is copied.
                if (UserManager.getInstance().userType != 1 &&
                    UserManager.getInstance().userType != 3
                ) {
                    val bundle = Bundle()
                    bundle.putString("param1", "5")
                    NavHostFragment.findNavController(this)
                        .navigate(R.id.action_main_frag_to_payFragment, bundle)
                    CensusReporter.recordCensus(
                        CensusReporter.pageType,
                        "payFragment",
                        "fragment_restore_file"
                    )
                    return@onClick
                }
                // Each file is copied under its own name into the restore path. The selection is
                // kept afterwards.
                // Copied on the io thread, so a large selection doesn't hold up the screen.
                Observable.fromCallable {
                    // selectedFiles was taken before the copy started, so selection changes made
                    // while copying do not affect this run.
                    for (file in selectedFiles) {
                        FileUtils.copyFile(
                            file.file.path,
                            file.file.name,
                            BaseApplication.getInstance().restorePath
                        )
                    }
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe { context.toast("本次恢复${selectedFiles.size}个文件") }.addTo(lifecycleHelper)
                // Recorded as soon as the copy is scheduled, not when it finishes.
                CensusReporter.recordCensus(
                    CensusReporter.buttonType,
                    "mRestoreFiles", ""
                )
            }
        }
        mTimeContainer.onClick {
            mSizeLabel.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.common_black
                )
            )
            mTimeLabel.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.colorPrimary
                )
            )
            mSizeAsc.setImageDrawable(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.icon_up
                )
            )
            mSizeDesc.setImageDrawable(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.icon_down
                )
            )
            // Time sorting starts descending from any other state and then alternates: 0 goes to
            // 2, a second tap gives 1, a third gives 2 again; switching from size, 3 or 4, also
            // gives 2.
            when (sortOrder) {
                0, 1, 3, 4 -> {
                    sortOrder = 2
                    mTimeAsc.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.icon_up
                        )
                    )
                    mTimeDesc.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.icon_down_selected
                        )
                    )
                }
                2 -> {
                    sortOrder = 1
                    mTimeAsc.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.icon_up_selected
                        )
                    )
                    mTimeDesc.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.icon_down
                        )
                    )
                }
            }
            sortFileList(sortOrder)
        }
        mSizeContainer.onClick {
            mTimeLabel.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.common_black
                )
            )
            mSizeLabel.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.colorPrimary
                )
            )
            mTimeAsc.setImageDrawable(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.icon_up
                )
            )
            mTimeDesc.setImageDrawable(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.icon_down
                )
            )
            // Size sorting mirrors the time case: any state other than 4 goes to 4, descending,
            // and a repeat tap gives 3, ascending, then 4 again.
            when (sortOrder) {
                0, 1, 2, 3 -> {
                    sortOrder = 4
                    mSizeAsc.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.icon_up
                        )
                    )
                    mSizeDesc.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.icon_down_selected
                        )
                    )
                }
                4 -> {
                    sortOrder = 3
                    mSizeAsc.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.icon_up_selected
                        )
                    )
                    mSizeDesc.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.icon_down
                        )
                    )
                }
            }
            sortFileList(sortOrder)
        }
    }

    private fun initiateRxObservables() {
        // Each FlushEvent posted on RxBus while the progress dialog is up pushes the current page
        // and the number of files found so far to it, then advances the page.
        RxBus.toObservable(FlushEvent::class.java).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<FlushEvent> {
                if (mLoadingProcessDialog.isVisible) {
                    mLoadingProcessDialog.setProgress(currentPage)
                    mLoadingProcessDialog.setScannedCount(fileList.size)
                    currentPage++
                }
            })
            .addTo(lifecycleHelper)
        // The subscribe block runs on the io scheduler, so the recursive scan runs off the main
        // thread; each emission is delivered on the main thread.
        Observable.create(ObservableOnSubscribe<List<FileItem>> { emitter ->
            // 加载动画
            mLoadingProcessDialog.showLoading()
            // Dismissing the progress dialog does not stop the scan by itself; it asks the user
            // first, and only the left button sets cancelScan and ends the stream.
            mLoadingProcessDialog.setDismissCallback(object : LoadingProgressDialog.OnDismissCallback {
                override fun onDismiss(dialog1: Dialog) {
                    TipsDialog.newInstance()
                        .setContent("数据正在扫描中，是否要退出扫描？")
                        .setLeftText("退出扫描")
                        .setLeftColor(R.color.common_gray)
                        .setRightText("继续扫描")
                        .setRightColor(R.color.common_blue_light)
                        .setOnClickListener(object : TipsDialog.OnClickListener {
                            override fun onLeftClick(dialog: Dialog) {
                                cancelScan = true
                                // Completing here ends delivery to the subscriber, while scanFiles
                                // notices cancelScan at its next call and returns.
                                emitter.onComplete()
                                dialog1.dismiss()
                                dialog.dismiss()
                            }

                            override fun onRightClick(dialog: Dialog) {
                                dialog.dismiss()
                            }
                        }).showDialog(childFragmentManager)
                }
            })
            // A non-empty fileList means this instance already scanned, so no new scan runs and
            // the stream completes without emitting anything.
            if (fileList.isEmpty()) {
                cancelScan = false
                val rootPath =
                    "${Environment.getExternalStorageDirectory().absolutePath}/tencent/MicroMsg/Download"
                val root = File(rootPath)
                if (root.exists() && root.isDirectory) {
                    scanFiles(emitter, root.absolutePath)
                }
            }
            // Reached after the scan returns or is skipped; the completion Action then dismisses
            // the progress dialog.
            emitter.onComplete()
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<List<FileItem>> {
                // The adapter gets a snapshot, so files appended later by the scan do not change
                // the list it is showing until the next emission.
                restoreFileBrowserAdapter.setItems(it.toMutableList())
                mHeadBar.titleView.text = "所有文件(${it.size})"
                if (mLoadingProcessDialog.isVisible) {
                    // The page advances when the count is a multiple of ten, so with the dialog
                    // visible the 10th and 20th files each raise the progress by one.
                    if (fileList.size % 10 == 0) {
                        currentPage++
                        mLoadingProcessDialog.setProgress(currentPage)
                    }
                    mLoadingProcessDialog.setScannedCount(fileList.size)
                }
            }, Consumer<Throwable> { mLoadingProcessDialog.dismissDialog() }, Action {
                mLoadingProcessDialog.dismissDialog()
            })
            .addTo(lifecycleHelper)
    }

    override fun onResume() {
        super.onResume()
        // Focus is taken on every resume so that the key listener receives the back key for this
        // view.
        view!!.apply {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                    // Only the key-down of back is consumed, to show the leave dialog; every other
                    // key passes on.
                    return if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        // 处理返回按钮事件
                        mTipsDialog.showDialog(childFragmentManager)
                        true
                    } else {
                        false
                    }
                }
            })
        }
    }

    // 切换所有选项的选中状态
    private fun toggleAllItems() {
        // The new checkbox state decides every item; if 2 of 5 were selected and the box was
        // unchecked, all 5 become selected.
        mAllCheckBox.isChecked = !mAllCheckBox.isChecked
        for (file in fileList) {
            file.selected = mAllCheckBox.isChecked
        }
        restoreFileBrowserAdapter.notifyDataSetChanged()
    }

    /**
     * Depth-first walk that appends each matching file to fileList and emits the whole list after
     * each one; it returns as soon as cancelScan is seen at the start of a call.
     */
    private fun scanFiles(emitter: ObservableEmitter<List<FileItem>>, path: String) {
        val root = File(path)
        if (root.isDirectory) {
            if (cancelScan) return
            // A directory that cannot be listed, where listFiles returns null, ends this call.
            for (file in root.listFiles() ?: return) {
                // Anything that is not a matching file, including a file with another extension,
                // is passed back into scanFiles, where the file branch checks the name again.
                if (file.isFile && isSupportedFile(file.name)) {
                    fileList.add(FileItem(file, file.lastModified(), file.length(), false, View.VISIBLE, fetchFileIconRes()))
                    // The live list itself is emitted, and the main-thread subscriber copies it.
                    emitter.onNext(fileList)
                } else {
                    scanFiles(emitter, file.absolutePath)
                }
            }
        } else {
            if (cancelScan) return
            if (isSupportedFile(root.name)) {
                fileList.add(FileItem(root, root.lastModified(), root.length(), false, View.VISIBLE, fetchFileIconRes()))
                emitter.onNext(fileList)
            }
        }
    }

    private fun fetchFileIconRes(): Int {
        return when {
            // The first matching substring wins, so a param1 holding both "word" and "pdf" gets
            // the Word icon; an unmatched type falls back to the Word icon.
            param1!!.contains("word") -> R.drawable.word
            param1!!.contains("excel") -> R.drawable.excel
            param1!!.contains("ppt") -> R.drawable.ppt
            param1!!.contains("pdf") -> R.drawable.pdf
            else -> R.drawable.word
        }
    }

    private fun isSupportedFile(name: String): Boolean {
        return when {
            // Matching is on the raw name ending, case-sensitive and without a leading dot; an
            // unmatched type accepts no files, so the scan collects nothing.
            param1!!.contains("word") -> name.endsWith("doc") || name.endsWith("docx") || name.endsWith("docm") ||
                    name.endsWith("dotx") || name.endsWith("dotm")
            param1!!.contains("excel") -> name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("xlsm") ||
                    name.endsWith("xltx") || name.endsWith("xltm") || name.endsWith("xlsb") || name.endsWith("xlam")
            param1!!.contains("ppt") -> name.endsWith("ppt") || name.endsWith("pptx") || name.endsWith("pptm") ||
                    name.endsWith("ppsx") || name.endsWith("pptx") || name.endsWith("ppam")
            param1!!.contains("pdf") -> name.endsWith("pdf")
            else -> false
        }
    }

    private fun sortFileList(sortOrder: Int) {
        // Kotlin's sortedWith builds a new list and keeps equal items in their existing order.
        val sortedList = when (sortOrder) {
            1 -> fileList.sortedWith(TimeAscComparator())
            2 -> fileList.sortedWith(TimeDescComparator())
            3 -> fileList.sortedWith(SizeAscComparator())
            4 -> fileList.sortedWith(SizeDescComparator())
            else -> fileList
        }
        // Clearing and refilling keeps the same list object that the adapter and the item click
        // handler share, so positions stay in step with what is shown.
        fileList.clear()
        fileList.addAll(sortedList)
        restoreFileBrowserAdapter.setItems(fileList)
    }

    // 定义比较器类
    class TimeAscComparator<T : FileItem> : Comparator<T> {
        /**
         * Ascending by modification time, older files first.
         */
        override fun compare(p0: T, p1: T): Int {
            return p0.modified.compareTo(p1.modified)
        }
    }

    class TimeDescComparator<T : FileItem> : Comparator<T> {
        /**
         * Arguments are swapped, so newer files come first.
         */
        override fun compare(p0: T, p1: T): Int {
            return p1.modified.compareTo(p0.modified)
        }
    }

    class SizeAscComparator<T : FileItem> : Comparator<T> {
        /**
         * Ascending by size, smaller files first.
         */
        override fun compare(p0: T, p1: T): Int {
            return p0.size.compareTo(p1.size)
        }
    }

    class SizeDescComparator<T : FileItem> : Comparator<T> {
        /**
         * Arguments are swapped, so larger files come first.
         */
        override fun compare(p0: T, p1: T): Int {
            return p1.size.compareTo(p0.size)
        }
    }
}
