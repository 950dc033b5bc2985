package com.renlelio.wechatrestore.a;

/**
 * Outcome callback for one operation. Each result carries an int type and a message.
 */
public interface ResultCallback {
    void onSuccess(int type,String message);

    void onFailure(int type, String message);
}
