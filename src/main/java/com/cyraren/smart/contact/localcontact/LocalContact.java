package com.cyraren.smart.contact.localcontact;

/**
 * A phone-book entry that matched a user on the app server: the user's account, nickname and
 * avatar, with the phone number and the name the phone book gives it.
 */
public class LocalContact {
    private String id;
    private String phone;
    private String nick;
    private String head;
    private String contactname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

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

    public String getContactname() {
        return contactname;
    }

    public void setContactname(String contactname) {
        this.contactname = contactname;
    }
}
