package com.selrivik.bae;

import com.parse.ParseObject;

/**
 * Holds the title and icon for one row. The shown constructors never set parseObject.
 */
public class ParseRowItem<T extends ParseObject>{

    String title;
    int icon;
    T parseObject; //Using T when I construct the object lets me populate ParseRowItem with whatever Parse object class I need - simpler and less specific

    public ParseRowItem() {
    }

    public ParseRowItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the title is reset, so icon and parseObject keep their values.
     */
    public void clear(){
        this.title = null;
    }
}
