package com.cyraren.smart.contact.profile.model;

/**
 * The signed-in user's profile on the app server: nickname, avatar URL, birthday and the photo
 * wall's URLs (comma-joined).
 */
public class UserExtInfo {
    private String nick;
    private String head;
    private String birthday;
    private String photos;

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }
}
