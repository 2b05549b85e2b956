/*
 * Wraps a stored "Match" record that links users, with helpers to find the other participant, load
 * that user's name and profile picture, tell whether the current user has unread items, and check
 * the "firstMatch" list. Both loading methods start from getOtherUser, fetch that user in the
 * background and fill profilePicture and otherUserName inside the callback. Those fields are
 * therefore only reliable after a callback has run. The current Parse user drives both
 * getOtherUser and isUnread, so a user must be logged in first.
 */
package com.selrivik.bae;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@ParseClassName("Match")
public class Match extends ParseObject {

    /**
     * Filled from the other user's "profilePicture" and "name" fields by either load method, and
     * null until a fetch succeeds.
     */
    ParseFile profilePicture = null;
    String otherUserName = null;

    /**
     * Compares the given user's object id with each id string in "firstMatch" in turn; a missing
     * list or no equal entry gives false.
     */
    public boolean isMyFirstMatch(@NotNull ParseUser user) {
        List<String> firstMatch = getList("firstMatch");
        if (firstMatch != null) {
            for(String u : firstMatch) {
                if (user.getObjectId().equals(u)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isUnread() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        // Maps user object ids to counts, so a count of 2 for the current user gives true, while
        // 0, a missing entry or no logged-in user gives false.
        Map<String, Integer> badgesInfo = this.getMap("badgesInfo");
        return (badgesInfo != null
                && currentUser != null
                && badgesInfo.get(currentUser.getObjectId()) != null
                && badgesInfo.get(currentUser.getObjectId()) > 0);
    }

    public void loadOtherUserInfo() {
        final String TAG = "Match";
        final Match match = this;
        ParseUser otherUser = match.getOtherUser();
        // Fetches only when a cached field is missing and there is another user. The result
        // arrives asynchronously, so the fields can still be null right after this returns.
        if (otherUser != null && (match.profilePicture == null || match.otherUserName == null)) {
            // Parse skips the network call when the user's data is already loaded, so repeated
            // calls are cheap once it has arrived.
            otherUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (e == null) {
                        if (object != null) {
                            match.profilePicture = object.getParseFile("profilePicture");
                            match.otherUserName = object.getString("name");
                        }
                    } else {
                        // On failure the cached fields are left as they were and the error goes to
                        // the shared handler with no second argument.
                        Log.e(TAG, "Tried to load other user info: " + e.getCode() + ": " + e.getMessage());
                        ParseErrorHandler.handleParseError(e, null);
                    }
                }
            });
        }
    }

    public void loadOtherUserInfoIntoViews(@NotNull final ImageView imageView, @NotNull final TextView textView) {
        final String TAG = "Match";
        final Match match = this;
        ParseUser otherUser = match.getOtherUser();
        // Without another user there is nothing to show.
        if (otherUser == null) {
            return;
        }
        // Unlike loadOtherUserInfo, this fetch runs even when the fields are already cached,
        // because the views are only filled inside the callback.
        otherUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser object, ParseException e) {
                if (e == null) {
                    if (object != null) {
                        match.profilePicture = object.getParseFile("profilePicture");
                        match.otherUserName = object.getString("name");

                        // The name is shown before the picture is handled, so the text appears
                        // even when there is no image.
                        textView.setText(match.otherUserName);

                        if (match.profilePicture != null && match.profilePicture.getUrl() != null) {
                            // RGB_565 stores two bytes per pixel instead of four, EXACTLY scales
                            // the image to the view's size, and disk caching lets later displays
                            // of the same URL skip the download.
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .imageScaleType(ImageScaleType.EXACTLY)
                                    .cacheOnDisk(true)
                                    .build();
                            ImageLoader.getInstance().displayImage(match.profilePicture.getUrl(), imageView, options);
                        } else {
                            // A missing file or URL falls back to the bundled default square
                            // picture, so the view never keeps a stale image.
                            imageView.setImageResource(R.drawable.bae_default_profile_square);
                        }
                    }
                } else {
                    Log.e(TAG, "Tried to load other user info: " + e.getCode() + ": " + e.getMessage());
                    ParseErrorHandler.handleParseError(e, null);
                }
            }
        });
    }

    /**
     * Picks the first entry in "users" whose object id differs from the current user's; if every
     * entry matches, the result is null.
     */
    public ParseUser getOtherUser() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseUser otherUser = null;
        List<ParseUser> users = this.getList("users");
        for(ParseUser u : users) {
            if (!u.getObjectId().equals(currentUser.getObjectId())) {
                otherUser = u;
                break;
            }
        }
        return otherUser;
    }

    public String matchDescription() {
        // The pattern gives month then day, each as two digits, separated by a slash.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
        String matchDescription = null;
        // Only a zero "messagesCount" produces text; any other count leaves the result null.
        if (this.getInt("messagesCount") == 0) {
            matchDescription = "Matched on " + dateFormat.format(this.getCreatedAt());
        } else if (this.getInt("messagesCount") > 0) {

        }
        return matchDescription;
    }

    public Message getLastMessage() {
        // Returns the stored "lastMessage" pointer as a Message, or null when the field is unset.
        if (this.getParseObject("lastMessage") != null) {
            return (Message) this.getParseObject("lastMessage");
        } else {
            return null;
        }
    }
}
