package com.cyraren.smart.contact.extension.model;

/**
 * Extra profile info of another user from the app server: photo URLs (comma-joined), "jo" and
 * the number of news items.
 */
public class ContactExtInfo {
    private String userId;
    private String photos;
    private String jo;
    private String newsNo;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public String getJo() {
        return jo;
    }

    public void setJo(String jo) {
        this.jo = jo;
    }

    public String getNewsNo() {
        return newsNo;
    }

    public void setNewsNo(String newsNo) {
        this.newsNo = newsNo;
    }
}
