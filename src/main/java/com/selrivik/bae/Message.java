/*
 * Models a chat message stored as a Parse "Message" object with sender id and text fields, plus
 * display flags that stay on the device. The constructor records the local time so that an unsaved
 * message still reports a creation date and an object id.
 */
package com.selrivik.bae;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("Message")
public class Message extends ParseObject {

    /**
     * Local flags that are never put into the object, defaulting to showing the timestamp and not
     * being temporary.
     */
    private boolean shouldShowTimestamp = true;
    private boolean isTemp = false;
    /**
     * Set once in the constructor and used for both fallbacks below.
     */
    private long tempCreatedAtMillis = 0;

    public Message() {
        tempCreatedAtMillis = System.currentTimeMillis();
    }

    public String getSender() {
        return getString("sender");
    }
    public void setSender(String senderId) {
        put("sender", senderId);
    }

    public String getText() {
        return getString("text");
    }
    public void setText(String text) {
        put("text", text);
    }

    public boolean getShouldShowTimestamp() {
        return shouldShowTimestamp;
    }

    public void setShouldShowTimestamp(boolean shouldShowTimestamp) {
        this.shouldShowTimestamp = shouldShowTimestamp;
    }

    public boolean getTemp() {
        return isTemp;
    }
    public void setTemp(boolean temp) {
        isTemp = temp;
    }

    // Unsaved messages fall back to the local creation time
    @Override
    public Date getCreatedAt() {
        return super.getCreatedAt() != null ? super.getCreatedAt() : new Date(tempCreatedAtMillis);
    }

    // Unsaved messages get a temporary id based on the local creation time
    @Override
    public String getObjectId() {
        // For example, a message built at 1000 milliseconds reports "temp1000" until the save
        // assigns a real id.
        return super.getObjectId() != null ? super.getObjectId() : "temp" + tempCreatedAtMillis;
    }
}
