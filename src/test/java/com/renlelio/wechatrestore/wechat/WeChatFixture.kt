/*
 * Builds the data the wechat tests read: an encrypted SQLCipher-1 database with one small account
 * (eight rcontact rows, a chat room, 75 messages), plus MIUI and Huawei backup files. Each backup
 * packs a fresh copy of that database with two shared-prefs files naming the UIN and IMEI.
 * openAccount chains these: it writes the MIUI backup under the app's root, then walks the UI from
 * the Home entry to the backup list and into the account. The other helpers find shown views by id
 * name, tap a row inside a list and search nested fragment managers.
 */
package com.renlelio.wechatrestore.wechat

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.AppRule
import com.renlelio.wechatrestore.waitFor
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.robolectric.RuntimeEnvironment
import org.sqlite.mc.SQLiteMCSqlCipherConfig
import java.io.File
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

/** Test data (an encrypted EnMicroMsg.db, MIUI and Huawei backups of it) and view look-ups for the wechat tests. */
object WeChatFixture {
    const val UIN = "1234567"
    const val IMEI = "123456789012345"
    const val KEY = "3946621" // md5(IMEI + UIN)[0, 7)
    const val ACCOUNT = "8c6823a0ac2e55ed3a3832bb7610d5e1" // md5("mm" + UIN)
    /**
     * Folder name of the backup in both layouts, and the text openAccount taps in the backup list.
     */
    const val BACKUP = "20240101_120000"
    const val T = 1_600_000_000_000L

    /**
     * database() splits this on a semicolon followed by a line break, so each statement but the
     * last must end that way; the semicolons in the memberlist value are not split on only because
     * no line break follows them.
     */
    private const val SCHEMA = """
        CREATE TABLE rcontact (username TEXT PRIMARY KEY, alias TEXT DEFAULT '', conRemark TEXT DEFAULT '', nickname TEXT DEFAULT '', type INTEGER DEFAULT 0);
        CREATE TABLE img_flag (username TEXT PRIMARY KEY, imgflag INTEGER, lastupdatetime INTEGER, reserved1 TEXT, reserved2 TEXT);
        CREATE TABLE chatroom (chatroomname TEXT PRIMARY KEY, memberlist TEXT, displayname TEXT DEFAULT '', roomowner TEXT);
        CREATE TABLE message (msgId INTEGER PRIMARY KEY, msgSvrId INTEGER, type INTEGER, status INTEGER, isSend INTEGER, createTime INTEGER, talker TEXT, content TEXT, imgPath TEXT, talkerId INTEGER);
        CREATE TABLE userinfo (id INTEGER PRIMARY KEY, type INTEGER, value TEXT);
        CREATE TABLE MediaDuplication (md5 TEXT, size INTEGER, path TEXT, createTime INTEGER, remuxing TEXT, status INTEGER);
        CREATE TABLE EmojiInfo (md5 TEXT PRIMARY KEY, catalog INTEGER, type INTEGER, size INTEGER, cdnUrl TEXT);
        INSERT INTO rcontact VALUES ('wxid_a', 'alice_wx', '', 'Alice', 1), ('wxid_b', '', '老王', 'Bob', 0),
            ('wxid_c', '', '', 'Carol', 1), ('wxid_d', '', '', 'Dave', 1), ('123@chatroom', '', '', '', 2),
            ('wxid_m', '', '', 'Member', 4), ('gh_news', '', '', '新闻', 1), ('filehelper', '', '', '文件传输助手', 1);
        INSERT INTO chatroom VALUES ('123@chatroom', 'wxid_a;wxid_b;wxid_m', '家庭群', 'wxid_a');
        INSERT INTO userinfo VALUES (2, 0, 'wxid_self'), (4, 0, '我自己'), (6, 0, '13800000000');
        INSERT INTO MediaDuplication VALUES ('bigmd5', 100, '/data/big.jpg', 0, '', 0);
        INSERT INTO EmojiInfo VALUES ('emo1', 0, 0, 0, 'https://cdn.example/emo1.gif')"""

    /**
     * A message's talkerId is its talker's index here plus one, e.g. wxid_c gives 3; a talker not
     * in this list would get 0.
     */
    private val TALKERS = listOf("wxid_a", "wxid_b", "wxid_c", "wxid_d", "123@chatroom", "gh_news", "wxid_m", "filehelper")

