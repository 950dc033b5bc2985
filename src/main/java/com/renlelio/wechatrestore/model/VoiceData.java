package com.renlelio.wechatrestore.model;

public class VoiceData {
    private String duration = "";
    private String path = "";

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
