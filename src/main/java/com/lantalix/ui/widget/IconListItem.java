/*
 * Holds a list row's label text and icon resource id, with no setters; the text-only constructor
 * stores INVALID_RESOURCE_ID (-1) as its icon.
 */
package com.lantalix.ui.widget;

public class IconListItem {
    public static final int INVALID_RESOURCE_ID = -1;

    private String mText;
    private int mIconResourceId;

    public IconListItem(String text) {
        mText = text;
        mIconResourceId = INVALID_RESOURCE_ID;
    }

    public IconListItem(String text, int iconResourceId) {
        mText = text;
        mIconResourceId = iconResourceId;
    }

    public String getText() {
        return mText;
    }

    public int getIconId() {
        return mIconResourceId;
    }
}
