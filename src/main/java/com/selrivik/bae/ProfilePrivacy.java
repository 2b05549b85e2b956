package com.selrivik.bae;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse object for the "ProfilePrivacy" class. One row holds one profile field of one user:
 * userId is the user's objectId, type is one of Globals.PROFILE_*, name is the value shown and
 * showAsPublic tells whether other users may see it.
 */
@ParseClassName("ProfilePrivacy")
public class ProfilePrivacy extends ParseObject {

    public int getType() {
        return getInt("type");
    }

    public String getName() {
        return getString("name");
    }

    public boolean getShowAsPublic() {
        return getBoolean("showAsPublic");
    }

    public void setShowAsPublic(boolean value) {
        put("showAsPublic", value);
    }
}
