/*
 * Opens a password-protected SQLCipher database in the constructor and turns its contact, chat
 * room, session and message tables into lists of string maps. Every public query first checks the
 * shared connection in the database field, so a failed open or an earlier close makes each method
 * return an empty list or map instead of throwing. getMessages is the main pipeline: it pages raw
 * message rows, attaches sender ids and head images via getContact and getSelfInfo, expands media
 * rows into model objects whose fields are merged into the same map, and masks text depending on
 * UserManager's user type. Media paths are built under external storage from an MD5 of "mm" plus
 * uin, so uin must match the account the database belongs to.
 */
package com.renlelio.wechatrestore.database;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.renlelio.wechatrestore.b.UserManager;
import com.renlelio.wechatrestore.model.EmojiData;
import com.renlelio.wechatrestore.model.GifData;
import com.renlelio.wechatrestore.model.ImageData;
import com.renlelio.wechatrestore.model.ShareData;
import com.renlelio.wechatrestore.model.VideoData;
import com.renlelio.wechatrestore.model.VoiceData;
import com.renlelio.wechatrestore.utils.Md5Utils;
import com.renlelio.wechatrestore.utils.StringUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * One instance owns one connection for its whole life; once close has run, the instance only
 * returns empty results and cannot reopen the file.
 */
public class WeChatDbReader {


    /**
     * 微信数据库
     */
    SQLiteDatabase database = null;

