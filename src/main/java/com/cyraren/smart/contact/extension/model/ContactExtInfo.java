package com.cyraren.smart.contact.extension.model;

/**
 * 用户在 App 服务器上的扩展资料：照片、jo 和新鲜事数
 */
public class ContactExtInfo {
    private String userId;
    private String photos;
    private String jo;
    private String newsNo;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public void setJo(String jo) {
        this.jo = jo;
    }

    public void setNewsNo(String newsNo) {
        this.newsNo = newsNo;
    }
}
