package com.renlelio.wechatrestore;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.renlelio.wechatrestore.database.WeChatDbReader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BaseApplication extends Application {

    public static Context context;
    private static BaseApplication instance;
    public static final Map<String, WeChatDbReader> dbReaders = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /** Restored videos, voices and documents. */
    public String getRestorePath() {
        return makeDir("WeChatRestore");
    }

    /** Restored images only: the restored-image list shows every file in it. */
    public String getExportPath() {
        return makeDir("WeChatRestoreImage");
    }

    private String makeDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
