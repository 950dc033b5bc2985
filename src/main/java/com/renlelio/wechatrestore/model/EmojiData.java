package com.renlelio.wechatrestore.model;

public class EmojiData {
    private String cdnurl = "";

    public void setCdnurl(String cdnurl) {
        this.cdnurl = cdnurl;
    }
}
