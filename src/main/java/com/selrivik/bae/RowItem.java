/*
 * Holds an icon resource id and a title for one row; clear drops only the title and keeps the
 * icon.
 */
package com.selrivik.bae;

public class RowItem {

    int icon;
    String title;

    public RowItem() {

    }

    public RowItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void clear() {
        title = null;
    }
}
