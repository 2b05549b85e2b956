/*
 * Holds an album's fields in a key-value map and reads them back through typed getters that cast
 * the stored values. toString combines the name and the count.
 */
package com.selrivik.bae;

import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class Album {
    Map<String, Object> parameters = new HashMap<String, Object>();

    @NotNull
    public String getName() {
        return getString("name");
    }

    public void setName(String aName) {
        put("name", aName);
    }

    @NotNull
    public String getID() {
        return getString("albumID");
    }

    public void setID(String anObjectID) {
        put("albumID", anObjectID);
    }

    public int getCount() {
        return getInt("count");
    }

    public void setCount(int aCount) {
        put("count", aCount);
    }

    public void setUser(ParseUser aUser) {
        put("createdBy", aUser);
    }

    @NotNull
    public String getCoverPhoto() {
        return getString("cover_photoID");
    }

    public void setCoverPhoto(String aPhotoID) {
        put("cover_photoID", aPhotoID);
    }

    public void put(String aKey, Object aValue) {
        parameters.put(aKey, aValue);
    }

    @NotNull
    public String getString(String aKey) {
        return (String) parameters.get(aKey);
    }

    /**
     * Unboxing requires the key to hold an Integer; an absent key throws NullPointerException.
     */
    public int getInt(String aKey) {
        return (Integer) parameters.get(aKey);
    }

    @Override
    @NotNull
    public String toString() {
        // For example, name "Trip" and count 12 give "Trip, 12 photos".
        return getName() + ", " + getCount() + " photos";
    }
}
