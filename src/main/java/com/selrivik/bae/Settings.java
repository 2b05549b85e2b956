/*
 * Typed accessors over a Parse object registered as class "Settings". Each getter and setter pair
 * reads or writes one field by its string key, and toString lists all nine values. put only
 * changes the local object; the change reaches the server when the object is saved.
 */
package com.selrivik.bae;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import org.jetbrains.annotations.NotNull;

@ParseClassName("Settings")
public class Settings extends ParseObject {

    /**
     * Parse's getInt returns 0 when the key has no value, so unsaved settings read as distance 0.
     */
    public int getDistance() {
        return getInt("distance");
    }

    public void setDistance(int value) {
        put("distance", value);
    }

    /**
     * The key "female" holds whether the user wants to see women.
     */
    public boolean getLikesFemale() {
        return getBoolean("female");
    }

    public void setLikesFemale(boolean value) {
        put("female", value);
    }

    public boolean getLikesMale() {
        return getBoolean("male");
    }

    public void setLikesMale(boolean value) {
        put("male", value);
    }

    /**
     * Nothing here keeps maxAge at or above minAge; callers must set both consistently.
     */
    public int getMaxAge() {
        return getInt("maxAge");
    }

    public void setMaxAge(int value) {
        put("maxAge", value);
    }

    public int getMinAge() {
        return getInt("minAge");
    }

    public void setMinAge(int value) {
        put("minAge", value);
    }

    /**
     * Match notifications are stored under the plain key "notifications", unlike the other
     * notification flags.
     */
    public boolean getWantsMatchNotifications() {
        return getBoolean("notifications");
    }

    public void setWantsMatchNotifications(boolean value) {
        put("notifications", value);
    }

    public boolean getWantsMessageNotifications() {
        return getBoolean("messageNotifications");
    }

    public void setWantsMessageNotifications(boolean value) {
        put("messageNotifications", value);
    }

    public boolean getWantsTimerNotifications() {
        return getBoolean("timerNotifications");
    }

    public void setWantsTimerNotifications(boolean value) {
        put("timerNotifications", value);
    }

    public boolean getWantsInAppVibrations() {
        return getBoolean("inAppVibrations");
    }

    public void setWantsInAppVibrations(boolean value) {
        put("inAppVibrations", value);
    }

    /**
     * All nine getters are called, so unset fields show as 0 or false.
     */
    @Override
    @NotNull
    public String toString() {
        return "Distance: " + getDistance() + ", " + "Likes Females: " + getLikesFemale() + ", " +
                "Likes Males: " + getLikesMale() + ", " + "Max Age: " + getMaxAge() + ", " +
                "Min Age: " + getMinAge() + ", " + "Wants Match Notifications: " +
                getWantsMatchNotifications() + ", " + "Wants Message Notifications: " + getWantsMessageNotifications() + ", " +
                "Wants Timer Notifications: " + getWantsTimerNotifications() + ", " + "Wants In App Vibrations: " +
                getWantsInAppVibrations() ;
    }
}
