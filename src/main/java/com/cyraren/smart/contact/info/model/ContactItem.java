package com.cyraren.smart.contact.info.model;

/**
 * One picture of a profile's photo row: its position in the row and its URL.
 */
public class ContactItem {
    private final int position;
    private final String url;

    public ContactItem(int position, String url) {
        this.position = position;
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }
}
