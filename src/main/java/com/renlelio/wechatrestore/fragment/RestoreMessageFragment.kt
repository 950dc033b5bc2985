package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.BackupListAdapter
import com.renlelio.wechatrestore.adapter.BaseRecyclerViewAdapter
import com.renlelio.wechatrestore.adapter.ResultAdapter
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.database.WeChatDbReader
import com.renlelio.wechatrestore.utils.LoadingDialog
import com.renlelio.wechatrestore.utils.Md5Utils
import com.renlelio.wechatrestore.utils.RomUtils
import com.renlelio.wechatrestore.utils.XmlUtils
import com.renlelio.wechatrestore.utils.addTo
import com.renlelio.wechatrestore.utils.toast
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_restore_message.*
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.util.zip.InflaterInputStream

/**
 * The backup list (restore_message_frag): lists this ROM's WeChat backups, opens the chosen one's
 * accounts and hands the tapped account on by restoreType (1 messages, 2 friends).
 */
class RestoreMessageFragment : BaseFragment() {

    private val backupAdapter by lazy { BackupListAdapter(context) }
    private val resultAdapter by lazy { ResultAdapter(context) }
    private val loadingDialog by lazy { LoadingDialog.createWithText(childFragmentManager, "正在读取备份") }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_restore_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = backupAdapter
        mResultRv.layoutManager = LinearLayoutManager(context)
        mResultRv.adapter = resultAdapter
        val backups = findBackups()
        mEmptyTv.visibility = if (backups.isEmpty()) View.VISIBLE else View.GONE
        backupAdapter.setItems(backups)
        backupAdapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<Any> {
            override fun onItemClick(item: Any, position: Int, view: View) {
                openBackup(item as File)
            }
        })
        resultAdapter.setItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener<Map<String, String>> {
            override fun onItemClick(item: Map<String, String>, position: Int, view: View) {
                val bundle = Bundle()
                bundle.putString("param1", item["key"])
                bundle.putString("param2", item["name"])
                val action = if (UserManager.getInstance().restoreType == 2) R.id.action_restore_message_frag_to_restore_friend_frag
                else R.id.action_restore_message_frag_to_weChatFragment
                NavHostFragment.findNavController(this@RestoreMessageFragment).navigate(action, bundle)
            }
        })
    }

    /** Backup folders holding a WeChat archive, newest first. */
    private fun findBackups(): List<File> {
        val root = Environment.getExternalStorageDirectory()
        val dir = when {
            RomUtils.isMiui() -> File(root, "MIUI/backup/AllBackup")
            RomUtils.isEmui() -> File(root, "Huawei/Backup/backupFiles")
            RomUtils.isOppo() -> File(root, "Backup/Data")
            RomUtils.isFlyme() -> File(root, "backup")
            else -> return emptyList()
        }
        return dir.listFiles().orEmpty().filter { archiveOf(it).isFile }
                .sortedWith(compareByDescending<File> { archiveOf(it).lastModified() }.thenByDescending { it.name })
    }

    private fun archiveOf(dir: File) = File(dir, if (RomUtils.isMiui()) "微信(com.tencent.mm).bak" else "com.tencent.mm.tar")

    private fun openBackup(dir: File) {
        loadingDialog.showLoading()
        Observable.create<List<Map<String, String>>> { emitter ->
            val out = File(context.filesDir, "backup/" + dir.name)
            out.deleteRecursively()
            val files = unpack(archiveOf(dir), out)
            val uinXml = files.firstOrNull { it.name == "app_brand_global_sp.xml" }
            val imeiXml = files.firstOrNull { it.name == "DENGTA_META.xml" }
            val accounts = mutableListOf<Map<String, String>>()
            if (uinXml != null && imeiXml != null) {
                val imei = XmlUtils.readImei(context, imeiXml.path)
                XmlUtils.readStringResources(uinXml.path).distinct().forEach { uin ->
                    val db = files.firstOrNull { it.path.endsWith("MicroMsg/" + Md5Utils.md5("mm$uin") + "/EnMicroMsg.db") }
                    if (db != null) {
                        val key = dir.name + "#" + uin + "user.db"
                        val copy = db.copyTo(File(out, uin + "user.db"), true)
                        val reader = WeChatDbReader(uin, context, copy.path, Md5Utils.md5(imei + uin).substring(0, 7))
                        val info = reader.selfInfo
                        if (info.isNotEmpty()) {
                            BaseApplication.dbReaders[key] = reader
                            val row = hashMapOf("nickname" to "", "phone" to "", "id" to "", "headimg" to "", "key" to key, "name" to dir.name)
                            info.forEach { (k, v) -> if (v != null) row[k] = v }
                            accounts.add(row)
                        }
                    }
                }
            }
            emitter.onNext(accounts)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingDialog.dismissLoading()
                    if (it.isEmpty()) context.toast("未读取到微信账号：密码错误或备份中没有微信数据")
                    resultAdapter.setItems(it)
                }, {
                    loadingDialog.dismissLoading()
                    context.toast("读取备份失败")
                })
                .addTo(lifecycleHelper)
    }

    /** Writes the archive's EnMicroMsg.db files and the two prefs files under out; returns them. */
    private fun unpack(archive: File, out: File): List<File> {
        val wanted = listOf("EnMicroMsg.db", "app_brand_global_sp.xml", "DENGTA_META.xml")
        val files = mutableListOf<File>()
        TarArchiveInputStream(if (archive.name.endsWith(".bak")) openBak(archive) else archive.inputStream().buffered()).use { tar ->
            var entry = tar.nextTarEntry
            while (entry != null) {
                if (!entry.isDirectory && entry.name.substringAfterLast('/') in wanted && !entry.name.contains("..")) {
                    val target = File(out, entry.name)
                    target.parentFile.mkdirs()
                    target.outputStream().use { tar.copyTo(it) }
                    files.add(target)
                }
                entry = tar.nextTarEntry
            }
        }
        return files
    }

    /** Skips the .bak header lines and the Android backup header; the rest is a deflated tar. */
    private fun openBak(file: File): InputStream {
        val input = file.inputStream().buffered()
        while (readLine(input) != "ANDROID BACKUP") {
        }
        repeat(3) { readLine(input) }
        return InflaterInputStream(input)
    }

    private fun readLine(input: InputStream): String {
        val bytes = ByteArrayOutputStream()
        var b = input.read()
        while (b != -1 && b != '\n'.toInt()) {
            bytes.write(b)
            b = input.read()
        }
        if (b == -1 && bytes.size() == 0) throw EOFException()
        return String(bytes.toByteArray())
    }
}
