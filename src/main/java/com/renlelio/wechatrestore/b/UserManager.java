package com.renlelio.wechatrestore.b;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renlelio.wechatrestore.BaseApplication;
import com.renlelio.wechatrestore.utils.ChannelUtils;
import com.renlelio.wechatrestore.utils.DeviceInfo;
import com.renlelio.wechatrestore.utils.FlagStore;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current user's profile in memory for the whole process. It is filled from server
 * responses after registration or lookup.
 */
public class UserManager {
    static UserManager instance;
    private int userId = 0;
    private String username = "";
    private String nickname = "";
    private String mobile = "";
    private String avatar = "";
    private int gender = 0;
    private int userType = 0;
    /**
     * Defaults to 1. HomeFragment sets 1 for message restore and 2 for friend restore before
     * opening the shared tip screen.
     */
    private int restoreType = 1;

    /**
     * Created lazily without locking, so the first call should come from one thread.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public int getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(int restoreType) {
        this.restoreType = restoreType;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * A stored id of 0 means no id has been saved yet, so the device registers. Otherwise the
     * saved id is applied at once and the profile is refreshed. Both network paths finish later on
     * the handler.
     */
    public void initUser() {
        int userID = loadUserId();
        if (userID == 0) {
            registerUser();
        } else {
            getDeviceInfo();
            getInstance().setUserId(userID);
            fetchUserInfo();
        }
    }

    /**
     * Users with userType above 1 always pass. Others may try up to three distinct models per
     * 24-hour window, and a model already in the window passes again. Example: A, B and C are
     * tried within a day, so D is refused until 86,400,000 ms after the window began.
     */
    public boolean canTryExperience(String model) {
        if (getInstance().userType > 1) {
            return true;
        }

        long lastTime = FlagStore.store.getLong("experienceTime");
        Set<String> lastModel = FlagStore.store.getStringSet("experiencelist");
        long currentTime = new Date().getTime();
        long timeInterval;

        // A stored time later than now, for example after the clock was moved back, refuses every
        // trial until the clock passes it.
        if (lastTime > currentTime) {
            return false;
        }

        timeInterval = currentTime - lastTime;
        // 86400000 ms is 24 h. A new window keeps only this model and restarts the window at the
        // current time.
        if (timeInterval >= 86400000) {
            Set<String> stringSet = new HashSet();
            stringSet.add(model);
            FlagStore.store.putStringSet("experiencelist", stringSet);
            FlagStore.store.putLong("experienceTime", currentTime);
            return true;
        } else if (timeInterval < 86400000) {
            // Repeating a model already in the set passes without using up a slot.
            for (String i : lastModel) {
                if (model.equals(i)) {
                    return true;
                }
            }
            if (lastModel.size() >= 3) {
                return false;
            } else {
                // The window start time is not changed here, so adding a model never extends the
                // window.
                lastModel.add(model);
                FlagStore.store.putStringSet("experiencelist", lastModel);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the device id and MAC address, in that order. Any exception is swallowed, leaving
     * unfilled entries null.
     */
    public static String[] getDeviceInfo() {
        String[] param = new String[2];
        try {
            param[0] = DeviceConfig.getDeviceIdForGeneral(BaseApplication.context);
            param[1] = DeviceConfig.getMac(BaseApplication.context);
            Log.e("getDeviceIdForGeneral", param[0]);
            Log.e("getMac", param[1]);
        } catch (Exception e) {

        }
        return param;
    }

    /**
     * Saving the id makes the next initUser skip registration.
     */
    private void saveUserId(int userID) {
        FlagStore.store.putInt("userID", userID);
        Log.i("设置userID:",String.valueOf(userID));

    }

    private int loadUserId() {
        // Get last user
        int lastUserId = FlagStore.store.getInt("userID");
        Log.e("渠道channel======",ChannelUtils.getChannel(BaseApplication.context));
        Log.i("获取userID:",String.valueOf(lastUserId));
        return lastUserId;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs UserManager. Code
     * 4 carries profile JSON and code 5 carries registration JSON, both posted from worker
     * threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    parseUserInfo(msg.obj.toString());
                    break;
                case 5:
                    parseUserIdResponse(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The IMEI is sent as username along with brand, model and install channel, each URI-encoded.
     */
    @SuppressLint("MissingPermission")
    private void registerUser() {
        final String imei = DeviceInfo.getImei(BaseApplication.context);
        // Spaces become underscores before encoding, so "Pixel 4" is sent as Pixel_4.
        final String model = Build.MODEL.replace(" ","_");
        final String brand = Build.BRAND.replace(" ","_");
        final String channel = ChannelUtils.getChannel(BaseApplication.context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                String url = "https://app-server.example/api/User/register?username=" + Uri.encode(imei) + "&brand=" + Uri.encode(brand) + "&model="+ Uri.encode(model) + "&install_channel=" + Uri.encode(channel);
                Log.e("注册url======",url);
                HttpGet get = new HttpGet(url);
                try {
                    HttpResponse response = client.execute(get);
                    // Non-200 responses and exceptions are dropped. No id is saved, so the next
                    // initUser registers again.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity, "utf-8");
                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = result.toString();
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }

        ).start();
    }

    public void fetchUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                // The id is read when the worker runs, not when the call is made.
                String url = "https://app-server.example/api/User/getUserinfo?userid=" + getInstance().getUserId();
                HttpGet get = new HttpGet(url);
                try {
                    HttpResponse response = client.execute(get);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity, "utf-8");
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = result.toString();
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }

        ).start();
    }

    /**
     * The code field is compared as the string "200". id, gender and user_type must be numeric
     * strings, because only JSONException is caught here.
     */
    private void parseUserInfo(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getString("code").equals("200")) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONObject userinfo = data.getJSONObject("userinfo");
                // Fields are set one by one, so a missing key stops partway and leaves the earlier
                // fields updated.
                getInstance().setUserId(Integer.parseInt(userinfo.getString("id")));
                getInstance().setUsername(userinfo.getString("username"));
                getInstance().setNickname(userinfo.getString("nickname"));
                getInstance().setMobile(userinfo.getString("mobile"));
                getInstance().setAvatar(userinfo.getString("avatar"));
                getInstance().setGender(Integer.parseInt(userinfo.getString("gender")));
                getInstance().setUserType(Integer.parseInt(userinfo.getString("user_type")));
            } else {
                Toast.makeText(BaseApplication.context, jsonObject.getString("msg").toString(), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the id is set in memory, then persisted, then used to fetch the full profile.
     * Otherwise the server's msg is shown as a toast.
     */
    private void parseUserIdResponse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getString("code").equals("200")) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONObject userinfo = data.getJSONObject("userinfo");
                UserManager.getInstance().setUserId(Integer.parseInt(userinfo.getString("id")));
                saveUserId(Integer.parseInt(userinfo.getString("id")));//保存到本地
                fetchUserInfo();
            } else {
                Toast.makeText(BaseApplication.context, jsonObject.getString("msg").toString(), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
