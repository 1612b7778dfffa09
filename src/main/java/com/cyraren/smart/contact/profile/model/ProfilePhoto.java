package com.cyraren.smart.contact.profile.model;

import java.io.Serializable;

/**
 * One cell of the photo wall: a photo with its URL, or the trailing "add" cell. The index is its
 * position in the wall.
 */
public class ProfilePhoto implements Serializable {
    private int index;
    private String url;
    private boolean hasImage;
    private boolean addItem;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public boolean isAddItem() {
        return addItem;
    }

    public void setAddItem(boolean addItem) {
        this.addItem = addItem;
    }
}