    /** type, isSend, seconds after T, talker, content, imgPath */
    private val MESSAGES = listOf(
        listOf(1, 0, 1, "wxid_a", "hello old", ""),
        listOf(1, 1, 2, "wxid_a", "reply", ""),
        listOf(34, 0, 3, "wxid_a", "wxid_a:4500:0\n", "voicefile1"),
        listOf(3, 0, 4, "wxid_a", "<msg><img md5=\"bigmd5\" cdnthumbheight=\"120\" cdnthumbwidth=\"90\"/></msg>", "THUMBNAIL_DIRPATH://th_abcdef123"),
        listOf(43, 1, 5, "wxid_a", "", "vid001"),
        listOf(1, 0, 6, "wxid_a", "newest hello world", ""),
        listOf(1, 0, 7, "wxid_b", "from bob", ""),
        listOf(47, 0, 7, "wxid_c", "wxid_c:0:0\n", "emo1"),
        listOf(1, 0, 8, "wxid_c", "carol text", ""),
        listOf(1, 1, 9, "wxid_d", "dave text", ""),
        listOf(1, 1, 9, "123@chatroom", "hi all", ""),
        listOf(1, 0, 10, "123@chatroom", "wxid_b:\n大家好", ""),
        listOf(1, 0, 11, "gh_news", "news", ""),
        listOf(1, 0, 12, "wxid_m", "member says", ""),
        listOf(1, 1, 13, "filehelper", "note", "")) + (1..60).map { listOf(1, 0, -it, "wxid_d", "old $it", "") }

    /** A SQLCipher-1 EnMicroMsg.db with the test account, keyed with key. */
    fun database(file: File, key: String = KEY): File {
        file.parentFile.mkdirs()
        // Opening through the SQLCipher-1 default config with key encrypts everything written to
        // the file; use closes the connection once the rows are in.
        SQLiteMCSqlCipherConfig.getV1Defaults().withKey(key).build().createConnection("jdbc:sqlite:" + file.path).use { c ->
            c.createStatement().use { s -> SCHEMA.split(";\n").forEach { s.execute(it) } }
            // Each row gets msgId i+1 and createTime T + seconds*1000 + i, so rows in the same
            // second keep list order: wxid_b's text (i=6) is T+7006 and wxid_c's emoji T+7007. The
            // 60 extra wxid_d rows fall before T, e.g. i=15 at T-985.
            c.prepareStatement("INSERT INTO message (msgId, type, isSend, createTime, talker, content, imgPath, talkerId) VALUES (?,?,?,?,?,?,?,?)").use { p ->
                MESSAGES.forEachIndexed { i, m ->
                    listOf(i + 1, m[0], m[1], T + (m[2] as Int) * 1000L + i, m[3], m[4], m[5], TALKERS.indexOf(m[3]) + 1)
                            .forEachIndexed { j, v -> p.setObject(j + 1, v) }
                    p.executeUpdate()
                }
            }
        }
        return file
    }

    /**
     * Kept in insertion order so the database entry is written first; each call encrypts a fresh
     * temp copy with key and reads it whole into memory.
     */
    private fun archive(prefix: String, micro: String, key: String) = linkedMapOf(
            "$prefix$micro/$ACCOUNT/EnMicroMsg.db" to database(File.createTempFile("EnMicroMsg", ".db"), key).readBytes(),
            "${prefix}shared_prefs/app_brand_global_sp.xml" to
                    "<?xml version='1.0' encoding='utf-8'?>\n<map><set name=\"uin_set\"><string>$UIN</string></set></map>".toByteArray(),
            "${prefix}shared_prefs/DENGTA_META.xml" to
                    "<?xml version='1.0' encoding='utf-8'?>\n<map><string name=\"IMEI_DENGTA\">$IMEI</string></map>".toByteArray())

    /**
     * Each entry's size is set before its bytes go in, because the tar header holds it and
     * commons-compress refuses to write past it; use finishes the archive and closes out as well.
     */
    private fun tar(out: OutputStream, entries: Map<String, ByteArray>) = TarArchiveOutputStream(out).use { tar ->
        entries.forEach { (name, data) ->
            tar.putArchiveEntry(TarArchiveEntry(name).apply { size = data.size.toLong() })
            tar.write(data)
            tar.closeArchiveEntry()
        }
    }

