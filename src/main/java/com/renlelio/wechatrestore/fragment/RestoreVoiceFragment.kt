/*
 * Finds .amr voice files under the MicroMsg folder on external storage, shows them in a
 * three-column grid, and lets the user select, sort and copy them to the restore folder. The scan
 * runs inside an Observable on the io scheduler. It appends each find to the shared voiceList and
 * emits that whole list, and the main thread then refreshes the adapter, the title and the loading
 * dialog's progress. The same voiceList backs item toggles, select-all, sorting and the restore
 * action, and adapter positions index straight into it. A FlushEvent from RxBus also pushes
 * voiceList to the adapter, and every subscription is added to lifecycleHelper.
 */
package com.renlelio.wechatrestore.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.RestoreVoiceBrowserAdapter
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.dialog.LoadingProgressDialog
import com.renlelio.wechatrestore.dialog.TipsDialog
import com.renlelio.wechatrestore.event.FlushEvent
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.model2.VideoItem
import com.renlelio.wechatrestore.utils.FileUtils
import com.renlelio.wechatrestore.utils.MyGridItemDecoration
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.toast
import com.renlelio.wechatrestore.utils.RxBus
import com.renlelio.wechatrestore.widgets.HeaderBar

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

class RestoreVoiceFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Progress counter for the loading dialog, starting at 1; it is raised by each FlushEvent and
     * by each scan emission where the list size is a multiple of 100.
     */
    private var pageIndex = 1
    /**
     * Current sort: 1 time ascending, 2 time descending, 3 size ascending, 4 size descending, 0
     * before any sort button is tapped.
     */
    private var sortMode = 0
    /**
     * Set when the user quits the scan; scanVoiceFiles checks it on each call, so the rest of the
     * recursion returns early. It is reset to false only when a new scan starts with an empty
     * list.
     */
    private var scanCancelled = false
    /**
     * Created on the first findCachedView call and emptied in onDestroyView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * The scan adds to this list on an io thread while the main thread filters, sorts and hands it
     * to the adapter; CopyOnWriteArrayList copies its array on each write, so readers iterate a
     * stable snapshot.
     */
    private val voiceList: MutableList<VideoItem> = CopyOnWriteArrayList()

    private val adapter by lazy { RestoreVoiceBrowserAdapter(context) }
    /**
     * Built once per fragment instance; the scan body and the event handlers below all drive this
     * one dialog.
     */
    private val loadingDialog by lazy { LoadingProgressDialog.create(childFragmentManager, "扫描语音数据") }
    /**
     * Shown by the header's left view and by the back key in onResume; the left button leaves the
     * screen and the right one only closes the prompt.
     */
    private val exitDialog by lazy {
        TipsDialog.newInstance()
                .setContent("确定要离开该界面吗？下次进入时需要重新扫描数据哦！")
                .setLeftText("离开").setLeftColor(R.color.common_gray)
                .setRightText("取消").setRightColor(R.color.common_blue_light)
                .setOnClickListener(object : TipsDialog.OnClickListener {
                    override fun onLeftClick(dialog: Dialog) {
                        Navigation.findNavController(view!!).navigateUp()
                    }

                    override fun onRightClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                })
    }
    /**
     * Confirmation before select-all; its left button calls toggleSelectAll, which flips the
     * current state rather than forcing every item on.
     */
    private val restoreAllDialog by lazy {
        TipsDialog.newInstance()
                .setContent("恢复全部可能需要较长时间，是否继续？")
                .setLeftText("全选").setLeftColor(R.color.common_blue_light)
                .setRightText("取消").setRightColor(R.color.common_blue_light)
                .setOnClickListener(object : TipsDialog.OnClickListener {
                    override fun onLeftClick(dialog: Dialog) {
                        toggleSelectAll()
                        dialog.dismiss()
                    }

                    override fun onRightClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies the two optional string arguments; a missing bundle leaves both null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_restore_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val headBar = view.findViewById<HeaderBar>(R.id.mHeadBar)
        // The header's back control asks for confirmation instead of leaving at once.
        headBar.leftView.onClick {
            exitDialog.showDialog(childFragmentManager)
        }
        headBar.rightView.apply {
            text = "已恢复"
            setOnClickListener { 
                // Opens the screen listing voices that were already restored.
                NavHostFragment.findNavController(this@RestoreVoiceFragment).navigate(R.id.action_main_frag_to_restoredVoiceFragment)
            }
        }

        val header = view.findViewById<ConstraintLayout>(R.id.mCheckAllContainer)
        header.onClick {
            restoreAllDialog.showDialog(childFragmentManager)
        }

        val mPhotoRv = view.findViewById<RecyclerView>(R.id.mPhotoRv)
        mPhotoRv.apply {
            // Three columns per row.
            layoutManager = GridLayoutManager(this@RestoreVoiceFragment.context, 3)
            addItemDecoration(MyGridItemDecoration(this@RestoreVoiceFragment.context))
            this.adapter = this@RestoreVoiceFragment.adapter
        }

        // On each FlushEvent the adapter gets the live voiceList. While loading, progress is set
        // to pageIndex before the increment: with pageIndex 1 the dialog shows 1 and the field
        // becomes 2.
        RxBus.toObservable(FlushEvent::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<FlushEvent> {
                    override fun accept(t: FlushEvent) {
                        adapter.setItems(voiceList)
                        if (loadingDialog.isVisible) {
                            loadingDialog.setProgress(pageIndex++)
                            loadingDialog.setScannedCount(voiceList.size)
                        }
                    }
                }).addTo(lifecycleHelper)

        // The body runs on the io thread because of subscribeOn, so the recursive directory walk
        // stays off the main thread.
        Observable.create(ObservableOnSubscribe<List<VideoItem>> { emitter ->
            loadingDialog.showLoading()
            // Dismissing the loading dialog opens a second prompt. Quitting stops the scan, and
            // continuing closes only the prompt.
            loadingDialog.setDismissCallback(object : LoadingProgressDialog.OnDismissCallback {
                override fun onDismiss(dialog: Dialog) {
                    TipsDialog.newInstance()
                            .setContent("数据正在扫描中，是否要退出扫描？")
                            .setLeftText("退出扫描").setLeftColor(R.color.common_gray)
                            .setRightText("继续扫描").setRightColor(R.color.common_blue_light)
                            .setOnClickListener(object : TipsDialog.OnClickListener {
                                override fun onLeftClick(innerDialog: Dialog) {
                                    scanCancelled = true
                                    // Completing the emitter runs the onComplete Action, which
                                    // dismisses the loading dialog; later onNext calls from the
                                    // walk are ignored by the completed emitter.
                                    emitter.onComplete()
                                    dialog.dismiss()
                                    innerDialog.dismiss()
                                }

                                override fun onRightClick(innerDialog: Dialog) {
                                    innerDialog.dismiss()
                                }
                            }).showDialog(childFragmentManager)
                }
            })
            // A scan runs only when voiceList is empty; otherwise the body goes straight to
            // onComplete, which closes the loading dialog.
            if (voiceList.size == 0) {
                scanCancelled = false
                val weixinPath = Environment.getExternalStorageDirectory().absolutePath + "/tencent/MicroMsg"
                val weixinDir = File(weixinPath)
                //检查是否有该路径
                if (weixinDir.exists() && weixinDir.isDirectory) {
                    // listFiles returns null when the folder can't be listed, and orEmpty turns
                    // that into an empty loop.
                    val files = weixinDir.listFiles().orEmpty()
                    for (file in files) {
                        if (file.isDirectory) {
                            //一般是个32位长度的字符串
                            if (file.name.length == 32) {
                                //只有voice2
                                val voiceDirPath = file.absolutePath + "/voice2"
                                val voiceDir = File(voiceDirPath)
                                //检查是否有该目录
                                if (voiceDir.exists()) {
                                    // Each matching account folder's voice2 tree is walked
                                    // recursively and adds to the same voiceList.
                                    scanVoiceFiles(emitter, voiceDir.absolutePath)
                                }
                            }
                        }
                    }
                }
            }
            // Normal completion, reached after every folder is walked or right away when the list
            // was already filled.
            emitter.onComplete()
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<VideoItem>> { urlList ->
                    adapter.setItems(ArrayList(urlList))
                    headBar.titleView.text = "所有语音(" + urlList.size + ")"
                    //扫描中每新增100条更新一次进度
                    if (loadingDialog.isVisible) {
                        // urlList is voiceList itself, so its size is read when the main thread
                        // handles the emission. At 100 or 200 items pageIndex goes up and is
                        // shown, and at 150 only the count changes.
                        if (voiceList.size % 100 == 0) {
                            pageIndex++
                            loadingDialog.setProgress(pageIndex)
                        }
                        loadingDialog.setScannedCount(voiceList.size)
                    }
                    //条目点击
                    adapter.setItemClickListener(object : RestoreVoiceBrowserAdapter.CheckBoxListener {
                        override fun onItemChecked(position: Int) {
                            voiceList[position].isSelected = !voiceList[position].isSelected
                            adapter.notifyDataSetChanged()
                            //同步左上角的checkBox
                            val checkedVoiceList = voiceList.filter { it.isSelected }
                            val checkBox = view.findViewById<CheckBox>(R.id.mAllCheckBox)
                            // The header box is ticked only when every item is selected: with 5
                            // items and 5 selected it is ticked, and deselecting one gives 4
                            // against 5, so it clears.
                            checkBox.isChecked = voiceList.size == checkedVoiceList.size
                        }
                    })
                }, Consumer<Throwable> { loadingDialog.dismissDialog() }, Action {
                    loadingDialog.dismissDialog()
                }).addTo(lifecycleHelper)

        val restore = view.findViewById<TextView>(R.id.mRestore)
        restore.onClick {
            // The selection is taken from voiceList, not from the adapter.
            val vList = voiceList.filter { it.isSelected }
            if (vList.isEmpty()) {
                context.toast("请选择需要恢复的语音！")
            } else {
                //此处判断是否开通了会员
                if (UserManager.getInstance().userType != 1 && UserManager.getInstance().userType != 3) {
                    Bundle().also {
                        it.putString("param1", "4")
                        NavHostFragment.findNavController(this@RestoreVoiceFragment).navigate(R.id.action_main_frag_to_payFragment, it)
                        CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_restore_voice")
                    }
                } else {
                    // Copied on the io thread, so a large selection doesn't hold up the screen.
                    Observable.fromCallable {
                        // Each selected file is saved with the "amr" extension into the
                        // application's restore path, one after another; the count toast appears
                        // only after the whole loop ends.
                        for (vModel in vList) {
                            FileUtils.saveFile(vModel.path, "amr", BaseApplication.getInstance().getRestorePath())
                        }
                    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        //恢复语音
                        .subscribe { context.toast("本次恢复" + vList.size + "个语音") }.addTo(lifecycleHelper)
                    // This census entry is recorded when the copy is scheduled, before it
                    // finishes.
                    CensusReporter.recordCensus(CensusReporter.buttonType, "mRestoreVoice", "")
                }
            }
        }

        //按时间排序
        val timeContainer = view.findViewById<ConstraintLayout>(R.id.mTimeContainer)
        // Time sort toggle: it resets the size label and arrows, then any state other than 2 goes
        // to 2 (time descending) and 2 goes to 1. Taps therefore alternate: first descending, then
        // ascending, then descending again.
        timeContainer.onClick {
            (findCachedView(R.id.mSizeLabel) as TextView)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.common_black))
            (findCachedView(R.id.mTimeLabel) as TextView)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            (findCachedView(R.id.mSizeAsc) as ImageView)
                    .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_up))
            (findCachedView(R.id.mSizeDesc) as ImageView)
                    .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_down))
            when (sortMode) {
                0, 1, 3, 4 -> {
                    sortMode = 2
                    (findCachedView(R.id.mTimeAsc) as ImageView)
                            .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_up))
                    (findCachedView(R.id.mTimeDesc) as ImageView)
                            .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_down_selected))
                }
                2 -> {
                    sortMode = 1
                    (findCachedView(R.id.mTimeAsc) as ImageView)
                            .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_up_selected))
                    (findCachedView(R.id.mTimeDesc) as ImageView)
                            .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_down))
                }
            }
            sortVoiceList(sortMode)
        }

        //按大小排序
        val sizeContainer = view.findViewById<ConstraintLayout>(R.id.mSizeContainer)
        // Size sort toggle, the mirror of the time one: any state other than 4 goes to 4 (size
        // descending) and 4 goes to 3 (size ascending).
        sizeContainer.onClick {
            (findCachedView(R.id.mTimeLabel) as TextView)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.common_black))
            (findCachedView(R.id.mSizeLabel) as TextView)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            (findCachedView(R.id.mTimeAsc) as ImageView)
                    .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_up))
            (findCachedView(R.id.mTimeDesc) as ImageView)
                    .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_down))
            when (sortMode) {
                0, 1, 2, 3 -> {
                    sortMode = 4
                    (findCachedView(R.id.mSizeAsc) as ImageView)
                            .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_up))
                    (findCachedView(R.id.mSizeDesc) as ImageView)
                            .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_down_selected))
                }
                4 -> {
                    sortMode = 3
                    (findCachedView(R.id.mSizeAsc) as ImageView)
                            .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_up_selected))
                    (findCachedView(R.id.mSizeDesc) as ImageView)
                            .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_down))
                }
            }
            sortVoiceList(sortMode)
        }
    }

    /**
     * The view must be focusable and focused for its key listener to receive the back key.
     */
    override fun onResume() {
        super.onResume()
        //禁用返回键
        view!!.isFocusableInTouchMode = true
        view!!.requestFocus()
        // Only the ACTION_DOWN back event is consumed and opens the exit prompt; the matching
        // ACTION_UP and all other keys return false and pass through.
        view!!.setOnKeyListener { _, i, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_BACK) {
                exitDialog.showDialog(childFragmentManager)
                true
            } else {
                false
            }
        }
    }

    /**
     * Flips the header checkbox, then copies its new state to every item: if it was ticked,
     * confirming clears all selections.
     */
    private fun toggleSelectAll() {
        val checkBox = findCachedView(R.id.mAllCheckBox) as CheckBox
        checkBox.isChecked = !checkBox.isChecked
        voiceList.forEach {
            // The checkbox state is read again for each item, but it holds the same value
            // throughout the loop.
            it.isSelected = (findCachedView(R.id.mAllCheckBox) as CheckBox).isChecked
        }
        adapter.notifyDataSetChanged()
    }

    //递归扫描文件夹下面符合条件的所有文件
    private fun scanVoiceFiles(emitter: ObservableEmitter<List<VideoItem>>, voicePath: String) {
        // For a directory, each child whose name ends with the letters "amr" is added and emitted.
        // Any other child, a subfolder or a different file, is passed back into this method. A
        // plain file that reaches the else branch is checked once more and then dropped.
        val voiceDir = File(voicePath)
        if (voiceDir.isDirectory) {
            // An unreadable directory makes listFiles return null, and the walk backs out of that
            // branch.
            val files = voiceDir.listFiles() ?: return
            // Cancellation is checked once per directory before its loop. A loop already running
            // finishes its own files, but each nested call returns at once.
            if (scanCancelled) {
                return
            }
            for (file in files) {
                //判断是不是文件
                if (file.isFile) {
                    val fileName = file.name
                    if (fileName.endsWith("amr")) {
                        //添加到数组
                        val message = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(file.lastModified())
                        val dateAndTime = message.split(" ")
                        // The item stores the absolute path, timestamp and byte length, which the
                        // sort comparators read back as modified and size.
                        val voiceItem = VideoItem(false, file.absolutePath, file.lastModified(), file.length(), View.VISIBLE, 4, dateAndTime[0], dateAndTime[1])
                        voiceList.add(voiceItem)
                        //每找到一次文件就向上通知url数组更新了
                        emitter.onNext(voiceList)
                        continue
                    }
                }
                //否则递归文件夹
                scanVoiceFiles(emitter, file.absolutePath)
            }
        } else {
            // Reached when a non-directory path is handed to this method by the recursion above.
            if (scanCancelled) {
                return
            }
            val fileName = voiceDir.name
            if (fileName.endsWith("amr")) {
                //添加到数组
                val message = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(voiceDir.lastModified())
                val dateAndTime = message.split(" ")
                val voiceItem = VideoItem(false, voiceDir.absolutePath, voiceDir.lastModified(), voiceDir.length(), View.VISIBLE, 4, dateAndTime[0], dateAndTime[1])
                voiceList.add(voiceItem)
                //每找到一次文件就向上通知url数组更新了
                emitter.onNext(voiceList)
            }
        }
    }

    private fun sortVoiceList(sortMode: Int) {
        // sortedWith returns a new sorted list and leaves voiceList as it was until the copy-back
        // below.
        val sortedList = when (sortMode) {
            2 -> voiceList.sortedWith(TimeDescComparator())
            1 -> voiceList.sortedWith(TimeAscComparator())
            3 -> voiceList.sortedWith(SizeAscComparator())
            4 -> voiceList.sortedWith(SizeDescComparator())
            else -> voiceList
        }
        // Refilling in place keeps the same list instance that the scan appends to and that item
        // clicks index into.
        voiceList.clear()
        voiceList.addAll(sortedList)
        adapter.setItems(voiceList)
    }


    /**
     * Looks up a view by id once and caches it; without a fragment view it returns null and caches
     * nothing. A null from findViewById is stored but counts as a miss, so the next call looks it
     * up again.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val parentView = this.view ?: return null
            view = parentView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun clearViewCache() {
        // Emptied when the view is destroyed, so a later view never gets widgets from the old one.
        viewCache?.clear()
    }

    /**
     * Orders by modified time, oldest first, using compareValues on the two values.
     */
    class TimeAscComparator : Comparator<VideoItem> {
        override fun compare(o1: VideoItem, o2: VideoItem): Int {
            return compareValues(o1.modified, o2.modified)
        }
    }

    /**
     * Orders by file size, smallest first.
     */
    class SizeAscComparator : Comparator<VideoItem> {
        override fun compare(o1: VideoItem, o2: VideoItem): Int {
            return compareValues(o1.size, o2.size)
        }
    }

    /**
     * Swaps the arguments, so the newest item comes first.
     */
    class TimeDescComparator : Comparator<VideoItem> {

        override fun compare(o1: VideoItem, o2: VideoItem): Int {
            return compareValues(o2.modified, o1.modified)
        }
    }

    /**
     * Swaps the arguments, so the largest file comes first.
     */
    class SizeDescComparator : Comparator<VideoItem> {

        override fun compare(o1: VideoItem, o2: VideoItem): Int {
            return compareValues(o2.size, o1.size)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the cached views together with the view they came from.
        clearViewCache()
    }

    companion object {
        /**
         * Argument keys read in onCreate.
         */
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }
}
