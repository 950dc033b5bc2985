/*
 * Shows a backup start screen. On view creation it hides a video button, starts a background HTTP
 * check whose JSON reply decides whether the button comes back, and fills a ViewPager with help
 * images from an assets folder that matches the detected ROM. The network thread hands the
 * response body to MessageHandler, which runs onVideoCheckResult on the handler's thread so view
 * changes happen there. Three buttons go through onClick to navigation actions, and the video
 * button opens VideoPlayerActivity with a ROM-specific URL. The bitmaps list is shared by the
 * pager adapter and the page-change listener, which uses its size to find the last page.
 */
package com.renlelio.wechatrestore.fragment

import android.annotation.SuppressLint
import android.content.res.AssetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.navigation.fragment.NavHostFragment

import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.VideoPlayerActivity
import com.renlelio.wechatrestore.utils.DepthPageTransformer
import com.renlelio.wechatrestore.utils.RomUtils
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.requireView
import com.zhonghua.gallerydemo.IntrouceViewpagerAdapter

import java.io.IOException

import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 *
 */
class BeginBackupFragment : BaseFragment() , View.OnClickListener {

    /**
     * Argument keys read back in onCreate; they hold the plain strings "param1" and "param2".
     */
    companion object {
        // the fragment initialization parameters
        private var keyParam1 : String ?= "param1"
        private var keyParam2 : String ?= "param2"
    }

    /**
     * Filled from the fragment arguments in onCreate and not read anywhere else in this class.
     */
    private var firstArg : String ?= null
    private var secondArg : String ?= null
    /**
     * Help images decoded in onViewCreated and read by both the pager adapter and the page
     * listener; the list is cleared first so a recreated view does not add a second copy.
     */
    private val bitmaps = mutableListOf<Bitmap>()

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * results posted from checkVideoExist's worker thread are handled there.
     */
    private val handler = MessageHandler()

