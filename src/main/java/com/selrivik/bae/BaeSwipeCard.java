/*
 * Builds a swipe card around a ParseUser, or from a plain label, image id or URL. The user
 * constructor derives the "name, age" label and an ordered list of picture URLs, then starts three
 * background jobs: a "mutualFriends" cloud call, a ProfilePrivacy query, and an AsyncTask that
 * opens each picture's data stream and saves it into the Universal Image Loader disk cache keyed
 * by its URL. Those callbacks write mutual_friends, mutualFriends and profilePrivacies after
 * construction, so readers see the initial values until each job finishes. clear() later evicts
 * the same URLs from the memory and disk caches. The packaging methods flatten privacy and
 * mutual-friend data into Bundles.
 */
package com.selrivik.bae;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Context and memory cache only through weak references, so a card never keeps either
 * alive. Every use must therefore tolerate get() returning null.
 */
public class BaeSwipeCard extends RowItem {
    @Nullable
    protected String name_and_age = null;
    /**
     * Display label such as "3 mutual friends". It starts as a placeholder and is replaced when
     * the cloud callback in loadMutualFriends() finishes.
     */
    @Nullable
    protected String mutual_friends = null;
    @Nullable
    protected String url = null;
    /**
     * Raw rows from the "mutualFriends" cloud function, read by packageMutualFriends through the
     * keys "id", "first_name" and "picture"→"data"→"url". It is null until a load succeeds, and
     * the callback overload of loadMutualFriends relies on that null to decide whether to call the
     * cloud.
     */
    protected List<HashMap<String, Object>> mutualFriends = null;
    protected WeakReference<Context> mContextRef = null;
    protected WeakReference<LruCache> cacheRef = null;

    /**
     * Gates the picture stream task started by the user constructor. Nothing shown changes it from
     * true.
     */
    boolean cachingOn = true;


    public ArrayList<File> profilePicFiles = null;
    public ArrayList<InputStream> profilePicStreams = null;

    /**
     * Read from a boolean resource and sent as the "isStaging" parameter of every mutualFriends
     * cloud call. It stays false when no Context is given.
     */
    boolean isStaging = false;

    @Nullable
    private ParseUser user = null;
    @Nullable
    private List<ProfilePrivacy> profilePrivacies = null;
    /**
     * Picture URLs in display order: the primary picture first, then each entry of
     * "profilePictures". The same strings are the keys clear() evicts from both caches. Only the
     * user constructor creates this list.
     */
    @Nullable
    private ArrayList<String> pics = null;

    /**
     * Label-only card with no user. loadMutualFriends and the picture tasks therefore do nothing
     * for it, and clear() skips cache eviction because pics stays null.
     */
    public BaeSwipeCard(int imageId, String name_and_age, String mutual_friends) {
        super(imageId, name_and_age);
        this.name_and_age = name_and_age;
        this.mutual_friends = mutual_friends;
    }

