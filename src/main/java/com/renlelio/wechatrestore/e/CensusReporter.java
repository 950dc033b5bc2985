package com.renlelio.wechatrestore.e;

import android.net.Uri;
import android.os.Message;

import com.renlelio.wechatrestore.b.UserManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Usage reporter. Each call starts its own thread and a single GET request.
 */
public class CensusReporter {
    public static String pageType = "page";
    public static String buttonType = "button";

    public static void recordCensus(final String type, final String name, final String from) {

        // The id is captured on the caller's thread at call time, so it is 0 until an id is loaded
        // or registered.
        final int userId = UserManager.getInstance().getUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                String url = "https://app-server.example/api/Census/addCensusRecord?userid=" + userId + "&name=" + Uri.encode(name) + "&type=" + Uri.encode(type) + "&from=" + Uri.encode(from);
                HttpGet get = new HttpGet(url);
                try {
                    HttpResponse response = client.execute(get);
                    // Non-200 responses and exceptions are ignored, and nothing retries.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity, "utf-8");
                        Message msg = new Message();
                        msg.what = 6;
                        msg.obj = result.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