    @SuppressLint("HandlerLeak")
    private inner class MessageHandler : Handler(){
        override fun handleMessage(msg: Message) {
            // Code 7 is the only handled value and matches what checkVideoExist sets; any other
            // what is ignored.
            when(msg.what){
                7 -> {
                    onVideoCheckResult(msg.obj.toString())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            firstArg = it.getString(keyParam1)
            secondArg = it.getString(keyParam2)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_begin_backup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Stays hidden until the reply handled in onVideoCheckResult says to show it.
        requireView().findViewById<TextView>(R.id.mVideoBtn).setVisibility(View.GONE)
        checkVideoExist()
        requireView().findViewById<TextView>(R.id.mVideoBtn).onClick {
            // The first matching ROM check wins; on any other ROM the path is an empty string.
            val videoPath = when {
                RomUtils.isMiui() -> {
                    "https://media.example/video/miui.mp4"
                }
                RomUtils.isEmui() -> {
                    "https://media.example/video/emui.mp4"
                }
                RomUtils.isOppo() -> {
                    "https://media.example/video/oppo.mp4"
                }
                RomUtils.isFlyme() -> {
                    "https://media.example/video/flyme.mp4"
                }
                else -> {
                    ""
                }
            }
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("path", videoPath)
            intent.putExtra("showTitle", true)
            startActivity(intent)
        }
        requireView().findViewById<Button>(R.id.mBackupIntroduce).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.mViewBackup).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.mCommonQuestion).setOnClickListener(this)

        // Each ROM reads its own help folder. MIUI keeps files ending in png and the others keep
        // jpg, matched by suffix, so "step1.png" in help/miui is loaded as help/miui/step1.png.
        // Files that fail to load or decode are skipped, and if no ROM matches, the list stays
        // empty.
        val manager = context.assets
        bitmaps.clear()
        when {
            RomUtils.isMiui() -> {
                val files = manager.list("help/miui")
                val fileList = files.filter { it.endsWith("png") }
                fileList.forEach {
                    val bitmap = loadBitmap(manager, "help/miui/$it")
                    bitmap?.let { it1 -> bitmaps.add(it1) }
                }
            }
            RomUtils.isEmui() -> {
                val files = manager.list("help/emui")
                val fileList = files.filter { it.endsWith("jpg") }
                fileList.forEach {
                    val bitmap = loadBitmap(manager, "help/emui/$it")
                    bitmap?.let { it1 -> bitmaps.add(it1) }
                }
            }
            RomUtils.isOppo() -> {
                val files = manager.list("help/oppo")
                val fileList = files.filter { it.endsWith("jpg") }
                fileList.forEach {
                    val bitmap = loadBitmap(manager, "help/oppo/$it")
                    bitmap?.let { it1 -> bitmaps.add(it1) }
                }
            }
            RomUtils.isFlyme() -> {
                val files = manager.list("help/flyme")
                val fileList = files.filter { it.endsWith("jpg") }
                fileList.forEach {
                    val bitmap = loadBitmap(manager, "help/flyme/$it")
                    bitmap?.let { it1 -> bitmaps.add(it1) }
                }
            }
        }

        // No overscroll glow, three pages kept on each side of the current one, the depth
        // transform with reversed drawing order, and 5 px between pages.
        requireView().findViewById<ViewPager>(R.id.mViewPage).overScrollMode = ViewPager.OVER_SCROLL_NEVER
        requireView().findViewById<ViewPager>(R.id.mViewPage).offscreenPageLimit = 3
        requireView().findViewById<ViewPager>(R.id.mViewPage).setPageTransformer(true, DepthPageTransformer())
        requireView().findViewById<ViewPager>(R.id.mViewPage).pageMargin = 5

        // The adapter gets the same bitmaps list built above, so its page count is the number of
        // decoded images.
        requireView().findViewById<ViewPager>(R.id.mViewPage).adapter = IntrouceViewpagerAdapter(bitmaps, context)
        requireView().findViewById<ViewPager>(R.id.mViewPage).currentItem = 0
        requireView().findViewById<ViewPager>(R.id.mViewPage).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The first page hides the previous arrow, and the last page (index bitmaps.size-1)
            // hides the next arrow. For example, with 4 images, position 3 shows only the previous
            // arrow, and positions 1 and 2 show both.
            override fun onPageSelected(position: Int) {
                if (position == 0){
                    requireView().findViewById<ImageView>(R.id.mPrevIv).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.mNextIv).visibility = View.VISIBLE
                } else if (position == bitmaps.size-1){
                    requireView().findViewById<ImageView>(R.id.mPrevIv).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.mNextIv).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(R.id.mPrevIv).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.mNextIv).visibility = View.VISIBLE
                }
            }
        })
    }

    @SuppressLint("MissingPermission")
    private fun checkVideoExist(){
        // The request runs on a new thread. Only a 200 status posts the body to the handler, any
        // exception is printed, and the connection manager is shut down in every case.
        Thread(object : Runnable{
            override fun run() {
                var httpClient = DefaultHttpClient()
                var httpGet = HttpGet("https://api.example/api/Validate/checkVideoExist")
                try {
                    var httpResponse = httpClient.execute(httpGet)
                    val statusLine = httpResponse.statusLine
                    if (statusLine.statusCode == 200) {
                        val result = EntityUtils.toString(httpResponse.entity, "utf-8")
                        val msg = Message()
                        msg.what = 7
                        msg.obj = result.toString()
                        handler.sendMessage(msg)
                    }
                } catch (e : java.lang.Exception){
                    e.printStackTrace()
                } finally {
                    httpClient.connectionManager.shutdown()
                }
            }
        }).start()
    }

    /**
     * 请求回调
     * @param response String
     */
    fun onVideoCheckResult(response : String){
        // The button shows only when the code is the string "200" and data.checkinfo is anything
        // but "hide", and any other code hides it. getString also turns a numeric 200 into "200".
        // view is null once the view is destroyed, so each lookup is guarded. Malformed JSON or a
        // missing key throws JSONException, which is printed and leaves the visibility unchanged.
        try {
            var json = JSONObject(response)
            var code = json.getString("code")
            if (code == "200"){
                var obj = json.getJSONObject("data")
                var info = obj.getString("checkinfo")
                if (info.toString() == "hide"){
                    if (view?.findViewById<TextView>(R.id.mVideoBtn) != null){
                        view?.findViewById<TextView>(R.id.mVideoBtn)?.visibility = View.GONE
                    }
                } else {
                    if (view?.findViewById<TextView>(R.id.mVideoBtn) != null){
                        view?.findViewById<TextView>(R.id.mVideoBtn)?.visibility = View.VISIBLE
                    }
                }
            } else {
                if (view?.findViewById<TextView>(R.id.mVideoBtn) != null){
                    view?.findViewById<TextView>(R.id.mVideoBtn)?.visibility = View.GONE
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Each button maps to one navigation action; the common-question action also passes param1 set
     * to "show".
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.mBackupIntroduce -> {
                NavHostFragment.findNavController(this)
                        .navigate(R.id.action_beginBackupFragment_to_backupIntroduceFragment)
            }
            R.id.mViewBackup -> {
                NavHostFragment.findNavController(this)
                        .navigate(R.id.action_beginBackupFragment_to_restore_message_frag)
            }
            R.id.mCommonQuestion -> {
                var bundle = Bundle()
                bundle.putString("param1", "show")
                NavHostFragment.findNavController(this).navigate(R.id.action_questionFragment, bundle)
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened. BitmapFactory also returns null for data it
     * cannot decode, which is why callers add only non-null results.
     */
    fun loadBitmap(assetManager : AssetManager, fileName : String) : Bitmap ?{
        var bitmap : Bitmap ?= null
        try {
            val inputStream = assetManager.open(fileName)
            bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close();
        } catch (e : IOException) {
            e.printStackTrace();
        }
        return bitmap
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