    /**
     * The user must be non-null because its name and age are read at once. Context and cache may
     * be null; a null context leaves isStaging false.
     */
    public BaeSwipeCard(@NotNull ParseUser user, Context context, LruCache cache) {
        // Builds the same "name, age" label as name_and_age below, for example "Sam, 27".
        super(-1, user.getString("name") + ", " + user.getInt("age"));
        this.user = user;
        this.mContextRef = new WeakReference<Context>(context);
        this.cacheRef = new WeakReference<LruCache>(cache);

        // initialization
        name_and_age = this.user.getString("name") + ", " + this.user.getInt("age");
        // Placeholder shown until the cloud callback in loadMutualFriends replaces it.
        mutual_friends = "0 mutual friends";
        pics = new ArrayList<>();

        // isStaging has to be set here, before loadMutualFriends() runs below, because that call
        // copies isStaging into its cloud parameters at once.
        if(context != null) {
            isStaging = context.getResources().getBoolean(R.bool.is_staging_fb);
        }

        // profilePicFiles populating
        profilePicFiles = new ArrayList<>();

        // Load mutual friends from the cloud
        loadMutualFriends();

        // Load in all other images for this person and cache them
        if (this.user.getParseFile("profilePicture") != null) {
            // For a primary picture plus two extras, pics becomes [primary, extra1, extra2], three
            // entries.
            url = this.user.getParseFile("profilePicture").getUrl();

            // Null when the user has no "profilePictures" field, which the check below handles.
            List<ParseFile> profilePicArray = this.user.getList("profilePictures");
            pics.add(url);

            if (profilePicArray != null) {
                for (ParseFile parseFile : profilePicArray) {
                    pics.add(parseFile.getUrl());
                }
            }
        } else {
            // Without a primary picture the card uses a fixed drawable URI and the default square
            // icon, and pics holds only that one entry.
            url = "drawable://2130837631";
            pics.add(url);

            icon = R.drawable.bae_default_profile_square;
        }

        // Fetches the ProfilePrivacy rows whose userId equals this user's objectId. On success the
        // list replaces profilePrivacies. A null list leaves the field unchanged. An error is
        // reported to Crashlytics, logged, and handed to ParseErrorHandler along with whatever
        // Context the weak reference still holds.
        ParseQuery<ProfilePrivacy> profilePrivacyQuery = ParseQuery.getQuery(ProfilePrivacy.class);
        profilePrivacyQuery.whereEqualTo("userId", this.user.getObjectId());
        profilePrivacyQuery.findInBackground(new FindCallback<ProfilePrivacy>() {
            @Override
            public void done(List<ProfilePrivacy> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        profilePrivacies = objects;

                        Log.i("gettingProfilePrivacies", "successfully got list of profilePrivacy objects! (BaeSwipeCard)");
                    } else {
                        Log.e("gettingProfilePrivacies", "list was null after find in background! (BaeSwipeCard)");
                    }
                } else {
                    Crashlytics.logException(e);
                    if(mContextRef != null) {
                        ParseErrorHandler.handleParseError(e, mContextRef.get());
                    }
                    Utils.logParseError("gettingProfilePrivacies", e);
                }
            }
        });

        if(cachingOn) {
            // The task gets only a weak reference, so a card dropped before the task runs is
            // skipped rather than kept alive.
            new BaeSwipeCardPictureStreamTask().execute(new WeakReference<BaeSwipeCard>(this));
        }
    }

    /**
     * URL-only card: no user, context or cache, so background loading and cache eviction do not
     * apply. pics stays null.
     */
    public BaeSwipeCard(String url, String name_and_age, String mutual_friends) {
        super(-1, name_and_age);
        this.name_and_age = name_and_age;
        this.mutual_friends = mutual_friends;
        this.url = url;
    }

    public void cachePictures() {
        if (getUser() != null) {
            ParseUser user = getUser();

            ParseFile primaryPic = user.getParseFile("profilePicture");
            List<ParseFile> profilePicArray = user.getList("profilePictures");

            DiskCache diskCache =
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache();
        }
    }

    /**
     * Evicts each URL in pics from the memory cache and the disk cache before pics is emptied,
     * because pics supplies the keys. Cards built without a cache reference skip eviction
     * entirely. Text fields end up null afterwards, so callers must expect null from the getters.
     */
    @Override
    public void clear() {
        user = null;
        if (profilePrivacies != null) {
            profilePrivacies.clear();
        }

        if(cacheRef != null && cacheRef.get() != null && pics != null) {
            for(String picLocation : pics) {
                // The reference is read again on every pass and null-checked, because the weak
                // reference can be cleared at any moment, even after the check above.
                LruCache<String, BitmapDrawable> cache = cacheRef.get();

                if(cache != null) {
                    cache.remove(picLocation);
                }

                // The disk copy is removed whether or not the memory cache was still reachable.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().remove(picLocation);
            }
        }

        // Bytes are divided by 1024 × 1024 to get megabytes; for example, 268435456 bytes logs as
        // 256.0 MB.
        Log.i("Memory",
                "Max memory: " + (double) (Runtime.getRuntime().maxMemory()) / (1024.0 * 1024.0) + " MB, " +
                        "Free Memory: " + (double) (Runtime.getRuntime().freeMemory()) / (1024.0 * 1024.0) + " MB, " +
                        "Total Memory: " + (double) (Runtime.getRuntime().totalMemory()) / (1024.0 * 1024.0) + " MB (removing)");

        if(pics != null) {
            pics.clear();
        }
        name_and_age = null;
        mutual_friends = null;
        url = null;
    }

    @Nullable
    public String getName_and_age() {
        return name_and_age;
    }

    @Nullable
    public String getMutual_friends() {
        return mutual_friends;
    }

    public void setMutual_friends(@Nullable String mutual_friends) {
        this.mutual_friends = mutual_friends;
    }

    public void setMutualFriends(List<HashMap<String, Object>> mf) {
        mutualFriends = mf;
    }

    public @Nullable String getUrl() {
        return url;
    }

    public void setUrl(String newURL) {
        this.url = newURL;
    }

    public @Nullable ParseUser getUser() {
        return user;
    }

    public void setUser(ParseUser newUser) {
        this.user = newUser;
    }

    public ArrayList<File> getPicFiles() {
        return profilePicFiles;
    }

    public void setPicFiles(ArrayList<File> picFiles) {
        this.profilePicFiles = picFiles;
    }

    public ArrayList<InputStream> getPicStreams() {
        return profilePicStreams;
    }

    /**
     * Runs on the picture task's background thread. Each non-null stream is added to
     * profilePicStreams, saved to the disk cache under its URL key, and then closed. Null streams
     * are skipped. A save failure is logged, and the loop moves on to the next key. HashMap
     * iteration order is unspecified, so profilePicStreams need not follow the order of pics.
     */
    public void setPicStreams(Map<String, InputStream> picStreams) {
        this.profilePicStreams = new ArrayList<>();

        Set<String> keys = picStreams.keySet();

        for(String key : keys) {
            InputStream stream = picStreams.get(key);

            if(stream != null) {
                this.profilePicStreams.add(stream);

                DiskCache diskCache = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache();

                if(diskCache != null) {
                    try {
                        // Copies the whole stream into the disk cache under the picture URL, with
                        // no copy-progress listener.
                        diskCache.save(key, stream, null);
                        if(getUser() != null) {
                            Log.i("BaeSwipeCard", "Cached an image for user " + getUser().getObjectId() + "!");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } else {
                    Log.e("BaeSwipeCard", "Tried to cache, but the cache ref returned null");
                }
                // Runs after both a successful save and a caught IOException, and swallows any
                // error raised while closing.
                IoUtils.closeSilently(stream);
            }
        }

        Log.i("Memory",
                "Max memory: " + (double) (Runtime.getRuntime().maxMemory()) / (1024.0 * 1024.0) + " MB, " +
                        "Free Memory: " + (double) (Runtime.getRuntime().freeMemory()) / (1024.0 * 1024.0) + " MB, " +
                        "Total Memory: " + (double) (Runtime.getRuntime().totalMemory()) / (1024.0 * 1024.0) + " MB (caching)");
    }

    public @Nullable List<ProfilePrivacy> getProfilePrivacies() {
        return profilePrivacies;
    }

    public void setProfilePrivacies(List<ProfilePrivacy> profilePrivacies) {
        this.profilePrivacies = profilePrivacies;
    }

    /**
     * Produces one nested Bundle per privacy row, keyed by the string form of its type and holding
     * "showAsPublic" and "info". Two rows with the same type end up under one key, and the later
     * row wins. With no privacies loaded yet, the result is an empty Bundle.
     */
    public @NotNull Bundle getPackagedProfilePrivacies() {
        Bundle bundle = new Bundle();

        if (profilePrivacies != null) {
            for (ProfilePrivacy privacy : profilePrivacies) {
                Bundle privacyBundle = new Bundle();
                privacyBundle.putBoolean("showAsPublic", privacy.getShowAsPublic());
                privacyBundle.putString("info", privacy.getName());

                // Concatenating with "" turns the type into a String key; a type of 3, for
                // example, becomes "3".
                bundle.putBundle("" + privacy.getType(), privacyBundle);
            }
        }

        return bundle;
    }

    /**
     * Keys each friend by its list index, "0", "1", and so on, so readers can rebuild the order.
     * Each field is put only when present. For example, {id:"42", first_name:"Ann",
     * picture:{data:{url:"u"}}} becomes "0" → {id:"42", first_name:"Ann", picture:"u"}. An empty
     * Bundle comes back when mutualFriends is null.
     */
    public @NotNull Bundle packageMutualFriends() {
        Bundle bundle = new Bundle();

        if (mutualFriends != null) {
            for (int i = 0; i < mutualFriends.size(); i++) {
                HashMap<String, Object> mutualMap = mutualFriends.get(i);
                Bundle friendInfo = new Bundle();

                String id = (String) mutualMap.get("id");
                String firstName = (String) mutualMap.get("first_name");
                HashMap pictures = (HashMap) mutualMap.get("picture");

                if (id != null) {
                    friendInfo.putString("id", id);
                }

                if (firstName != null) {
                    friendInfo.putString("first_name", firstName);
                }

                // Walks picture → data → url one level at a time, so a missing level anywhere
                // leaves "picture" out instead of throwing.
                if (pictures != null && pictures.get("data") != null && ((HashMap) pictures.get("data")).get("url") != null) {
                    friendInfo.putString("picture", (String) ((HashMap) pictures.get("data")).get("url"));
                }

                bundle.putBundle(Integer.toString(i), friendInfo);
            }
        }

        return bundle;
    }

    /**
     * Asynchronously asks the "mutualFriends" cloud function about this card's user and stores the
     * result in both fields. The label is singular only for exactly one: 1 gives "1 mutual
     * friend", while 0 or 3 give "0 mutual friends" or "3 mutual friends". A null result or an
     * error resets the label to "0 mutual friends". Without a user, no call is made.
     */
    public void loadMutualFriends() {
        if (getUser() != null) {
            final String otherUserId = getUser().getObjectId();

            // Then, get mutual friends

            HashMap<String, Object> params = new HashMap<>();
            params.put("otherUserId", otherUserId);
            params.put("isStaging", isStaging);

            ParseCloud.callFunctionInBackground("mutualFriends", params, new FunctionCallback<List<HashMap<String, Object>>>() {
                @Override
                public void done(List<HashMap<String, Object>> mf, ParseException e) {
                    if (e == null) {
                        if (mf != null) {
                            mutualFriends = mf;

                            if (mutualFriends.size() == 1) {
                                mutual_friends = mutualFriends.size() + " mutual friend";
                            } else {
                                mutual_friends = mutualFriends.size() + " mutual friends";
                            }

                            Log.i("BaeSwipeCard", "Found " + mutualFriends.size() + " mutual friends with " + otherUserId + "!");
                        } else {
                            // We'll say 0 mutual friends for now

                            mutual_friends = "0 mutual friends";
                        }
                    } else {
                        // We'll say 0 mutual friends for now
                        mutual_friends = "0 mutual friends";
                        Crashlytics.logException(e);
                        if(mContextRef != null) {
                            ParseErrorHandler.handleParseError(e, mContextRef.get());
                        }
                        Log.e("BaeSwipeCard", "Tried to load mutual friends with " + otherUserId + ": " + e.getCode() + ": " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Answers straight from mutualFriends, on the calling thread and with a null error, when it is
     * already loaded. Otherwise it forwards the caller's callback to the cloud function, and the
     * result then reaches only that callback; this card's fields are not updated. When neither
     * mutualFriends nor a user exists, the callback is never invoked.
     */
    public void loadMutualFriends(FunctionCallback<List<HashMap<String, Object>>> callback) {
        if (mutualFriends == null) {
            if (getUser() != null) {
                final String otherUserId = getUser().getObjectId();

                // Then, get mutual friends

                HashMap<String, Object> params = new HashMap<>();
                params.put("otherUserId", otherUserId);
                params.put("isStaging", isStaging);

                ParseCloud.callFunctionInBackground("mutualFriends", params, callback);
            }
        } else {
            if (callback != null)
                callback.done(mutualFriends, null);
        }

    }

    /**
     * Holds the Graph response for the other user's friends between that request's callback and
     * the batch callback that reads it.
     */
    private JSONObject theirFriendsObject;
    /**
     * Holds the current user's friends response. Once set, it is reused by later calls, which skip
     * that request.
     */
    private JSONObject myFriendsObject = null;

    /**
     * Fetches the two Facebook friend lists (id, name, 100×100 picture) in one Graph batch and
     * intersects them by id once the batch completes. Either request may be left out: the other
     * user's request needs an "fbId", and the current user's is skipped when already cached. The
     * matches are counted for a log line, and nothing is stored or returned.
     */
    public void getMutualFacebookFriends() {
        // run a graph api call
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture.width(100).height(100)");

        final ParseUser otherUser = getUser();
        GraphRequest theirFriendsRequest = null;
        // Without an fbId on the other user, no request is built for them, and the intersection
        // below cannot run unless theirFriendsObject was filled earlier.
        if (otherUser != null && (otherUser.getString("fbId") != null)) {
            theirFriendsRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + otherUser.getString("fbId") + "/friends",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(@NotNull GraphResponse response) {
                            Log.i("MutualFriends", "friends for user named " + otherUser.getString("name") + " with id " + otherUser.getString("fbId"));
                            Log.i("MutualFriends", response.toString());

                            theirFriendsObject = response.getJSONObject();
                        }
                    }
            );
        }

        GraphRequest myFriendsRequest = null;
        if (myFriendsObject == null) {
            myFriendsRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + ParseUser.getCurrentUser().getString("fbId") + "/friends",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(@NotNull GraphResponse response) {
                            Log.i("MutualFriends", "friends for user named " + ParseUser.getCurrentUser().getString("name") + " with id " + ParseUser.getCurrentUser().getString("fbId"));
                            Log.i("MutualFriends", response.toString());

                            myFriendsObject = response.getJSONObject();
                        }
                    }
            );
        }

        // Only requests that were actually built are added, so the batch can contain zero, one or
        // two of them.
        GraphRequestBatch graphRequestBatch = new GraphRequestBatch();

        if (myFriendsRequest != null) {
            graphRequestBatch.add(myFriendsRequest);
        }
        if (theirFriendsRequest != null) {
            graphRequestBatch.add(theirFriendsRequest);
        }

        // Reads the fields the per-request callbacks fill. A JSON response lacking "data" leaves
        // that side null, and the intersection is then skipped.
        graphRequestBatch.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch graphRequests) {
                JSONArray myFriendsValue = null;
                JSONArray theirFriendsValue = null;
                ArrayList<JSONObject> mutualFriends = new ArrayList<>();
                Map<String, JSONObject> mutualFriendsMap = new HashMap<>();

                if (myFriendsObject != null) {
                    try {
                        myFriendsValue = myFriendsObject.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (theirFriendsObject != null) {
                    try {
                        theirFriendsValue = theirFriendsObject.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (myFriendsValue != null && theirFriendsValue != null && otherUser != null && ParseUser.getCurrentUser() != null) {
                    // find mutual friends
                    for (int i = 0; i < myFriendsValue.length(); i++) {
                        // Indexes the current user's friends by id. Entries that fail to parse are
                        // skipped, and a repeated id keeps the last object.
                        try {
                            JSONObject friend = myFriendsValue.getJSONObject(i);
                            mutualFriendsMap.put(friend.getString("id"), friend);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Keeps each of the other user's friends whose id is in the index, using the
                    // object from the current user's list. For example, ids {1,2,3} and {2,3,4}
                    // yield two mutual friends.
                    for (int i = 0; i < theirFriendsValue.length(); i++) {
                        try {
                            JSONObject mutualFriend = mutualFriendsMap.get(theirFriendsValue.getJSONObject(i).getString("id"));
                            if (mutualFriend != null) {
                                mutualFriends.add(mutualFriend);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.i("MutualFriends", "Found " + mutualFriends.size() + " mutual friends between " +
                            ParseUser.getCurrentUser().getString("name") + " and " +
                            otherUser.getString("name"));
                }
            }
        });

        // Returns immediately; results arrive only through the callbacks above.
        graphRequestBatch.executeAsync();

    }

    /**
     * Null for cards not built from a ParseUser, and empty after clear().
     */
    public @Nullable ArrayList<String> getPictures() {
        return pics;
    }

    /**
     * Runs the blocking getDataStream calls off the main thread. For each card still reachable, it
     * maps each picture URL to an open stream and passes the map to setPicStreams, which saves and
     * closes the streams on this same background thread. A picture that fails is logged and left
     * out. The map is created once and shared across every card passed in.
     */
    private static class BaeSwipeCardPictureStreamTask extends AsyncTask<WeakReference<BaeSwipeCard>, Void, Void> {

        @Override
        protected Void doInBackground(WeakReference<BaeSwipeCard>... params) {
            Map<String, InputStream> picFiles = new HashMap<>();

            for (WeakReference<BaeSwipeCard> card : params) {
                if (card != null && card.get() != null) {
                    BaeSwipeCard baeSwipeCard = card.get();

                    ParseUser user = baeSwipeCard.getUser();

                    if (user != null) {
                        ParseFile primaryPic = user.getParseFile("profilePicture");
                        List<ParseFile> profilePicArray = user.getList("profilePictures");

                        if (primaryPic != null) {
                            try {
                                // Keyed by URL, so a picture listed twice yields a single entry,
                                // and only its last opened stream stays in the map.
                                picFiles.put(primaryPic.getUrl(), primaryPic.getDataStream());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                ParseErrorHandler.handleParseError(e, null);
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        if (profilePicArray != null) {
                            for (int i = 0; i < profilePicArray.size(); i++) {
                                try {
                                    picFiles.put(profilePicArray.get(i).getUrl(), profilePicArray.get(i).getDataStream());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    ParseErrorHandler.handleParseError(e, null);
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        Log.i("BaeSwipeCard", "Downloaded " + picFiles.size() + " picture files for " + user.getObjectId());
                    }

                    // Called even when the user has been cleared. An empty map simply leaves
                    // profilePicStreams empty.
                    baeSwipeCard.setPicStreams(picFiles);
                }
            }
            return null;
        }
    }

    /**
     * Saves each non-null stream into the disk cache under its URL and then closes it, without
     * keeping the streams anywhere. A failed save is reported to Crashlytics and the loop
     * continues. The user is used only in log messages.
     */
    public static void cacheStreams(@NotNull Map<String, InputStream> picStreams, @NotNull ParseUser user) {
        Set<String> keys = picStreams.keySet();

        for(String key : keys) {
            InputStream stream = picStreams.get(key);

            if(stream != null) {

                DiskCache diskCache = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache();

                if(diskCache != null) {
                    try {
                        diskCache.save(key, stream, null);
                        Log.i("BaeSwipeCard", "Cached an image for user " + user.getObjectId() + "!");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } else {
                    Log.e("BaeSwipeCard", "Tried to cache, but the cache ref returned null");
                }
                IoUtils.closeSilently(stream);
            }
        }

        Log.i("Memory",
                "Max memory: " + (double) (Runtime.getRuntime().maxMemory()) / (1024.0 * 1024.0) + " MB, " +
                        "Free Memory: " + (double) (Runtime.getRuntime().freeMemory()) / (1024.0 * 1024.0) + " MB, " +
                        "Total Memory: " + (double) (Runtime.getRuntime().totalMemory()) / (1024.0 * 1024.0) + " MB (caching)");
    }

    /**
     * Downloads each picture to a local File with the blocking getFile. A card gets a fresh list
     * per loop, in the order primary first, then extras. When the primary picture downloads, the
     * card's url is switched to that file's URI. A picture that fails is logged and left out.
     */
    private static class BaeSwipeCardParseFileTask extends AsyncTask<WeakReference<BaeSwipeCard>, Void, Void> {

        @Override
        protected Void doInBackground(WeakReference<BaeSwipeCard>... params) {
            for (WeakReference<BaeSwipeCard> card : params) {
                ArrayList<File> picFiles = new ArrayList<>();
                if (card != null && card.get() != null) {
                    BaeSwipeCard baeSwipeCard = card.get();

                    ParseUser user = baeSwipeCard.getUser();

                    if (user != null) {
                        ParseFile primaryPic = user.getParseFile("profilePicture");
                        List<ParseFile> profilePicArray = user.getList("profilePictures");

                        if (primaryPic != null) {
                            try {
                                File primaryPicFile = primaryPic.getFile();
                                picFiles.add(primaryPicFile);
                                baeSwipeCard.setUrl(Uri.fromFile(primaryPicFile).toString());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                ParseErrorHandler.handleParseError(e, null);
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        if (profilePicArray != null) {
                            for (int i = 0; i < profilePicArray.size(); i++) {
                                try {
                                    File profilePicFile = profilePicArray.get(i).getFile();
                                    picFiles.add(profilePicFile);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    ParseErrorHandler.handleParseError(e, null);
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        Log.i("BaeSwipeCard", "Downloaded " + picFiles.size() + " picture files for " + user.getObjectId());
                    }

                    // Called even when the user is null, in which case the card receives an empty
                    // list.
                    baeSwipeCard.setPicFiles(picFiles);
                }
            }
            return null;
        }
    }

    /**
     * Downloads and caches a user's pictures without needing a card. The one map is passed to
     * cacheStreams after each user given, then emptied for the next one.
     */
    public static class BaeSwipeCardPictureStreamTaskForUser extends AsyncTask<ParseUser, Void, Void> {

        /**
         * Same download steps as the card task, but every failure is also reported to Crashlytics,
         * and null users are skipped without logging.
         */
        @Override
        protected Void doInBackground(ParseUser... params) {
            Map<String, InputStream> picFiles = new HashMap<>();

            for (ParseUser user : params) {
                if (user != null) {
                    ParseFile primaryPic = user.getParseFile("profilePicture");
                    List<ParseFile> profilePicArray = user.getList("profilePictures");

                    if (primaryPic != null) {
                        try {
                            picFiles.put(primaryPic.getUrl(), primaryPic.getDataStream());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, null);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                    }

                    if (profilePicArray != null) {
                        for (int i = 0; i < profilePicArray.size(); i++) {
                            try {
                                picFiles.put(profilePicArray.get(i).getUrl(), profilePicArray.get(i).getDataStream());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                                ParseErrorHandler.handleParseError(e, null);
                            } catch(Exception ex) {
                                ex.printStackTrace();
                                Crashlytics.logException(ex);
                            }
                        }
                    }

                    Log.i("BaeSwipeCard", "Downloaded " + picFiles.size() + " picture files for " + user.getObjectId());

                    // cacheStreams has closed each stream by the time it returns. Clearing the map
                    // afterwards keeps those closed streams from being saved again under the next
                    // user.
                    cacheStreams(picFiles, user);
                    picFiles.clear();
                }
            }
            return null;
        }
    }

}
