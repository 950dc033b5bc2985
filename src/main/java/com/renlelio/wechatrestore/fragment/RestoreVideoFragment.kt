/*
 * Scans external storage for mp4 videos under one fixed folder, shows them with thumbnails in a
 * three-column grid, and lets the user select, sort and copy them to the app's restore path.
 * onViewCreated starts an io-thread Observable whose body walks each 32-character-named
 * subfolder's video directory through scanFiles. scanFiles appends to the shared videos list and
 * emits that same list after each hit, and the main thread then hands a copy to the adapter and
 * updates the title and progress dialog. Selection, sorting and restore all read videos by index
 * or filter, so its order must match the adapter's. User types 1 and 3 copy at once, while other
 * types are sent to a payment screen.
 */
package com.renlelio.wechatrestore.fragment

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.RestoreVideoBrowserAdapter
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.dialog.LoadingProgressDialog
import com.renlelio.wechatrestore.dialog.TipsDialog
import com.renlelio.wechatrestore.event.FlushEvent
import com.renlelio.wechatrestore.model2.ImageItem
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.MyGridItemDecoration
import com.renlelio.wechatrestore.utils.RxBus
import com.renlelio.wechatrestore.utils.FileUtils
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.toast
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_restore_video.*
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class RestoreVideoFragment : BaseFragment() {

	/**
	 * CopyOnWriteArrayList because the io-thread scan appends to it while main-thread click
	 * handlers filter and sort it. Each scan emission passes this same list object, not a
	 * snapshot.
	 */
	private val videos: MutableList<ImageItem> = CopyOnWriteArrayList()
	/**
	 * Written by the quit-scan dialog on the main thread and read by scanFiles on the io thread.
	 * It is checked on entering each path and before each recursion, but not between sibling mp4
	 * files in a directory already being iterated.
	 */
	private var scanCancelled = false
	private var param1: String? = null
	private var param2: String? = null
	/**
	 * Progress value for the loading dialog, starting at 1. It is bumped by each FlushEvent and
	 * again by every tenth scanned video.
	 */
	private var page = 1
	//排序方式  0 默认 1 时间升序 2 时间降序 3 大小升序 4 大小降序
	private var sortType = 0

	private val restoreVideoBrowserAdapter: RestoreVideoBrowserAdapter by lazy {
		RestoreVideoBrowserAdapter(context)
	}

	/**
	 * One retriever is reused for every thumbnail on the scan thread and released in onDestroy.
	 * Being lazy, it is created on first access, so onDestroy creates one even if no frame was
	 * read.
	 */
	private val mediaMetadataRetriever by lazy { MediaMetadataRetriever() }
	private val mLoadingDialog: LoadingDialog by lazy {
		LoadingDialog.createWithText(childFragmentManager, "扫描视频中")
	}
	/**
	 * Stays open for the whole scan. When the scan starts, its dismiss callback is replaced with
	 * the confirm-quit flow.
	 */
	private val mLoadingProcessDialog by lazy {
		LoadingProgressDialog.create(childFragmentManager, "扫描视频数据")
	}

	/**
	 * Leave confirmation, opened by both the head bar's left view and the hardware back key. The
	 * left button pops this destination off the nav back stack.
	 */
	private val mTipsDialog by lazy {
		TipsDialog.newInstance()
				.setContent("确定要离开该界面吗？下次进入时需要重新扫描数据哦！")
				.setLeftText("离开")
				.setLeftColor(R.color.common_gray)
				.setRightText("取消")
				.setRightColor(R.color.common_blue_light)
				.setOnClickListener(object : TipsDialog.OnClickListener {
					override fun onLeftClick(dialog: Dialog) {
						// view!! needs the fragment's view to still exist when the button is
						// tapped.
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
						// toggleAllChecked flips the current checkbox state, so if everything is
						// already checked this unchecks all.
						toggleAllChecked()
						dialog.dismiss()
					}

					override fun onRightClick(dialog: Dialog) {
						dialog.dismiss()
					}
				})
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			param1 = it.getString(ARG_PARAM1)
			param2 = it.getString(ARG_PARAM2)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_restore_video, container, false)
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		mHeadBar.leftView.onClick {
			mTipsDialog.showDialog(childFragmentManager)
		}
		mHeadBar.rightView.text = "已恢复"
		mHeadBar.rightView.setOnClickListener {
			NavHostFragment.findNavController(this)
					.navigate(R.id.action_main_frag_to_restoredVideoFragment)
		}
		mCheckAllContainer.onClick {
			mSelectAllDialog.showDialog(childFragmentManager)
		}

		mPhotoRv.layoutManager = GridLayoutManager(context, 3)
		mPhotoRv.addItemDecoration(MyGridItemDecoration(context))
		mPhotoRv.adapter = restoreVideoBrowserAdapter

		// Subscribed before the scan starts so that FlushEvents posted during it are seen. It only
		// acts while the progress dialog is visible, and the subscription is tied to
		// lifecycleHelper.
		RxBus.toObservable(FlushEvent::class.java)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					if(mLoadingProcessDialog.isVisible){
						// Post-increment shows the current page and then advances it, e.g. 1 is
						// shown and page becomes 2.
						mLoadingProcessDialog.setProgress(page++)
						//更新文件数量
						mLoadingProcessDialog.setScannedCount(videos.size)
					}
				}.addTo(lifecycleHelper)

		// The whole scan runs synchronously inside this block on an io thread, so each onNext is
		// queued to the main thread. onComplete ends the stream once the walk returns.
		Observable.create<List<ImageItem>> {
			mLoadingProcessDialog.showLoading()
			// Dismissing the progress dialog does not stop the scan by itself. Instead it opens a
			// second dialog asking whether to quit.
			mLoadingProcessDialog.setDismissCallback(object : LoadingProgressDialog.OnDismissCallback {
				override fun onDismiss(dialog: Dialog) {
					TipsDialog.newInstance()
							.setContent("数据正在扫描中，是否要退出扫描？")
							.setLeftText("退出扫描")
							.setLeftColor(R.color.common_gray)
							.setRightText("继续扫描")
							.setRightColor(R.color.common_blue_light)
							.setOnClickListener(object : TipsDialog.OnClickListener {
								override fun onLeftClick(dialog2: Dialog) {
									// The flag is set first so the io walk stops at its next
									// check. Completing the stream then runs the completion
									// handler, which closes the progress dialog.
									scanCancelled = true
									it.onComplete()
									dialog.dismiss()
									dialog2.dismiss()
								}

								override fun onRightClick(dialog: Dialog) {
									dialog.dismiss()
								}
							})
							.showDialog(childFragmentManager)
				}
			})
			// Scans only while the list is empty. With items already present, the block completes
			// without emitting anything.
			if (videos.size == 0) {
				scanCancelled = false
				val sd = Environment.getExternalStorageDirectory()
				val rootDirStr = "${sd.absolutePath}/tencent/MicroMsg"
				val rootDir = File(rootDirStr)
				if (rootDir.exists() && rootDir.isDirectory) {
					rootDir.listFiles().orEmpty().forEach { subRootFile ->
						Log.i("aaa", subRootFile.name)
						// Only directories whose names are exactly 32 characters are entered, and
						// for such a folder X only X/video is walked.
						if (subRootFile.isDirectory && subRootFile.name.length == 32) {
							//视屏存储路径为 <32位目录>/video/*.mp4
							//同一路径下 ,存放两个文件 一个mp4视频文件,一个是.jpg图片作为缩略图的
							//同名缩略图存在时不去读取视频帧,节省读取时间
							val videoDirPath = subRootFile.absolutePath + "/video"
							val videoDir = File(videoDirPath)
							if (videoDir.exists()) {
								scanFiles(it, videoDir.absolutePath)
							}
						}
					}
				}
			}
			it.onComplete()
		}.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ list ->
					restoreVideoBrowserAdapter.setItems(list.toMutableList())
					mHeadBar.titleView.text = "所有视频(${list.size})"

					if(mLoadingProcessDialog.isVisible){
						// videos.size is read at delivery and can exceed list.size if the io
						// thread has added more. At sizes 10, 20, 30 the page is pre-incremented
						// before being shown.
						if(videos.size % 10 == 0){
							mLoadingProcessDialog.setProgress(++page)
						}
						//更新文件数量
						mLoadingProcessDialog.setScannedCount(videos.size)
					}

				}, Consumer<Throwable> {
					// An error and normal completion both close the progress dialog.
					mLoadingProcessDialog.dismissDialog()
				}, Action {
					mLoadingProcessDialog.dismissDialog()
				}).addTo(lifecycleHelper)

		restoreVideoBrowserAdapter.setItemClickListener(object : RestoreVideoBrowserAdapter.CheckBoxListener {
			override fun onItemChecked(position: Int) {
				// position indexes videos directly, so the adapter's order must match videos.
				// sortVideos keeps them aligned by passing videos itself.
				videos[position].isSelected = !videos[position].isSelected
				restoreVideoBrowserAdapter.notifyDataSetChanged()
				val checkedItems = videos.filter { it.isSelected }
				// The select-all box mirrors whether every video is selected: 5 of 5 checks it, 4
				// of 5 clears it, and an empty list gives 0 == 0, which checks it.
				mAllCheckBox.isChecked = videos.size == checkedItems.size
			}
		})

		mRestore.onClick {
			// The selection is snapshotted at click time, so later toggles don't change what this
			// restore copies.
			val list = videos.filter { it.isSelected }
			if (list.isEmpty()) {
				context.toast("请选择需要恢复的视频！")
			} else {
				// User types 1 and 3 restore here. Every other type is sent to the pay fragment
				// with param1 set to "2".
				if (UserManager.getInstance().userType == 1
						|| UserManager.getInstance().userType == 3) {
					// Copied on the io thread, so a large selection doesn't hold up the screen.
					Observable.fromCallable {
						list.forEach {
							// Each selected file is passed to FileUtils.saveFile with the mp4
							// extension and the application's restore path. The toast afterwards
							// reports the number selected.
							FileUtils.saveFile(it.path, "mp4",
									BaseApplication
											.getInstance().restorePath)
						}
					}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
							.subscribe { context.toast("本次恢复${list.size}个视频") }.addTo(lifecycleHelper)

					// Recorded right after subscribing, before the copy has finished.
					CensusReporter.recordCensus(CensusReporter.buttonType, "mRestoreVideo", "")
				} else {
					val data = Bundle()
					data.putString("param1", "2")
					NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_payFragment, data)

					CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_restore_video")
				}
			}
		}

		// The time header alternates 2, 1, 2 on repeated taps. From any other state it goes to
		// time descending (2), and from 2 it goes to ascending (1). The size arrows are reset
		// first.
		mTimeContainer.onClick {
			mSizeLabel.setTextColor(ContextCompat.getColor(context, R.color.common_black))
			mTimeLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
			mSizeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up))
			mSizeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down))
			when (sortType) {
				0, 1, 3, 4 -> {
					sortType = 2
					mTimeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up))
					mTimeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down_selected))
				}
				2 -> {
					sortType = 1
					mTimeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up_selected))
					mTimeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down))
				}
				else -> {
				}
			}

			sortVideos(sortType)
		}

		// The size header alternates 4, 3, 4 in the same way: descending first, then ascending on
		// the next tap.
		mSizeContainer.onClick {
			mTimeLabel.setTextColor(ContextCompat.getColor(context, R.color.common_black))
			mSizeLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
			mTimeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up))
			mTimeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down))
			when (sortType) {
				0, 1, 2, 3 -> {
					sortType = 4
					mSizeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up))
					mSizeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down_selected))
				}
				4 -> {
					sortType = 3
					mSizeAsc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_up_selected))
					mSizeDesc.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_down))
				}
				else -> {
				}
			}

			sortVideos(sortType)
		}
	}

	override fun onResume() {
		super.onResume()
		// Focus is re-requested on every resume so the root view receives key events. Back key
		// down shows the leave dialog and is consumed, while key up and all other keys fall
		// through.
		view!!.apply {
			isFocusableInTouchMode = true
			requestFocus()
			setOnKeyListener { _, keyCode, event ->
				if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					mTipsDialog.showDialog(childFragmentManager)
					true
				} else {
					false
				}
			}
		}
	}


	override fun onDestroy() {
		super.onDestroy()
		mediaMetadataRetriever.release()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	private fun toggleAllChecked() {
		mAllCheckBox.isChecked = !mAllCheckBox.isChecked
		videos.forEach {
			it.isSelected = mAllCheckBox.isChecked
		}
		restoreVideoBrowserAdapter.notifyDataSetChanged()
	}


	/**
	 * Depth-first walk that recurses into every child that is not an mp4 file. Each mp4 found
	 * becomes an unselected ImageItem holding its path, modified time, byte length and thumbnail.
	 * A same-named .jpg beside it is decoded as the thumbnail; otherwise a frame is extracted, and
	 * videos with no extractable frame are skipped. After each add the whole list is emitted.
	 */
	private fun scanFiles(emitter: ObservableEmitter<List<ImageItem>>, path: String) {
		val dir = File(path)
		if (dir.isDirectory) {
			// 获取当前目录下的文件和子目录
			val children = dir.listFiles() ?: return

			if (scanCancelled) {
				return
			}

			children.forEach { child ->
				if (child.isFile && child.name.endsWith("mp4")) {
					// replace acts on every occurrence in the full path, e.g. /a/x.mp4 becomes
					// /a/x.jpg.
					val thumbnailPath = child.absolutePath.replace(".mp4", ".jpg")
					val thumbnailFile = File(thumbnailPath)
					if (thumbnailFile.exists()) {
						val thumbnail = BitmapFactory.decodeFile(thumbnailPath)
						videos.add(ImageItem(false, child.absolutePath, child.lastModified(), child.length(), thumbnail, View.VISIBLE, View.INVISIBLE))
						emitter.onNext(videos)
					} else {
						val bitmap = loadVideoThumbnail(child.absolutePath)
						if (bitmap != null) {
							videos.add(ImageItem(false, child.absolutePath, child.lastModified(), child.length(), bitmap, View.VISIBLE, View.INVISIBLE))
							emitter.onNext(videos)
						}
					}
				} else {
					if (scanCancelled) {
						return
					}
					scanFiles(emitter, child.absolutePath)
				}
			}
		} else {
			// Non-directory paths land here, including the non-mp4 files passed down by the
			// recursion above. Only names ending in mp4 produce an item.
			if (scanCancelled) {
				return
			}
			if (dir.name.endsWith("mp4")) {
				Log.e("视屏地址： ", dir.absolutePath)
				val thumbnailPath = dir.absolutePath.replace(".mp4", ".jpg")
				val thumbnailFile = File(thumbnailPath)
				if (thumbnailFile.exists()) {
					val thumbnail = BitmapFactory.decodeFile(thumbnailPath)
					videos.add(ImageItem(false, dir.absolutePath, dir.lastModified(), dir.length(), thumbnail, View.VISIBLE, View.INVISIBLE))
					emitter.onNext(videos)
				} else {
					//加载视频缩略图
					val bitmap = loadVideoThumbnail(dir.absolutePath)
					if (bitmap != null) {
						videos.add(ImageItem(false, dir.absolutePath, dir.lastModified(), dir.length(), bitmap, View.VISIBLE, View.INVISIBLE))
						emitter.onNext(videos)
					}
				}
			}
		}
	}

	/**
	 * Returns the retriever's default frame cut down to 320 by 320, or null on any exception while
	 * opening or reading the file. It is called only from scanFiles, on the scan thread.
	 */
	private fun loadVideoThumbnail(path: String): Bitmap? {
		return try {
			mediaMetadataRetriever.setDataSource(path)
			// Scaled down to a grid cell's size, so many videos don't hold full frames in memory.
			ThumbnailUtils.extractThumbnail(mediaMetadataRetriever.frameAtTime, 320, 320)
		} catch (e: Exception) {
			e.printStackTrace()
			null
		}
	}

	/**
	 * sortedWith returns a new list, which is copied back into videos in place so the same object
	 * keeps backing selection and restore. For example, sizes 5, 2, 9 with type 4 become 9, 5, 2.
	 */
	private fun sortVideos(type: Int) {
		val list = when (type) {
			//时间升序
			1 -> {
				videos.sortedWith(Comparator { p0, p1 ->
					p0.modified.compareTo(p1.modified) //升序
				})
			}
			//时间降序
			2 -> {
				videos.sortedWith(Comparator { p0, p1 ->
					p1.modified.compareTo(p0.modified) //降序
				})
			}
			//大小升序
			3 -> {
				videos.sortedWith(Comparator { p0, p1 ->
					p0.size.compareTo(p1.size) //升序
				})
			}
			//大小降序
			4 -> {
				videos.sortedWith(Comparator { p0, p1 ->
					p1.size.compareTo(p0.size) //降序
				})
			}
			else -> videos
		}
		videos.clear()
		videos.addAll(list)
		// The live list is passed itself here, unlike the scan path, which passes a copy.
		restoreVideoBrowserAdapter.setItems(videos)
	}

	companion object {
		private val ARG_PARAM1 = "param1"
		private val ARG_PARAM2 = "param2"
	}

}