    /** MIUI: a header, then an Android backup stream holding a zlib-deflated tar. */
    fun miuiBackup(sdcard: File, key: String = KEY) {
        val bak = File(sdcard, "MIUI/backup/AllBackup/$BACKUP/微信(com.tencent.mm).bak")
        bak.parentFile.mkdirs()
        bak.outputStream().use { out ->
            out.write("MIUI BACKUP\n2\ncom.tencent.mm\n微信\n-1\n0\nANDROID BACKUP\n5\n1\nnone\n".toByteArray())
            // The ANDROID BACKUP lines just written mean format version 5, compressed and not
            // encrypted, so the tar is zlib-deflated; closing the tar also finishes the deflater
            // and closes out.
            tar(DeflaterOutputStream(out), archive("apps/com.tencent.mm/", "r/MicroMsg", key))
        }
    }

    /** Huawei KoBackup: a plain tar. */
    fun huaweiBackup(sdcard: File) {
        // Unlike the MIUI file, this one has no header and no compression, always uses KEY, and
        // has no r/ level in its paths.
        val file = File(sdcard, "Huawei/Backup/backupFiles/$BACKUP/com.tencent.mm.tar")
        file.parentFile.mkdirs()
        tar(file.outputStream(), archive("com.tencent.mm/", "MicroMsg", KEY))
    }

    /** Launches the app on the ROM's phone and goes Home entry -> tip -> begin backup -> backup list. */
    fun openBackupList(app: AppRule, rom: String, entry: String = "mMessageBtn"): Activity {
        // Passes the test root, the folder openAccount writes its MIUI backup under.
        val activity = app.launch(rom, app.root)
        for (key in listOf(entry, "mToNext", "mViewBackup")) AppDriver.tap(key)
        return activity
    }

    /** With a MIUI backup, goes from the Home entry through the backup list to the backup's account; waits until it is loaded. */
    fun openAccount(app: AppRule, entry: String, loaded: () -> Boolean): Activity {
        miuiBackup(app.root)
        val activity = openBackupList(app, "miui", entry)
        AppDriver.tap(BACKUP)
        // 我自己 is the nickname in the fixture's userinfo table (id 4), so this waits until the app
        // shows the account from the backup's database.
        waitFor { AppDriver.find("我自己") != null }
        AppDriver.tap("我自己")
        waitFor(loaded)
        return activity
    }

    /** The topmost window: the newest dialog, else the activity. */
    fun top(): View = AppDriver.windows().last()

    /** Shown views with id name idName under root (the activity's window if null), in layout order. */
    fun views(idName: String, root: View? = null): List<View> {
        val app = RuntimeEnvironment.getApplication()
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        val found = mutableListOf<View>()
        fun walk(v: View) {
            // A hidden view ends the walk for its whole subtree, so views in hidden parts are left
            // out.
            if (!v.isShown) return
            if (v.id == id) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root ?: AppDriver.windows().first())
        return found
    }

    fun texts(idName: String, root: View? = null) = views(idName, root).map { (it as TextView).text.toString() }

    /** Taps the row showing text inside the list with id name list (so equal texts elsewhere are not hit). */
    fun tapIn(list: String, text: String) {
        // all() takes every descendant of each list, shown or not; first throws
        // NoSuchElementException when no TextView has exactly this text.
        val row = views(list).flatMap { all(it) }
                .first { it is TextView && it.text.toString() == text }
        var target: View = row
        // The text may not take clicks itself, so the nearest clickable ancestor, such as the row,
        // gets the click; if none is clickable, the topmost View reached gets it.
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        AppDriver.idle(800)
    }

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** The last added fragment of type cls anywhere in the activity. */
    fun <T : Fragment> fragment(activity: Activity, cls: Class<T>): T? =
            fragments((activity as FragmentActivity).supportFragmentManager).filterIsInstance(cls).lastOrNull { it.isAdded }

    /**
     * Depth first, with each fragment before its children, so lastOrNull in fragment() picks the
     * latest match in that order; null entries in a manager's list are dropped.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.filterNotNull().flatMap { listOf(it) + fragments(it.childFragmentManager) }
}
