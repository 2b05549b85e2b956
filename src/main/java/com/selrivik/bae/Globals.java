/*
 * Collects the app's shared constants: the image cache folder name, matches per page, gender and
 * preference codes, swipe directions, profile field codes, activity request codes, runtime
 * permission request codes, intent and extra keys, and feature flags. Most values are small
 * integers that callers compare by value, so several groups reuse the same numbers.
 */
package com.selrivik.bae;

public class Globals {
    public static final String IMAGE_CACHE_DIR = "images";

    /**
     * Number of matches fetched or shown per page.
     */
    public static final int MATCHES_PER_PAGE = 10;

    /**
     * Gender codes; the preference codes below reuse these numbers, so PREFERENCE_MEN equals
     * GENDER_MAN (1), PREFERENCE_WOMEN equals GENDER_WOMAN (2), and 3 means both.
     */
    public static final int GENDER_MAN = 1;
    public static final int GENDER_WOMAN = 2;

    public static final int INVITED_ENOUGH = 5;

    public static final int PUSH_TYPE_MESSAGE = 0;
    public static final int PUSH_TYPE_MATCH = 1;

    /**
     * Swipe codes are signed: left is -1, right is +1, and 0 stands for a choice.
     */
    public static final int SWIPE_LEFT = -1;
    public static final int SWIPE_RIGHT = 1;
    public static final int SWIPE_CHOICE = 0;

    public static final int SCROLL_TO_BOTTOM = 0;
    public static final int MAINTAIN_SCROLL_POSITION = 1;

    public static final int PREFERENCE_MEN = GENDER_MAN;
    public static final int PREFERENCE_WOMEN = GENDER_WOMAN;
    public static final int PREFERENCE_BOTH_GENDERS = 3;

    public static final int PROFILE_CURRENTCITY = 0;
    public static final int PROFILE_HOMETOWN = 1;
    public static final int PROFILE_SCHOOL = 2;
    public static final int PROFILE_EMPLOYER = 3;
    public static final int PROFILE_JOBPOSITION = 4;
    public static final int PROFILE_OCCUPATION = 5;
    public static final int PROFILE_EDUCATION_LEVEL = 6;

    /**
     * Lists the seven profile field codes in order; each code equals its index, so
     * PROFILE_TYPES[4] is PROFILE_JOBPOSITION, which is 4.
     */
    public static final int PROFILE_TYPES[] = {
            PROFILE_CURRENTCITY, PROFILE_HOMETOWN, PROFILE_SCHOOL, PROFILE_EMPLOYER, PROFILE_JOBPOSITION, PROFILE_OCCUPATION, PROFILE_EDUCATION_LEVEL
    };

    public static final String LEAVING_PROFILE_INTENT = "leavingProfileIntent";


    /**
     * Request codes are not unique: SIGNUP, PROFILE_UPDATED and EDIT_PROFILE share 0 with CHAT,
     * and CHOOSE_ALBUM and PICK_CONTACT share 1 with LOGIN.
     */
    public static final int CHAT = 0;
    public static final int LOGIN = 1;
    public static final int VIEW_MATCH = 2;
    public static final int SETTINGS = 3;
    public static final int SETTINGS_CHANGED = 4;
    public static final int SIGNUP = 0;
    public static final int PROFILE_UPDATED = 0;
    public static final int EDIT_PROFILE = 0;
    public static final int CHOOSE_ALBUM = 1;
    public static final int CHOOSE_PHOTO = 2;

    public static final int PICK_CONTACT = 1;

    public static final String EXTRA_IMAGE = "extra_image";

    /**
     * These carry the same values as PREFERENCE_MEN, PREFERENCE_WOMEN and PREFERENCE_BOTH_GENDERS.
     */
    public final static int PREF_MEN = 1;
    public final static int PREF_WOMEN = 2;
    public final static int PREF_BOTH = 3;

    /**
     * Runtime permission request codes; each of the three is distinct, 0 to 2.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    public static final int MY_PERMISSIONS_REQUEST_PHOTOS_FILES = 2;

    public static final String LOADED_MUTUAL_FRIENDS = "loadedMutualFriends";

    // APP CONFIGURATION
    public static final boolean accountKitEnabled = false;// false to disable accountkit, true to enable accountkit
    public static final boolean customEmailCaptureEnabled = false;// false to disable email address, true to enable email address

    // Account Kit activity request code
    public static final int APP_REQUEST_CODE = 99;
    // FREE INVITE STUFF
    public static final int INVITE_FOR_MORE_BAES = 5;

}