    /**
     * Account value passed to the constructor; the video, voice and thumbnail path builders hash
     * it with the "mm" prefix to name the per-account media directory.
     */
    String uin = "";
    /**
     * Read once per instance, because field initialisers run before the constructor body; every
     * built media path starts with this external storage root.
     */
    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * The native libraries must be loaded before openDatabase runs. Any failure, such as a wrong
     * password or a missing file, is logged and leaves database null, which isDatabaseOpen then
     * reports as closed for every later call.
     */
    public WeChatDbReader(String uin, Context context, String databasePath, String dbPassword) {
        this.uin = uin;
        try {
            Log.e("开始读取微信数据库：", databasePath);

            //加载SQLCipher本地库
            SQLiteDatabase.loadLibs(context);

            //读取db数据库
            database = SQLiteDatabase.openDatabase(databasePath, dbPassword, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS, new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    database.rawExecSQL("PRAGMA cipher_migrate;");
                }
            });
            Log.e("读取微信数据库完成：", databasePath);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("读取微信数据库失败：", e.getMessage());
            database = null;
        }
    }

    /**
     * 查询公众号列表
     *
     * @param page     页码，从1开始
     * @param pagerows 每页条数
     * @return 公众号列表
     */
    public List<Map<String, String>> getOfficialAccounts(int page, int pagerows) {
        // Lists rows whose username starts with "gh_" and does not end in "@app", sorted by type
        // and then by nickname descending.
        List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
        if (!isDatabaseOpen()) {
            return contacts;
        }
        try {


            // The offset is (page - 1) * pagerows, so page 3 with 20 rows gives "limit 40,20".
            // Page numbering therefore starts at 1.
            String sql = " select rcontact.username,rcontact.type,rcontact.nickname,img_flag.reserved2 from rcontact left join img_flag on rcontact.username = img_flag.username where rcontact.username like 'gh_%' and rcontact.username not like '%@app' order by rcontact.type asc,rcontact.nickname desc limit " + (page - 1) * pagerows + "," + pagerows;
            Log.i("sql", sql);

            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    String head = cursor.getString(cursor.getColumnIndex("reserved2"));
                    // Rows with an empty username are dropped, so a page can hold fewer than
                    // pagerows entries even when more rows exist.
                    if (StringUtils.isNotEmpty(username)) {
                        Map<String, String> contact = new HashMap<String, String>();
                        contact.put("username", username);
                        contact.put("type", type);
                        // conRemark is always the empty string for these rows, which keeps the map
                        // keys the same as for ordinary contacts.
                        contact.put("conRemark", "");
                        contact.put("nickname", nickname);
                        contact.put("headimg", head);
                        contacts.add(contact);
                    }
                }
            }

            cursor.close();
            return contacts;
        } catch (Exception e) {
            // A failing query is only logged, and the rows read before the failure are still
            // returned.
            e.printStackTrace();
        }
        return contacts;
    }


    /**
     * 查询群列表
     *
     * @param page     页码，从1开始
     * @param pagerows 每页条数
     * @return 群列表
     */
    public List<Map<String, String>> getChatrooms(int page, int pagerows) {
        // Starts from the chatroom table and left-joins rcontact and img_flag, so a room without a
        // matching contact row still appears, with null type and nickname.
        List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
        if (!isDatabaseOpen()) {
            return contacts;
        }
        try {


            String sql = "select rcontact.username,rcontact.type,rcontact.nickname,chatroom.displayname,img_flag.reserved2 from chatroom left join img_flag on chatroom.chatroomname = img_flag.username left join rcontact on chatroom.chatroomname = rcontact.username order by rcontact.type asc,rcontact.username desc limit " + (page - 1) * pagerows + "," + pagerows;
            Log.i("sql", sql);

            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String nick = cursor.getString(cursor.getColumnIndex("nickname"));
                    String displayname = cursor.getString(cursor.getColumnIndex("displayname"));
                    String head = cursor.getString(cursor.getColumnIndex("reserved2"));
                    if (StringUtils.isNotEmpty(username)) {
                        Map<String, String> contact = new HashMap<String, String>();
                        // A room with no nickname takes its displayname as the nickname.
                        if (StringUtils.isEmpty(nick)) nick = displayname;

                        contact.put("username", username);
                        contact.put("type", type);
                        contact.put("nickname", nick);
                        contact.put("conRemark", "");
                        contact.put("displayname", displayname);
                        contact.put("headimg", head);
                        contacts.add(contact);
                    }
                }
            }

            cursor.close();
            return contacts;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }


    /**
     * 查询type为4的联系人列表
     *
     * @param page     页码，从1开始
     * @param pagerows 每页条数
     * @return 联系人列表
     */
    public List<Map<String, String>> getGroupContacts(int page, int pagerows) {
        // Only rcontact rows whose type equals 4 are listed, ordered by nickname descending.
        List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
        if (!isDatabaseOpen()) {
            return contacts;
        }
        try {


            String sql = "select rcontact.username,rcontact.type,rcontact.nickname,img_flag.reserved2 "
                    + " from rcontact left join img_flag on rcontact.username = img_flag.username "
                    + " where rcontact.type == 4 order by rcontact.nickname desc limit " + (page - 1) * pagerows + "," + pagerows;
            Log.i("sql", sql);

            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));

                    String head = cursor.getString(cursor.getColumnIndex("reserved2"));
                    if (StringUtils.isNotEmpty(username)) {
                        Map<String, String> contact = new HashMap<String, String>();
                        // An empty nickname falls back to the username, so every returned entry
                        // has a non-empty nickname.
                        if (StringUtils.isEmpty(nickname)) nickname = username;

                        contact.put("username", username);
                        contact.put("type", type);
                        contact.put("conRemark", "");
                        contact.put("nickname", nickname);

                        contact.put("headimg", head);
                        contacts.add(contact);
                    }
                }
            }

            cursor.close();
            return contacts;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * 查询联系人列表
     *
     * @param page     页码，从1开始
     * @param pagerows 每页条数
     * @return 联系人列表
     */
    public List<Map<String, String>> getContacts(int page, int pagerows) {
        // Excludes types 4, 33 and 35, the "filehelper" account, usernames ending in "@qqim" and
        // usernames starting with "gh_", which getOfficialAccounts lists instead. chatroom is
        // joined so that rooms with an rcontact row also get their displayname.
        List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
        if (!isDatabaseOpen()) {
            return contacts;
        }
        try {
            String sql = "select rcontact.username,rcontact.type,rcontact.conRemark,rcontact.nickname,chatroom.displayname,img_flag.reserved2 "
                    + " from rcontact left join img_flag on rcontact.username = img_flag.username "
                    + " left join chatroom on rcontact.username = chatroom.chatroomname "
                    + " where rcontact.type != 4 and rcontact.type != 33 and rcontact.type != 35 and rcontact.username != 'filehelper' and rcontact.username not like '%@qqim' and rcontact.username not like 'gh_%' order by rcontact.type asc,rcontact.nickname desc limit " + (page - 1) * pagerows + "," + pagerows;
            Log.i("sql", sql);

            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String conRemark = cursor.getString(cursor.getColumnIndex("conRemark"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    String displayname = cursor.getString(cursor.getColumnIndex("displayname"));
                    String head = cursor.getString(cursor.getColumnIndex("reserved2"));
                    if (StringUtils.isNotEmpty(username)) {
                        Map<String, String> contact = new HashMap<String, String>();
                        // The nickname falls back to displayname and then to username only when
                        // the remark is empty as well. A contact that has a remark but no nickname
                        // keeps its empty nickname, and the remark is still returned under
                        // conRemark.
                        if (StringUtils.isEmpty(conRemark) && StringUtils.isEmpty(nickname)) {
                            if (StringUtils.isEmpty(displayname)) {
                                nickname = username;
                            } else {
                                nickname = displayname;
                            }
                        }

                        contact.put("username", username);
                        contact.put("type", type);
                        contact.put("conRemark", conRemark);
                        contact.put("nickname", nickname);
                        contact.put("displayname", displayname);
                        contact.put("headimg", head);
                        contacts.add(contact);
                    }
                }
            }

            cursor.close();
            return contacts;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * 查询联系人信息
     *
     * @param username 用户名
     * @return 联系人信息
     */
    public Map<String, String> getContact(String username) {
        // Returns an empty map when the database is closed or no rcontact row matches. Callers
        // such as getMessages then read null values, for example for headimg, from it.
        Map<String, String> contact = new HashMap<String, String>();
        if (!isDatabaseOpen()) {
            return contact;
        }
        // User types 1 and 3 see the alias as stored; every other type gets the masked form built
        // below.
        int status = UserManager.getInstance().getUserType();
        Boolean isPro = false;
        if (status == 1 || status == 3) {
            isPro = true;
        }
        try {
            // The message join can match many rows per contact, so limit 1 keeps a single row. The
            // username is bound as a parameter rather than concatenated into the text.
            String sql = "select message.talkerId as roomId,rcontact.username,rcontact.alias,rcontact.conRemark,rcontact.nickname,chatroom.displayname,img_flag.reserved2"
                    + " from rcontact left join img_flag on rcontact.username = img_flag.username"
                    + " left join chatroom on rcontact.username = chatroom.chatroomname"
                    + " left join message on rcontact.username = message.talker"
                    + " where rcontact.username = ? limit 1";
            Log.i("sql", sql);

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(username)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String user = cursor.getString(cursor.getColumnIndex("username"));
                    String alias = cursor.getString(cursor.getColumnIndex("alias"));
                    String conRemark = cursor.getString(cursor.getColumnIndex("conRemark"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    String displayname = cursor.getString(cursor.getColumnIndex("displayname"));
                    String head = cursor.getString(cursor.getColumnIndex("reserved2"));

                    // An empty alias falls back to the username before any masking.
                    if (alias.equals("")) alias = user;
                    // The regex replaces each character that has at least one character on both
                    // sides. For example, "abcdef" becomes "a****f", while strings of one or two
                    // characters stay unchanged.
                    if (!isPro) alias = alias.replaceAll("(?<=.{1}).(?=.{1})", "*");
                    contact.put("username", user);
                    contact.put("alias", alias);
                    contact.put("conRemark", conRemark);
                    contact.put("nickname", nickname);
                    contact.put("displayname", displayname);
                    contact.put("headimg", head);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * 查询最近会话列表
     *
     * @param page     页码，从1开始
     * @param pagerows 每页条数
     * @return 会话列表
     */
    public List<Map<String, String>> getRecentSessions(int page, int pagerows) {
        // Builds one entry per conversation, holding that conversation's newest message of the six
        // listed types. For incoming group messages, the sender's label is added in front of the
        // content.
        List<Map<String, String>> sessions = new ArrayList<Map<String, String>>();

        if (!isDatabaseOpen()) {
            return sessions;
        }
        try {
            // The inner select orders messages newest first. With max(createTime) and group by
            // talkerId, SQLite takes the other bare columns from the row holding the latest time,
            // so content, type and isSend belong to the newest message. Rows whose rcontact.type
            // is 0 sort first, then the rest, each group newest first, and paging applies after
            // grouping.
            String sql = "select message.talker,rcontact.type as isDelete,message.talkerId as roomId,message.isSend,message.type,rcontact.conRemark,rcontact.nickname,chatroom.displayname,max(message.createTime) as createTime, img_flag.reserved2,message.content from (select * from message order by message.createTime desc) as message"
                    + " left join img_flag on message.talker = img_flag.username "
                    + " left join rcontact on message.talker = rcontact.username"
                    + " left join chatroom on message.talker = chatroom.chatroomname "
                    + " where  (message.type = 1 or message.type = 3 or message.type = 34 or message.type = 43 or message.type = 47 or message.type = 1048625) and (rcontact.type != 4 and rcontact.type != 33 and rcontact.type != 35) and "
                    + "(rcontact.username != 'filehelper' and rcontact.username not like '%@qqim' and rcontact.username not like 'gh_%') "
                    + " group by message.talkerId order by case when rcontact.type = 0 then 0 when rcontact.type != 0 then 1 end asc,message.createTime desc limit " + (page - 1) * pagerows + "," + pagerows;
            Log.i("sql", sql);
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<String, String>();

                    String talker = cursor.getString(cursor.getColumnIndex("talker"));
                    String isDelete = cursor.getString(cursor.getColumnIndex("isDelete"));
                    String roomId = cursor.getString(cursor.getColumnIndex("roomId"));
                    String isSend = cursor.getString(cursor.getColumnIndex("isSend"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String conRemark = cursor.getString(cursor.getColumnIndex("conRemark"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    String displayname = cursor.getString(cursor.getColumnIndex("displayname"));
                    String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                    String head = cursor.getString(cursor.getColumnIndex("reserved2"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));

                    map.put("talker", talker);
                    map.put("isDelete", isDelete);
                    map.put("roomId", talker);
                    map.put("isSend", isSend);
                    map.put("type", type);
                    map.put("conRemark", conRemark);
                    map.put("nickname", nickname);
                    map.put("displayname", displayname);
                    map.put("createTime", createTime);
                    map.put("headimg", head);
                    map.put("content", content);


                    sessions.add(map);
                }
            }
            cursor.close();

            // 群聊中他人发送的消息，内容前加上发送者的备注或昵称
            for (int i = 0; i < sessions.size(); i++) {
                Map<String, String> session = sessions.get(i);
                // Incoming rows in rooms (talker containing "@chatroom", isSend "0") store content
                // as "senderId:text". For example, "u1:\nhi" from a sender with remark "Ann"
                // becomes "Ann:hi", and without a remark the nickname is used instead. Content
                // without a colon makes parseSenderMessage return null, and the row is left as it
                // is.
                if (session.get("talker").indexOf("@chatroom") != -1 && session.get("isSend").equals("0")) {
                    Map<String, String> message = parseSenderMessage(session.get("content"));
                    if (message == null) continue;
                    Map<String, String> sender = getContact(message.get("id"));
                    String conRemark = sender.get("conRemark");
                    String nickname = sender.get("nickname");

                    if (StringUtils.isNotEmpty(conRemark)) {
                        session.put("content", conRemark + ":" + message.get("content"));
                    } else {
                        session.put("content", nickname + ":" + message.get("content"));
                    }
                }
            }


            return sessions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessions;
    }


    /**
     * 得到历史记录
     *
     * @param talker   会话对象
     * @param page     页码，从1开始
     * @param pagerows 每页条数
     * @return 消息列表
     */
    public List<Map<String, String>> getMessages(String talker, int page, int pagerows) {
        // Returns one page of a single conversation's messages, newest first. Each map is enriched
        // with sendId, headimg and the fields of its media model, and text is masked according to
        // the user type.
        List<Map<String, String>> sessions = new ArrayList<Map<String, String>>();

        if (!isDatabaseOpen()) {
            return sessions;
        }
        try {
            // The talker is bound as a parameter, while the limit clause is concatenated. For
            // example, page 2 with 30 rows per page gives "limit 30,30".
            String sql = "select message.talker,message.type, message.isSend,message.createTime,message.content,message.imgPath from message where message.talker = ? and (message.type = 1 or message.type = 3 or message.type = 34 or message.type = 43 or message.type = 47 or message.type = 1048625) order by message.createTime desc  limit " + (page - 1) * pagerows + "," + pagerows;
            Log.i("sql", sql);
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(talker)});
            String roomId = "";
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<String, String>();


                    // The where clause restricts every row to the same talker, so roomId ends up
                    // equal to it. With no rows, roomId stays empty and the one-to-one branch
                    // below loops over an empty list.
                    roomId = cursor.getString(cursor.getColumnIndex("talker"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String isSend = cursor.getString(cursor.getColumnIndex("isSend"));
                    String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    String path = cursor.getString(cursor.getColumnIndex("imgPath"));


                    map.put("type", type);
                    map.put("isSend", isSend);
                    map.put("createTime", createTime);
                    map.put("content", content);
                    map.put("imgPath", path);

                    // createTime is read as epoch milliseconds, and the formatted value is only
                    // logged.
                    Date date = new Date(Long.parseLong(createTime));
                    Log.e("前时间：", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                    sessions.add(map);
                }
            }
            cursor.close();

            // Your own id and head image come from getSelfInfo and are used for every row with
            // isSend "1".
            Map<String, String> currentUser = getSelfInfo();
            // A talker without "@chatroom" is treated as a one-to-one chat: incoming rows take
            // that contact's head image, and the talker becomes their sendId.
            if (roomId.indexOf("@chatroom") == -1) {
                Map<String, String> contact = getContact(roomId);

                for (int i = 0; i < sessions.size(); i++) {
                    Map<String, String> session = sessions.get(i);

                    // Rows of type 10000 get no sendId or headimg, and their content stays
                    // unchanged.
                    if (!session.get("type").equals("10000")) {
                        // In one-to-one chats, only rows of types 34 and 47 have their content
                        // split. The text after the first colon replaces the content, and
                        // buildVoiceData later reads the duration from the part of that text
                        // before its next colon.
                        if (session.get("type").equals("34") || session.get("type").equals("47")) {
                            Map<String, String> message = parseSenderMessage(session.get("content"));
                            String content = message.get("content");
                            session.put("content", content);
                        }
                        if (session.get("isSend").equals("0")) {
                            session.put("headimg", contact.get("headimg"));
                            session.put("sendId", roomId);
                        } else if (session.get("isSend").equals("1")) {
                            session.put("sendId", currentUser.get("id"));
                            session.put("headimg", currentUser.get("headimg"));
                        }
                    }

                }
            } else {
                // In rooms, every incoming row stores "senderId:text". The id is split off, used
                // to look up the sender's head image and stored as sendId, leaving only the text
                // as content. Your own rows keep their content, except types 34 and 47, which are
                // split as in one-to-one chats.
                for (int i = 0; i < sessions.size(); i++) {
                    Map<String, String> session = sessions.get(i);
                    if (!session.get("type").equals("10000")) {
                        if (session.get("isSend").equals("0")) {
                            Map<String, String> message = parseSenderMessage(session.get("content"));
                            String id = message.get("id");
                            Map<String, String> contact = getContact(id);
                            session.put("headimg", contact.get("headimg"));
                            session.put("sendId", message.get("id"));
                            session.put("content", message.get("content"));
                        } else if (session.get("isSend").equals("1")) {
                            if (session.get("type").equals("34") || session.get("type").equals("47")) {
                                Map<String, String> message = parseSenderMessage(session.get("content"));
                                String content = message.get("content");
                                session.put("content", content);
                            }

                            session.put("headimg", currentUser.get("headimg"));
                            session.put("sendId", currentUser.get("id"));
                        }
                    }

                }
            }

            // Second pass. Every row other than type 1 and type 10000 is turned into a model
            // object chosen by its type. toFieldMap then merges the object's non-null fields into
            // the map, after which content and imgPath are cleared so only the derived fields
            // carry the media details.
            for (int i = 0; i < sessions.size(); i++) {
                Map<String, String> session = sessions.get(i);
                if (!session.get("type").equals("1") && !session.get("type").equals("10000")) {
                    // A type without a builder keeps this plain Object, which declares no fields.
                    // Nothing is merged for it, but content and imgPath are still cleared.
                    Object object = new Object();
                    if (session.get("type").equals("3")) {
                        object = buildImageData(session.get("content"), session.get("imgPath"));
                    } else if (session.get("type").equals("34")) {
                        object = buildVoiceData(session.get("content"), session.get("imgPath"));
                    } else if (session.get("type").equals("43")) {
                        object = buildVideoData(session.get("imgPath"));
                    } else if (session.get("type").equals("47")) {
                        object = buildEmojiData(session.get("imgPath"));
                    } else if (session.get("type").equals("49")) {
                        object = buildShareData(session.get("content"));
                    } else if (session.get("type").equals("1048625")) {
                        object = buildGifData(session.get("content"));
                    }
                    session.putAll(toFieldMap(object));

                    session.put("content", "");
                    session.put("imgPath", "");
                }
                // The user type is looked up on every row. Types above 1 see the full text and
                // emoji rows unchanged.
                int status = UserManager.getInstance().getUserType();

                Boolean isPro = status > 1;
                if (!isPro) {
                    if (session.get("type").equals("1")) {
                        String content = session.get("content");

                        // 非会员只显示首尾和中间一个字符
                        int center = (int) Math.floor((content.length() - 1) / 2);
                        String code = content.substring(center, center + 1);

                        content = content.replaceAll("(?<=.{1}).(?=.{1})", "*");
                        if (content.length() > 4)
                            content = new StringBuilder(content).replace(center, center + 1, code).toString();
                        session.put("content", content);

                    } else if (session.get("type").equals("47")) {
                        session.put("type", "1");
                        session.put("content", "[自定义表情]");
                    }
                }


            }

            return sessions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessions;
    }

    /**
     * 得到自己信息
     *
     * @return 自己的id、昵称、手机号和头像
     */
    public Map<String, String> getSelfInfo() {
        // Reads the userinfo rows with ids 2, 4 and 6 into the keys "id", "nickname" and "phone".
        // A missing row simply leaves its key out of the map.
        Map<String, String> currentContact = new HashMap<String, String>();
        if (!isDatabaseOpen()) {
            return currentContact;
        }
        try {
            String selfSql = "select id,value from userinfo where id = 2 or id = 4 or id = 6";
            Log.i("sql", selfSql);

            Cursor selfCursor = database.rawQuery(selfSql, null);
            if (selfCursor != null) {
                while (selfCursor.moveToNext()) {
                    String id = selfCursor.getString(selfCursor.getColumnIndex("id"));
                    String value = selfCursor.getString(selfCursor.getColumnIndex("value"));

                    if (id.equals("2")) {
                        currentContact.put("id", value);
                    } else if (id.equals("4")) {
                        currentContact.put("nickname", value);
                    } else if (id.equals("6")) {
                        currentContact.put("phone", value);
                    }
                }
            }
            selfCursor.close();

            String headSql = "select reserved2 from img_flag where username = ? limit 1";
            Log.e("sql", headSql);

            // String.valueOf turns a missing id into the text "null", which is bound like any
            // other value. If no img_flag row matches it, headimg keeps the empty default set on
            // the next line.
            Cursor headCursor = database.rawQuery(headSql, new String[]{String.valueOf(currentContact.get("id"))});
            // Set before the lookup so the key is present even when no head image row exists.
            currentContact.put("headimg", ""); // 默认无头像
            if (headCursor != null) {
                if (headCursor.moveToFirst()) {
                    String head = headCursor.getString(headCursor.getColumnIndex("reserved2"));
                    currentContact.put("headimg", head);
                }
            }

            headCursor.close();

            return currentContact;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentContact;
    }


    /**
     * 关闭数据库
     */
    public void close() {
        // The field is set to null after closing, so every query method then returns empty
        // results. A second call to close finds the database closed and does nothing.
        if (isDatabaseOpen()) {
            Log.e("关闭微信数据库:", database.getPath());
            database.close();
            database = null;
        }
    }

    /**
     * 判断数据库是否打开
     *
     * @return 是否打开
     */
    private Boolean isDatabaseOpen() {
        // Returns false both when the constructor failed (field null) and after the connection was
        // closed. Each public query checks it before using the database.
        if (database == null || !database.isOpen()) {
            return false;
        }
        return true;
    }

    /**
     * The thumbnail path comes from the message's imgPath. The full-size path, width and height
     * come from attributes in the XML held in content, stored as the attribute strings. Content
     * without "<msg>", or XML that fails to parse, leaves those three fields unset.
     */
    private ImageData buildImageData(String content, String imgPath) {
        ImageData imageData = new ImageData();

        try {
            String thumbPath = getThumbImagePath(imgPath);
            imageData.setThumbImgPath(thumbPath);
            if (StringUtils.isNotEmpty(content) && content.indexOf("<msg>") != -1) {
                // Everything before the first "<msg>" is cut off, so dom4j receives text that
                // starts at that element.
                content = content.substring(content.indexOf("<msg>"));
                Map<String, String> xmlMap = parseXmlAttributes(content, "md5", "cdnthumbheight", "cdnthumbwidth");
                if (xmlMap != null) {
                    // The md5 attribute is the lookup key into MediaDupLication. When the
                    // attribute is absent, getBigImagePath gets null and returns "".
                    String bigPath = getBigImagePath(xmlMap.get("md5"));
                    imageData.setBigImgPath(bigPath);

                    String height = xmlMap.get("cdnthumbheight");
                    imageData.setHeight(height);

                    String width = xmlMap.get("cdnthumbwidth");
                    imageData.setWidth(width);
                }
            }

            return imageData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageData;

    }

    /**
     * The duration is the content text before its first colon, so "1234:x" gives "1234". The file
     * path is derived from imgPath by getVoicePath. A null content throws before either setter
     * runs; the exception is logged and the empty object is returned.
     */
    private VoiceData buildVoiceData(String content, String imgPath) {
        VoiceData voiceData = new VoiceData();

        try {
            String duration = content.split(":")[0];
            String path = getVoicePath(imgPath);


            voiceData.setDuration(duration);
            voiceData.setPath(path);

            return voiceData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return voiceData;
    }

    /**
     * Both paths sit in the account's video directory and differ only by extension: imgPath "v1"
     * gives ".../video/v1.mp4" and ".../video/v1.jpg". Neither file is checked for existence.
     */
    private VideoData buildVideoData(String imgPath) {
        VideoData videoData = new VideoData();

        try {
            String dir = Md5Utils.INSTANCE.md5("mm" + uin);
            String videoPath = storageRoot + "/tencent/MicroMsg/" + dir + "/video/" + imgPath + ".mp4";
            String videoThumb = storageRoot + "/tencent/MicroMsg/" + dir + "/video/" + imgPath + ".jpg";

            videoData.setVideopath(videoPath);
            videoData.setImgThumbpath(videoThumb);

            return videoData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoData;
    }

    /**
     * An emoji row's imgPath is used as the md5 key into EmojiInfo. An empty imgPath leaves
     * setCdnurl uncalled.
     */
    private EmojiData buildEmojiData(String imgPath) {
        EmojiData emojiData = new EmojiData();

        try {
            String cdnurl = "";
            if (StringUtils.isNotEmpty(imgPath)) {
                cdnurl = getEmojiCdnUrl(imgPath);
                emojiData.setCdnurl(cdnurl);
            }

            return emojiData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emojiData;
    }

    /**
     * The XML argument is not read; every such row gets the same placeholder text as its path.
     */
    private GifData buildGifData(String xmlContent) {
        GifData gifData = new GifData();

        try {
            gifData.setPath("[动画图片]");
            return gifData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gifData;
    }

    /**
     * The title is the first text node of the root's first child element, wrapped in square
     * brackets. XML that cannot be parsed gives "[]".
     */
    private ShareData buildShareData(String xmlContent) {
        ShareData shareData = new ShareData();

        try {
            String title = parseXmlText(xmlContent);
            shareData.setTitle("[" + title + "]");
            return shareData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareData;
    }

    /**
     * 拆分"发送者id:内容"格式的消息，格式不符时返回null
     */
    private Map<String, String> parseSenderMessage(String content) {
        // Splits at the first colon only, so "u1:\na:b" gives id "u1" and content "a:b".
        // replaceFirst removes the first newline wherever it sits in the remaining text. Null or
        // empty input, or text without a colon, returns null.
        Map<String, String> sender = null;
        try {
            if (StringUtils.isNotEmpty(content)) {
                String[] split = content.split(":", 2);
                if (split.length > 1) {
                    sender = new HashMap<String, String>();
                    String id = split[0];
                    String newContent = split[1];
                    newContent = newContent.replaceFirst("\n", "");

                    sender.put("id", id);
                    sender.put("content", newContent);
                }
            }

            return sender;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 得到语音的路径
     *
     * @param filename 语音文件名
     * @return 语音文件路径
     */
    private String getVoicePath(String filename) {
        // The two directory levels come from the MD5 of the file name, not of uin. If that hash
        // begins with "ab12", the path is the account directory plus "/voice2/ab/12/msg_" plus the
        // file name and ".amr". An empty name gives "".
        String voiceUrl = "";
        try {
            if (StringUtils.isNotEmpty(filename)) {
                String dir = Md5Utils.INSTANCE.md5("mm" + uin);
                String path = storageRoot + "/tencent/MicroMsg/" + dir;

                String md5 = Md5Utils.INSTANCE.md5(filename);
                String path1 = md5.substring(0, 2);
                String path2 = md5.substring(2, 4);
                voiceUrl = path + "/voice2/" + path1 + "/" + path2 + "/msg_" + filename + ".amr";
            }

            return voiceUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return voiceUrl;
    }

    /**
     * 得到大图片的路径
     *
     * @param md5 图片的md5
     * @return 大图片路径
     */
    private String getBigImagePath(String md5) {
        // Returns the path column of the first MediaDupLication row with this md5, exactly as
        // stored. It returns "" when md5 is empty, no row matches or the query fails.
        String bigImagePath = "";
        try {
            if (StringUtils.isNotEmpty(md5)) {
                String sql = "select md5,size,path from MediaDupLication where md5 = ?";
                Log.e("sql", sql);

                Cursor cursor = database.rawQuery(sql, new String[]{md5});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        bigImagePath = cursor.getString(cursor.getColumnIndex("path"));
                    }
                }
                cursor.close();
            }

            return bigImagePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bigImagePath;
    }

    /**
     * 得到缩略图片路径
     *
     * @param filename 缩略图文件名
     * @return 缩略图路径
     */
    private String getThumbImagePath(String filename) {
        // The text after "th_" supplies both the file name and two directory levels, so a value
        // ending in "th_abcd99" maps to the account directory plus "/image2/ab/cd/th_abcd99".
        // Without "th_" the split yields a single element, the index lookup throws, and "" is
        // returned.
        String imagePath = "";
        try {
            if (StringUtils.isNotEmpty(filename)) {
                filename = filename.split("th_")[1];
                String dir = Md5Utils.INSTANCE.md5("mm" + uin);
                String path = storageRoot + "/tencent/MicroMsg/" + dir;
                String path1 = filename.substring(0, 2);
                String path2 = filename.substring(2, 4);
                imagePath = path + "/image2/" + path1 + "/" + path2 + "/th_" + filename;
            }

            return imagePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    /**
     * 根据md5查询表情的cdn地址
     *
     * @param md5 表情的md5
     * @return cdn地址
     */
    private String getEmojiCdnUrl(String md5) {
        // Uses the same single-row lookup as getBigImagePath, reading EmojiInfo.cdnUrl. Returns ""
        // when nothing matches or the query fails.
        String cdnurl = "";
        try {
            if (StringUtils.isNotEmpty(md5)) {
                String sql = "select cdnUrl from EmojiInfo where md5 = ?";
                Log.e("sql", sql);

                Cursor cursor = database.rawQuery(sql, new String[]{md5});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        cdnurl = cursor.getString(cursor.getColumnIndex("cdnUrl"));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cdnurl;
    }

    /**
     * 读取xml根节点下第一个子元素的指定属性
     */
    private Map<String, String> parseXmlAttributes(String xml, String... args) {
        // Only attributes present on the root's first child element are put in the map, so callers
        // get null for any absent name. Returns null when the text is not well-formed XML or the
        // root has no child elements.
        try {

            Document doc = DocumentHelper.parseText(xml);

            Element rootElement = doc.getRootElement();
            Element element = rootElement.elements().get(0);
            Map<String, String> returnMap = new HashMap<>();
            for (String attr : args) {
                Attribute attribute = element.attribute(attr);
                if (attribute != null) {
                    String value = attribute.getValue();

                    returnMap.put(attr, value);
                }
            }

            return returnMap;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "" when parsing fails, the root has no child element, or that child has no content
     * nodes.
     */
    private String parseXmlText(String xml) {
        try {


            Document doc = DocumentHelper.parseText(xml);
            Element rootElement = doc.getRootElement();
            Element element = rootElement.elements().get(0);
            Node node = element.content().get(0);
            String value = node.getText();
            return value;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads only the fields declared on the object's own class, not inherited ones, and reaches
     * private fields through setAccessible. Names containing "$" are skipped, and null values are
     * left out, so an unset model field adds no key. Values are stored via toString, and putAll in
     * getMessages overwrites existing keys with the same name.
     */
    private Map<String, String> toFieldMap(Object object) throws IllegalAccessException {
        Map<String, String> fieldMap = new HashMap<>();

        Field[] declaredFields = object.getClass().getDeclaredFields();
        for (Field declaredField : declaredFields) {
            declaredField.setAccessible(true);
            if (declaredField.getName().indexOf("$") == -1 && declaredField.get(object) != null)
                fieldMap.put(declaredField.getName(), declaredField.get(object).toString());

        }

        return fieldMap;
    }
}
