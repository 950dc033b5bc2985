package com.renlelio.wechatrestore.model;

public class ImageData {
    private String thumbImgPath = "";
    private String bigImgPath = "";
    private String height = "";
    private String width = "";

    public void setThumbImgPath(String thumbImgPath) {
        this.thumbImgPath = thumbImgPath;
    }

    public void setBigImgPath(String bigImgPath) {
        this.bigImgPath = bigImgPath;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
