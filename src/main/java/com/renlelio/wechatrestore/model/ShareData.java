package com.renlelio.wechatrestore.model;

public class ShareData {
    private String title = "";

    public void setTitle(String title) {
        this.title = title;
    }
}
