/*
 * Lists the files under BaseApplication's restorePath whose names end in an extension of the
 * document kind named by param1, and opens a tapped file in another app. Creating the view starts
 * a recursive scan on the io scheduler that fills the shared files list, emits it once and
 * completes. The main-thread subscriber then sets up a divided vertical list, the adapter, the
 * title count and the click handler, and hides the loading dialog. A FlushFileEvent re-sends the
 * live list to the adapter. param1 must be present in the arguments, since the filter, icon and
 * open logic read it with !!.
 */
package com.renlelio.wechatrestore.fragment

import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.RestoreFileBrowserAdapter
import com.renlelio.wechatrestore.event.FlushFileEvent
import com.renlelio.wechatrestore.model2.FileItem
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.OfficeIntents
import com.renlelio.wechatrestore.utils.RecyclerViewDivider
import com.renlelio.wechatrestore.utils.RxBus
import com.renlelio.wechatrestore.utils.addTo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_restored_office.*
import java.io.File

/**
 * 已恢复Office fragment
 */
class RestoredOfficeFragment : BaseFragment() {

    /**
     * Read from the fragment arguments in onCreate and substring-tested for "word", "excel", "ppt"
     * and "pdf" to choose the file filter, the icon and the opening app.
     */
    private var param1: String? = null
    private var param2: String? = null

    private val files = mutableListOf<FileItem>()
    private val restoreFileBrowserAdapter: RestoreFileBrowserAdapter by lazy {
        RestoreFileBrowserAdapter(context)
    }
    private val mediaMetadataRetriever: MediaMetadataRetriever by lazy {
        MediaMetadataRetriever()
    }
    private val mLoadingDialog: LoadingDialog by lazy {
        LoadingDialog.createWithText(childFragmentManager, "扫描文件中")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_restored_office, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Each FlushFileEvent re-sends the files list object itself to the adapter on the main
        // thread.
        RxBus.toObservable(FlushFileEvent::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    restoreFileBrowserAdapter.setItems(files)
                }.addTo(lifecycleHelper)


        Observable.create<List<FileItem>> {
            mLoadingDialog.showLoading()
            val restoreDir = File(BaseApplication.getInstance().restorePath)
            // Cleared before scanning so results from a previous view are not kept; when
            // restorePath is not an existing directory, an empty list is emitted and the title
            // shows 0.
            files.clear()
            if (restoreDir.exists() && restoreDir.isDirectory) {
                scanFiles(restoreDir.absolutePath)
            }

            it.onNext(files)
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {

                    // The list is set up only after the scan ends, so flush events that arrive
                    // earlier update an adapter not yet attached to mPhotoRv.
                    mPhotoRv.layoutManager = LinearLayoutManager(context)
                    mPhotoRv.addItemDecoration(RecyclerViewDivider(context, LinearLayoutManager.VERTICAL))
                    mPhotoRv.adapter = restoreFileBrowserAdapter

                    restoreFileBrowserAdapter.setItems(it.toMutableList())
                    mHeadBar.titleView.text = "已恢复文件(${it.size})"

                    restoreFileBrowserAdapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<FileItem> {
                        override fun onItemClick(item: FileItem, position: Int, view: View) {
                            openFile(item.file.absolutePath)
                        }
                    })
                    mLoadingDialog.dismissLoading()
                }.addTo(lifecycleHelper)

    }

    /**
     * Walks the tree depth first: a supported regular file is added, and anything else is passed
     * back in. Directories are thus descended into, while unsupported files land in the else
     * branch and add nothing. Example with param1 "word": dir/a.docx is added, dir/sub/b.doc is
     * reached by recursion and added, and dir/c.txt recurses once and is dropped.
     */
    private fun scanFiles(path: String) {
        val file = File(path)
        if (file.isDirectory) {
            // A null from listFiles, as on an unreadable directory, ends this branch with nothing
            // added.
            val fileList = file.listFiles() ?: return
            for (item in fileList) {
                if (item.isFile && isSupportedFile(item.name)) {
                    files.add(FileItem(item, item.lastModified(), item.length(), false, View.GONE, getFileIcon()))
                } else {
                    scanFiles(item.absolutePath)
                }
            }
        } else {
            if (isSupportedFile(file.name)) {
                files.add(FileItem(file, file.lastModified(), file.length(), false, View.GONE, getFileIcon()))
            }
        }
    }


    /**
     * Tests param1 against word, excel, ppt and pdf in that order, and the first match picks the
     * intent builder. If no installed app can handle the intent, a toast names the needed app
     * instead. If param1 contains none of the four, nothing happens.
     */
    private fun openFile(path: String) {
        if (param1!!.contains("word")) {
            val intent = OfficeIntents.createWordIntent(context, path)
            if (OfficeIntents.isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "请安装word软件", Toast.LENGTH_SHORT).show();
            }
        } else if (param1!!.contains("excel")) {
            val intent = OfficeIntents.createExcelIntent(context, path)
            if (OfficeIntents.isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "请安装excel软件", Toast.LENGTH_SHORT).show();
            }
        } else if (param1!!.contains("ppt")) {
            val intent = OfficeIntents.createPptIntent(context, path)
            if (OfficeIntents.isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "请安装ppt软件", Toast.LENGTH_SHORT).show();
            }
        } else if (param1!!.contains("pdf")) {

            val intent = OfficeIntents.createPdfIntent(context, path)
            if (OfficeIntents.isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "请安装pdf软件", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Uses the same order of checks as openFile; a param1 outside the four kinds gets the word
     * icon.
     */
    private fun getFileIcon(): Int {
        if (param1!!.contains("word")) {
            return R.drawable.word
        } else if (param1!!.contains("excel")) {
            return R.drawable.excel
        } else if (param1!!.contains("ppt")) {
            return R.drawable.ppt
        } else if (param1!!.contains("pdf")) {
            return R.drawable.pdf
        }

        return R.drawable.word
    }

    /**
     * Matches on the name suffix, without a leading dot and case-sensitively, so "a.docx" passes
     * for word while "A.DOCX" does not. A param1 outside the four kinds accepts no file.
     */
    private fun isSupportedFile(fileName: String): Boolean {
        if (param1!!.contains("word")) {
            return fileName.endsWith("doc")
                    || fileName.endsWith("docx")
                    || fileName.endsWith("docm")
                    || fileName.endsWith("dotx")
                    || fileName.endsWith("dotm")
        } else if (param1!!.contains("excel")) {
            return fileName.endsWith("xls")
                    || fileName.endsWith("xlsx")
                    || fileName.endsWith("xlsm")
                    || fileName.endsWith("xltx")
                    || fileName.endsWith("xltm")
                    || fileName.endsWith("xlsb")
                    || fileName.endsWith("xlam")
        } else if (param1!!.contains("ppt")) {
            return fileName.endsWith("ppt")
                    || fileName.endsWith("pptx")
                    || fileName.endsWith("pptm")
                    || fileName.endsWith("ppsx")
                    || fileName.endsWith("pptx")
                    || fileName.endsWith("ppam")
        } else if (param1!!.contains("pdf")) {
            return fileName.endsWith("pdf")
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        private val ARG_PARAM1 = "param1"

        private val ARG_PARAM2 = "param2"
    }
}
