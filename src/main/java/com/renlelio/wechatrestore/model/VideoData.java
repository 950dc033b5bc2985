package com.renlelio.wechatrestore.model;

public class VideoData {
    private String videopath = "";
    private String imgThumbpath = "";

    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }

    public void setImgThumbpath(String imgThumbpath) {
        this.imgThumbpath = imgThumbpath;
    }
}
