package com.renlelio.wechatrestore.model;

public class GifData {
    private String path = "";

    public void setPath(String path) {
        this.path = path;
    }
}
