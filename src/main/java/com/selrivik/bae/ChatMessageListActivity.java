/*
 * Shows one match's chat as a list of Parse Message objects and lets the user send new ones.
 * onCreate builds a query adapter whose pages come newest first, a load listener that turns each
 * page into row items, a data-set observer that thins out repeated timestamps and chooses where
 * the list lands, and a scroll listener that asks for an older page once the top is reached.
 * processMessage fills the shared menuItems map, keyed by message object id, and the adapter's
 * getItemView reads each row from it to pick a bubble side, text, timestamp and picture. The
 * fields onUpdateScrollPreference, lastTopIndex, lastTopOffset and startCount carry state from the
 * scroll listener and from the send and reload paths to the observer. Sending first shows an
 * unsaved temp row, then calls the sendMessage cloud function, refetches the match and reloads the
 * first page.
 */
package com.selrivik.bae;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.selrivik.bae.util.ImageCache;
import com.selrivik.bae.util.RecyclingBitmapDrawable;
import com.selrivik.bae.view.BaeTextView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataStreamCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;
import com.squareup.leakcanary.RefWatcher;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads matchId, otherUserId, otherUserName, otherUserPic and matchDate from the starting intent's
 * extras in onCreate and later methods. getExtras() returns null when the intent has no extras, so
 * every such read depends on the caller supplying them.
 */
public class ChatMessageListActivity extends ListActivity {
    public static final String TAG = "ChatMessageListActivity";
    /**
     * Registered in onCreate for the three Parse push actions and unregistered in onDestroy; the
     * two calls have to stay paired, or onDestroy's unregisterReceiver throws for a receiver that
     * was never registered.
     */
    @NotNull
    public BaePushBroadcastReceiver messageReceiver = new BaePushBroadcastReceiver();
    /**
     * Starts as a pointer that holds only the matchId from the intent, and is replaced by the
     * fetched object in several callbacks. The query factory reads its objectId each time a page
     * is built, so it must be non-null before the adapter loads.
     */
    @Nullable
    protected Match match = null;
    /**
     * Read by the data-set observer after every adapter change. Only the scroll listener sets
     * MAINTAIN_SCROLL_POSITION, just before it loads an older page; the reload, send and
     * temp-message paths set it back to SCROLL_TO_BOTTOM before they change the list.
     */
    protected int onUpdateScrollPreference = Globals.SCROLL_TO_BOTTOM; // position at bottom after content is updated
    // 1 = maintain last scroll position when content is updated
    protected int lastTopIndex = 0;
    protected int lastTopOffset = 0;
    protected int startCount = 0;
    /**
     * Picture URL of the other user from the intent. processOtherUser falls back to it when the
     * fetched user has no profilePicture file, and processMessage uses it for every row the
     * current user did not send.
     */
    protected String otherUserPic = null;
    protected String matchDate = null;
    protected ImageLoader imageLoader = null;
    protected DisplayImageOptions options = null;
    /**
     * Stays null until the mutualFriends cloud function answers. viewOtherUser packs whatever it
     * holds at the moment of the tap.
     */
    protected List<HashMap<String, Object>> mutualFriends = null;
    protected WeakReference<LruCache> cacheRef = null;
    @Nullable
    ChatMessageListAdapter adapter = null;
    // Fields for caching bitmaps
    Set<SoftReference<Bitmap>> mReusableBitmaps;
    /**
     * Picture cache keyed by the picture URL. cachePictureInBackground writes to it and
     * getItemView reads it before falling back to the image loader. onDestroy sets it to null,
     * which is why the async callbacks check it first.
     */
    protected LruCache<String, BitmapDrawable> mMemoryCache;
    /**
     * True between onResume and onPause.
     */
    boolean mIsRunning = false; // used to track whether this activity is running
    private Tracker mTracker;
    MixpanelAPI mixpanel = null;
    @Nullable
    private ParseUser otherUser = null;
    /**
     * Filled by the ProfilePrivacy query in processOtherUser. While it is still null,
     * getPackagedProfilePrivacies returns an empty Bundle.
     */
    @Nullable
    private List<ProfilePrivacy> profilePrivacies = null;
    /**
     * Holds the main profile picture URL first, then the URLs from the profilePictures array, and
     * is passed as-is to the details screen.
     */
    @Nullable
    private ArrayList<String> pics = null;
    @Nullable
    private EditText messageEditText = null;
    private View tempMessageView = null;
    private BaeTextView tempMessageTextView = null;
    private ImageView tempCircularImageView = null;
    private BaeTextView tempMessageDateView = null;
    private ArrayList<View> tempViews = null;
    /**
     * Progress bar inflated without a parent. The scroll listener makes it visible before it loads
     * an older page, and the observer hides it once the saved position has been restored.
     */
    private ProgressBar loading = null;
    @Nullable
    private BaeSwipeCard otherUserCard = null;
    /**
     * Shared with the adapter as its row-item map: processMessage writes one ChatMessageListItem
     * per message object id, and getItemView looks rows up by the same id. Unsaved temp messages
     * have no objectId, so they all share the one null key and the latest one replaces the earlier
     * ones.
     */
    @Nullable
    private HashMap<String, ParseRowItem> menuItems = null;
    /**
     * Minute resolution, month/day then hour:minute with AM/PM. The observer treats two messages
     * with the same formatted string as sent in the same minute.
     */
    @NotNull
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd h:mm a");
    private ListView chatListView = null;
    private LinearLayout tempMessageContainer = null;
    /**
     * Answers the app's "reloadChat" broadcast by calling reloadMessages.
     */
    private BroadcastReceiver chatReloadReceiver = null;
    /**
     * Handle returned by Slidr.attach; onCreate unlocks it so the slide gesture is active.
     */
    private SlidrInterface slidrInterface = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Sliding the screen from the left edge closes the activity. edgeSize 0.18 limits where a
        // drag may start, and the distance and velocity thresholds decide whether a release closes
        // the screen or snaps it back. All four listener callbacks are empty, so the slide has no
        // side effects of its own here.
        SlidrConfig config = new SlidrConfig.Builder()
                .primaryColor( getResources().getColor(R.color.bae_background) )
                .secondaryColor( getResources().getColor(R.color.bae_blue) )
                .position(SlidrPosition.LEFT)
                .sensitivity(1f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.18f) // The % of the screen that counts as the edge
                .listener(new SlidrListener() {
                    @Override
                    public void onSlideStateChanged(int state)
                    {
                        /**
                         * Possible states:
                         * ViewDragHelper.STATE_IDLE, ViewDragHelper.STATE_DRAGGING, or ViewDragHelper.STATE_SETTLING
                         */
                    }

                    @Override
                    public void onSlideChange(float percent)
                    {
                    }

                    @Override
                    public void onSlideOpened()
                    {
                    }

                    @Override
                    public void onSlideClosed()
                    {
                    }
                })
                .build();
        // attach wraps the activity's content in the slidable layout, and unlock turns the gesture
        // on.
        slidrInterface = Slidr.attach(this, config);
        slidrInterface.unlock();

        // If we're on Honeycomb or higher, create the cache of re-usable bitmaps
        if (Utils.hasHoneycomb()) {
            // Wrapped synchronized, so that adds from entryRemoved and any readers of the set are
            // serialized.
            mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
        }
        // ImageCacheParams is used only to compute memCacheSize from a share of the app's memory;
        // the log line prints the max heap in MB next to that size divided by 1024.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "images");

        // Set memory cache size to 10% of app memory
        cacheParams.setMemCacheSizePercent(0.1f);
        Log.i("Memory", "Max memory: " + Runtime.getRuntime().maxMemory() / (1024.0 * 1024) + " MB, cacheSize: " + cacheParams.memCacheSize / 1024.0 + " MB");

        // entryRemoved runs whenever an entry leaves the cache: on eviction, on remove, on
        // evictAll, or when put replaces a key. A RecyclingBitmapDrawable is told it is no longer
        // cached. The bitmap of a plain drawable goes into the soft-reference set instead, so the
        // garbage collector can still reclaim it.
        mMemoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, @NonNull BitmapDrawable oldValue, BitmapDrawable newValue) {
                if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                    // The removed entry is a recycling drawable, so notify it
                    // that it has been removed from the memory cache
                    ((RecyclingBitmapDrawable) oldValue).setIsCached(false);
                } else {
                    // The removed entry is a standard BitmapDrawable

                    if (Utils.hasHoneycomb()) {
                        // We're running on Honeycomb or later, so add the bitmap
                        // to a SoftReference set for possible use with inBitmap later
                        mReusableBitmaps.add
                                (new SoftReference<Bitmap>(oldValue.getBitmap()));
                    }
                }
            }
        };

        // Initialize mixpanel object with project token
        BaeApplication application = (BaeApplication) getApplication();
        // Mixpanel is set up with the project token held by the application; mixpanel and mTracker
        // come from the application object so that events share its configuration.
        String mixpanelProjectToken = application.mixpanelToken;
        mixpanel = MixpanelAPI.getInstance(this, mixpanelProjectToken);

        mTracker = application.getDefaultTracker();


        // The layout has to be set before getListView and the findViewById calls below, or they
        // find no views.
        setContentView(R.layout.chat_list);
        // Every close hands RESULT_OK and the starting intent back to the caller.
        setResult(RESULT_OK, getIntent());
        chatListView = getListView();
        tempMessageContainer = (LinearLayout) findViewById(R.id.tempMessages);

        MainActivity parent = (MainActivity) getParent();
        // Start out with a weak reference to the image cache
        cacheRef = new WeakReference<>(MainActivity.mMemoryCache);
        tempViews = new ArrayList<View>();

        // The indeterminate drawable is tinted with SRC_IN, which keeps the spinner's shape and
        // replaces its colour with bae_blue.
        loading = (ProgressBar) View.inflate(this, R.layout.loading, null);
        if (loading.getIndeterminateDrawable() != null) {
            loading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.bae_blue), PorterDuff.Mode.SRC_IN);
        }

        menuItems = new HashMap<>();
        // createWithoutData builds a pointer that holds only the objectId. The markMatchAsRead
        // call passes no callback, so its result and any error are ignored here.
        match = ParseObject.createWithoutData(Match.class, getIntent().getExtras().getString("matchId"));
        Map<String, Object> readChatParams = new HashMap<>();
        readChatParams.put("matchId", getIntent().getExtras().getString("matchId"));
        ParseCloud.callFunctionInBackground("markMatchAsRead", readChatParams);
        if (match != null) {
            // fetchIfNeededInBackground fetches only when the pointer has no data. On failure,
            // match stays as the bare pointer, which still carries the objectId the query factory
            // needs.
            match.fetchIfNeededInBackground(new GetCallback<Match>() {
                @Override
                public void done(Match parseObject, ParseException e) {
                    if (e == null) {
                        match = parseObject;
                        if (match != null) {
                        }
                    } else {
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                        Log.e("ChatMessageList", "Tried to fetch match from local data store: " + e.getCode() + " : " + e.getMessage());
                    }
                }
            });
        }
        imageLoader = ImageLoader.getInstance();
        // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, which halves the memory of
        // each decoded picture at the cost of alpha. EXACTLY scales the image to the view's size.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565) //default is Bitmap.Config.ARGB_8888
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        // The adapter calls create() for each load, so the query always uses the current match's
        // objectId. Ordering by createdAt descending makes the first page hold the newest messages
        // and each later page older ones.
        ParseQueryAdapter.QueryFactory<Message> messageQueryFactory = new ParseQueryAdapter.QueryFactory<Message>() {
            public ParseQuery<Message> create() {
                ParseQuery<Message> messageParseQuery = ParseQuery.getQuery(Message.class);
                messageParseQuery.whereEqualTo("matchId", match.getObjectId());
                messageParseQuery.orderByDescending("createdAt");
                return messageParseQuery;
            }
        };

        // Set up the query on the Message object
        adapter = new ChatMessageListAdapter(ChatMessageListActivity.this,
                messageQueryFactory, R.layout.chat_list_item, R.id.left_chat_layout, R.id.right_chat_layout, menuItems, imageLoader);
        adapter.setInverted(true);

        // onLoaded receives only the page just loaded. Each non-empty page goes through
        // updateMessages, which builds its rows in menuItems; an empty page and the loading
        // callback do nothing.
        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Message>() {
            public void onLoading() {
            }

            public void onLoaded(List<Message> objects, Exception e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        updateMessages(objects);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });

        // Runs after every notifyDataSetChanged on the adapter. First it lets each minute keep
        // only one visible timestamp, then it positions the list according to
        // onUpdateScrollPreference.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                List<Message> allMessages = adapter.getObjects();
                HashMap<String, Message> dateMessageHashMap = new HashMap<>();
                boolean timestampsJustTurnedOff = false;
                if (allMessages != null) {
                    int i;
                    // The loop runs from the last index down to 0 and later puts overwrite earlier
                    // ones, so for each minute string the map ends up holding the message at the
                    // lowest index.
                    for (i = allMessages.size() - 1; i >= 0; i--) {
                        Message currentMessage = allMessages.get(i);
                        Date messageCreatedAt = currentMessage.getCreatedAt();
                        String dateString = dateFormat.format(messageCreatedAt);
                        dateMessageHashMap.put(dateString, currentMessage);
                    }
                    // Every message that is not the one kept for its minute has its timestamp flag
                    // turned off. Example: indices 0, 1 and 2 all format to the same minute, so
                    // the map holds index 0, and indices 1 and 2 get shouldShowTimestamp false.
                    for (i = 0; i < allMessages.size(); i++) {
                        Message currentMessage = allMessages.get(i);
                        Date messageCreatedAt = currentMessage.getCreatedAt();
                        String dateString = dateFormat.format(messageCreatedAt);
                        Message oldestMsgWithTimestamp = dateMessageHashMap.get(dateString);
                        if (oldestMsgWithTimestamp != null && !oldestMsgWithTimestamp.hasSameId(currentMessage)) {
                            if (currentMessage.getShouldShowTimestamp()) {
                                timestampsJustTurnedOff = true;
                            }
                            currentMessage.setShouldShowTimestamp(false);
                        }
                    }
                    adapter.setObjects(allMessages);
                    // The extra notify re-enters onChanged only when some flag actually went from
                    // true to false. On that second run every duplicate is already off, so it does
                    // not notify again and the recursion stops after one step.
                    if (timestampsJustTurnedOff) {
                        adapter.notifyDataSetChanged();
                    }
                }
                switch (onUpdateScrollPreference) {
                    case Globals.SCROLL_TO_BOTTOM:
                        // getCount() - 1 is the last row; when the adapter is empty this passes
                        // -1.
                        chatListView.setSelection(adapter.getCount() - 1);
                        break;
                    case Globals.MAINTAIN_SCROLL_POSITION:
                        // delta is the number of rows the older page added, and shifting the saved
                        // index by it keeps the same message at the top. The spinner is hidden
                        // only in this branch, which is the only one that follows a page load
                        // started from the top.
                        int delta = adapter.getCount() - startCount;
                        int finalTopOffset = lastTopOffset;
                        int finalScrollToIndex = lastTopIndex + delta;
                        try {
                            chatListView.setSelectionFromTop(finalScrollToIndex,
                                    finalTopOffset);
                            if (loading != null && loading.getVisibility() != View.GONE) {
                                loading.setVisibility(View.GONE);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                Log.i("ChatMessageList", "Refreshed Chat!");
            }
        });

        setListAdapter(adapter);

        boolean pauseOnScroll = true;
        boolean pauseOnFling = true;
        // The wrapper pauses the image loader while the list is touched or flung and forwards
        // every scroll event to the inner listener. reachedTop is set during scrolling and acted
        // on only once scrolling goes idle, so each time the top is reached at most one page load
        // starts.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling, new AbsListView.OnScrollListener() {
            boolean reachedTop = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        Log.i("ChatMessageList", "SCROLL_STATE_FLING");
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        Log.i("ChatMessageList", "SCROLL_STATE_IDLE");
                        if (reachedTop) {
                            onUpdateScrollPreference = Globals.MAINTAIN_SCROLL_POSITION;
                            Log.i("ChatMessageList", "Loading next page since user reached the top!");

                            // The snapshot must be taken before loadNextPage changes the count.
                            // The offset is the first child's top minus the top padding: a child
                            // at top -30 with padding 8 gives -38. When there is no child, the
                            // offset is 0.
                            lastTopIndex = chatListView.getFirstVisiblePosition();
                            View v = chatListView.getChildAt(0);
                            lastTopOffset = (v == null) ? 0 : (v.getTop() - chatListView.getPaddingTop());
                            startCount = adapter.getCount();
                            try {
                                if (loading.getVisibility() != View.VISIBLE) {
                                    loading.setVisibility(View.VISIBLE);
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            adapter.loadNextPage();
                            // Cleared after the load starts, so a later idle state without a fresh
                            // reach of the top does not load again.
                            reachedTop = false;
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        Log.i("ChatMessageList", "SCROLL_STATE_TOUCH_SCROLL");
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Utils.canScrollUp returning false means the list is already showing its first
                // row.
                if (!Utils.canScrollUp(view)) {
                    reachedTop = true;
                    Log.i("ChatMessageList", "Reached the top during scrolling!");
                }
            }
        });
        chatListView.setOnScrollListener(listener);

        // Runs the observer once, which also scrolls to the bottom because the preference starts
        // as SCROLL_TO_BOTTOM.
        adapter.notifyDataSetChanged();

        BaeTextView backButton = (BaeTextView) findViewById(R.id.profile_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView otherUserName = (TextView) findViewById(R.id.profileNameTextView);
        otherUserName.setText(getIntent().getExtras().getString("otherUserName"));

        messageEditText = (EditText) findViewById(R.id.editChatMessage);

        TextView details = (TextView) findViewById(R.id.details);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetails();
            }
        });

        Button sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // The user is built as a bare pointer from otherUserId, so the null check below holds only
        // if createWithoutData returns null.
        otherUser = ParseUser.createWithoutData(ParseUser.class,
                getIntent().getExtras().getString("otherUserId"));

        HashMap<String, Object> params = new HashMap<>();
        params.put("otherUserId", getIntent().getExtras().getString("otherUserId"));
        // The mutualFriends list is filled asynchronously. Until it arrives, viewOtherUser packs
        // null.
        ParseCloud.callFunctionInBackground("mutualFriends", params, new FunctionCallback<List<HashMap<String, Object>>>() {
            public void done(List<HashMap<String, Object>> mf, ParseException e) {
                if (e == null) {
                    mutualFriends = mf;
                    Log.i("ChatListActivity", "Found " + mutualFriends.size() + " mutual friends!");
                } else {
                    // handle Parse Exception here
                    Crashlytics.logException(e);
                    ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                    Log.e("ChatListActivity", "Tried to load mutual friends: " +
                            e.getCode() + ": " + e.getMessage());
                }
            }
        });
        otherUserPic = getIntent().getExtras().getString("otherUserPic");
        matchDate = getIntent().getExtras().getString("matchDate");
        if (otherUser != null) {
            // On failure the fetch is tried once more. The retry's result goes to processOtherUser
            // without being stored in otherUser, so the field keeps the pointer from before.
            otherUser.fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, @Nullable ParseException e) {
                    if (e == null) {
                        if (user != null) {
                            otherUser = user;
                            processOtherUser(otherUser);
                        }
                    } else {
                        // handle Parse Exception here
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                        Log.e("ChatMessageList", "Tried to fetch other user from local data store: " +
                                e.getCode() + ", " + e.getMessage());
                        otherUser.fetchInBackground(new GetCallback<ParseUser>() {
                            @Override
                            public void done(ParseUser object, ParseException fetchError) {
                                if (fetchError == null) {
                                    if (object != null) {
                                        processOtherUser(object);
                                    }
                                } else {
                                    // handle Parse Exception here
                                    Crashlytics.logException(fetchError);
                                    ParseErrorHandler.handleParseError(fetchError, ChatMessageListActivity.this);
                                    Log.e("ChatMessageList", "Tried to fetch other user on background: " +
                                            fetchError.getCode() + ", " + fetchError.getMessage());
                                }
                            }
                        });
                    }
                }
            });
        } else {
            Log.e("ChatMessageList", "For some reason, the other user is null.");
        }

        // Any "reloadChat" broadcast, from any sender in the app, triggers a full reloadMessages.
        chatReloadReceiver = new BroadcastReceiver() {
            // When I get a notification that the UI needs to update, update ui states
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadMessages();
            }
        };
        // Listen for received push notifications
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.parse.push.intent.RECEIVE");
        filter.addAction("com.parse.push.intent.OPEN");
        filter.addAction("com.parse.push.intent.DELETE");
        registerReceiver(messageReceiver, filter);
        IntentFilter reloadFilter = new IntentFilter();
        reloadFilter.addAction("reloadChat");
        registerReceiver(chatReloadReceiver, reloadFilter);



    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records window focus in shared static state. When focus is lost right after a back
        // press, the back flag is cleared and the window is reported as still focused, so the
        // focus loss that comes with leaving by back is not recorded as lost focus.
        ActiveActivitiesTracker.isWindowFocused = hasFocus;
        if (ActiveActivitiesTracker.isBackPressed && !hasFocus) {
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }
    @Override
    public void onBackPressed() {
        // The flag must be set before super.onBackPressed, because the focus change that super
        // triggers reads it in onWindowFocusChanged.
        ActiveActivitiesTracker.isBackPressed = true;
        Log.d(TAG, "onBackPressed "+ActiveActivitiesTracker.isBackPressed+getLocalClassName());
        super.onBackPressed();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Batch and Apptentive are started here and stopped in onStop. ActiveActivitiesTracker's
        // activityStarted and activityStopped must stay paired in the same way.
        Batch.onStart(this);

        Apptentive.onStart(this);

        ActiveActivitiesTracker.activityStarted(this);
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        // Batch onStop
        Batch.onStop(this);
        super.onStop();
        Apptentive.onStop(this);

        ActiveActivitiesTracker.activityStopped(this);

        Log.d(TAG, "onStop");
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Batch onNewIntent
        Batch.onNewIntent(this, intent);

        super.onNewIntent(intent);
    }

    /**
     * Unlike fetchIfNeeded, fetchInBackground always asks the server, so the match is refreshed
     * even when data is cached. Only after that fetch succeeds is the first page reloaded,
     * scrolled to the bottom, and the match marked as read.
     */
    public void reloadMessages() {
        if (match != null) {
            match.fetchInBackground(new GetCallback<Match>() {
                @Override
                public void done(Match fetchedMatch, ParseException e) {
                    if (e == null) {

                        if (fetchedMatch != null) {
                            match = fetchedMatch;
                        }

                        if (adapter != null) {
                            // Reloaded messages scroll to the bottom, not to a position saved
                            // for an older page.
                            onUpdateScrollPreference = Globals.SCROLL_TO_BOTTOM;
                            adapter.loadObjects();
                        }


                        Map<String, Object> params = new HashMap<>();
                        // match is non-null here, because the method is only entered when match !=
                        // null; after a successful fetch, match was either replaced by the fetched
                        // object or left as it was.
                        params.put("matchId", match.getObjectId());
                        ParseCloud.callFunctionInBackground("markMatchAsRead", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e != null) {
                                    // unable to mark as read for some reason
                                    // handle Parse Exception here
                                    Crashlytics.logException(e);
                                    ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                                    Log.e("ChatMessageListActivity", "Tried to mark match as read: " +
                                            e.getCode() + ": " + e.getMessage());
                                }
                            }
                        });


                    } else {
                        // handle Parse Exception here
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                        Log.e("ChatMessageListActivity", e.getCode() + " : " + e.getMessage());
                    }
                }
            });
        }
        // cancelAll removes every notification this app has shown, not only the ones for this
        // chat.
        if (match != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Opening the chat clears all of the app's notifications, as reloadMessages does.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        mIsRunning = true;
        if (adapter != null) {
            // Re-running the observer on resume applies the timestamp thinning again and moves the
            // list according to the current scroll preference.
            adapter.notifyDataSetChanged();
        }

        if (match != null) {
            // The screen name for analytics depends on whether the match's messages list has
            // entries: "Messages Screen" when it does, "Match_Detail_Screen" when it is empty.
            match.fetchIfNeededInBackground(new GetCallback<Match>() {
                @Override
                public void done(Match fetchedMatch, ParseException e) {
                    if (e == null) {
                        match = fetchedMatch;
                        if (match != null) {
                            List<Message> messages = match.getList("messages");
                            if (messages.size() > 0) {
                                // determine screen name
                                String name = "Messages Screen";

                                // log
                                Log.i("ChatMessageList", "Setting screen name: " + name);
                                mTracker.setScreenName(name);
                                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            } else {
                                // determine screen name
                                String name = "Match_Detail_Screen";

                                // log
                                Log.i("ChatMessageList", "Setting screen name: " + name);
                                mTracker.setScreenName(name);
                                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            }
                        }
                    } else {
                        // handle Parse Exception here
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                        Log.e("ChatMessageList", "Tried to get match from local data store: " +
                                e.getCode() + ": " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsRunning = false;

        Log.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        // Batch onDestroy
        Batch.onDestroy(this);
        super.onDestroy();

        Log.d(TAG, "onDestroy");
        // LeakCanary's RefWatcher reports if this activity is still reachable some time after
        // destruction.
        RefWatcher watcher = BaeApplication.getRefWatcher(this);
        watcher.watch(this);


        // Both receivers must be unregistered here, or Android reports them as leaked with the
        // destroyed activity.
        unregisterReceiver(messageReceiver);
        unregisterReceiver(chatReloadReceiver);

        // The "reload" and "refreshStatus" broadcasts let whichever receivers listen for them
        // refresh their state after the chat closes.
        Intent reload = new Intent();
        reload.setAction("reload");
        sendBroadcast(reload);

        Intent refreshMessages = new Intent();
        refreshMessages.setAction("refreshStatus");
        sendBroadcast(refreshMessages);

        // Set all views to null to avoid leaks
        tempViews.clear();
        tempViews = null;
        messageEditText = null;
        tempMessageView = null;
        tempMessageTextView = null;
        tempCircularImageView = null;
        tempMessageDateView = null;
        loading = null;
        // evictAll calls entryRemoved for every entry, so plain bitmaps move to the reusable set
        // and recycling drawables are marked uncached. Nulling the cache afterwards makes pending
        // download callbacks skip their put.
        mMemoryCache.evictAll();
        mMemoryCache = null;
    }

    /**
     * Only downloads the picture when it is not cached yet. The stream is decoded in the callback
     * and stored under its URL, unless the chat has closed meanwhile.
     */
    private void cachePictureInBackground(@NotNull ParseFile picture, final String url) {
        // The check happens before the download, so two calls for the same URL made before the
        // first one finishes both download. The second put then replaces the first drawable, and
        // entryRemoved receives the older one.
        if (mMemoryCache != null && mMemoryCache.get(url) == null) {
            picture.getDataStreamInBackground(new GetDataStreamCallback() {
                @Override
                public void done(InputStream input, ParseException e) {
                    if (e == null) {
                        // The BitmapDrawable constructor decodes the stream before it is closed;
                        // the stream is closed whether or not decoding produced a bitmap.
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(null, input);
                        IoUtils.closeSilently(input);
                        if (mMemoryCache != null) {
                            mMemoryCache.put(url, bitmapDrawable);
                        }
                    } else {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Called once the other user is fetched. It builds the card and the pics list, starts caching
     * the main picture, queries the privacy rows, and fills the empty-chat view that the ListView
     * shows while the adapter has no rows.
     */
    public void processOtherUser(@NotNull ParseUser otherUser) {
        otherUserCard = new BaeSwipeCard(otherUser, this, null);

        pics = new ArrayList<String>();
        String url;
        ParseFile profilePicture = otherUser.getParseFile("profilePicture");
        if (profilePicture != null) {
            // If reading the URL throws a NullPointerException, the fixed drawable URI is used
            // instead, so url is always assigned before displayImage below.
            try {
                url = profilePicture.getUrl();
                cachePictureInBackground(profilePicture, url);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                url = "drawable://2130837631";
            }

            // pics gets the main URL first, then one URL per entry of profilePictures: one main
            // picture plus two extras gives three entries. Each extra entry is cast to ParseFile.
            List<Object> profilePicArray = otherUser.getList("profilePictures");
            pics.add(url);
            if (profilePicArray != null) {
                for (Object pic : profilePicArray) {
                    pics.add(((ParseFile) pic).getUrl());
                }
            }
        } else {
            // Without a profilePicture file, pics has exactly one entry: the intent's
            // otherUserPic, or the drawable URI when that is null.
            if (otherUserPic != null) {
                url = otherUserPic;
            } else {
                url = "drawable://2130837631";
            }
            pics.add(url);
        }

        ParseQuery<ProfilePrivacy> userPrivacyQuery = ParseQuery.getQuery(ProfilePrivacy.class);
        userPrivacyQuery.whereEqualTo("userId", otherUser.getObjectId());
        userPrivacyQuery.findInBackground(new FindCallback<ProfilePrivacy>() {
            public void done(List<ProfilePrivacy> profilePrivaciesList, @Nullable ParseException e) {
                if (e == null) {
                    profilePrivacies = profilePrivaciesList;
                    Log.i("gettingProfilePrivacies", "successfully got list of profilePrivacy objects!");
                } else {
                    Utils.logParseError("gettingProfilePrivacies", e);
                    ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                }
            }
        });


        // The empty view is shown only while the adapter has no rows, so this text and picture are
        // what a fresh match with no messages sees.
        View empty = chatListView.getEmptyView();
        ImageView emptyImageView = (ImageView) empty.findViewById(R.id.circularPic);
        TextView line1 = (TextView) empty.findViewById(R.id.emptyChat1);
        TextView line2 = (TextView) empty.findViewById(R.id.emptyChat2);
        TextView timeSinceMatch = (TextView) empty.findViewById(R.id.timeSinceMatch);
        if (match != null) {
            timeSinceMatch.setText(Utils.howLongAgo(match.getCreatedAt()));
        }
        // This will load an Bitmap from the given url and set it to an ImageView
        imageLoader.displayImage(url, emptyImageView, options);
        if (otherUser != null) {
            String gender = otherUser.getString("gender");
            // Only the values "female", "male" and the empty string are handled; any other gender
            // string leaves line1 with the text from the layout.
            if (gender != null) {
                if (gender.equals("female")) {
                    line1.setText("She swiped you right..." );
                } else if (gender.equals("male")) {
                    line1.setText("He swiped you right..." );
                } else if (gender.equals("")) {
                    line1.setText("Bae swiped you right..." );
                }
            } else {
                line1.setText("Bae swiped you right..." );
            }
        }


        // Tapping the picture in the empty view does the same as tapping the details text.
        emptyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetails();
            }
        });

    }

    public void openDetails() {
        if (otherUser != null) {
            // The user is first fetched only if needed. On failure it is fetched from the server,
            // and a successful retry also pins the user under the "otherUsers" label. The error
            // from the first attempt is logged after the retry has already started.
            otherUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser fetchedUser, ParseException e) {
                    if (e == null) {
                        otherUser = fetchedUser;
                        viewOtherUser(otherUser);
                    } else {
                        otherUser.fetchInBackground(new GetCallback<ParseUser>() {
                            @Override
                            public void done(ParseUser object, ParseException e) {
                                if (e == null) {
                                    if (object != null) {
                                        viewOtherUser(object);
                                        object.pinInBackground("otherUsers");
                                    }
                                } else {
                                    Log.e("ChatMessageList", "Tried to fetch other user in background: " +
                                            e.getCode() + ": " + e.getMessage());
                                    Crashlytics.logException(e);
                                }
                            }
                        });
                        Log.e("ChatMessageList", "Tried to get other user from local datastore: " +
                                e.getCode() + ": " + e.getMessage());
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Collects everything the profile screen shows into extras, so that screen gets its data from
     * the intent. REORDER_TO_FRONT brings an existing instance of the details activity to the
     * front instead of stacking a new one.
     */
    public void viewOtherUser(@NotNull ParseUser otherUser) {
        Intent intent = new Intent(ChatMessageListActivity.this, BaeSwipeCardInfoActivity.class);
        intent = intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("userId", otherUser.getObjectId());
        intent.putExtra("profilePrivacies", getPackagedProfilePrivacies());
        // getInt returns 0 when age is missing, so the text then reads like "<name>, 0".
        intent.putExtra("nameAndAge", otherUser.getString("name") + ", " + otherUser.getInt("age"));
        intent.putExtra("name", otherUser.getString("name"));
        if (pics != null) {
            intent.putExtra("pics", pics);
        }
        if (otherUser.getParseFile("profilePicture") != null) {
            intent.putExtra("profilePicture", otherUser.getParseFile("profilePicture").getUrl());
        } else {
            // Without a profilePicture file, the same fixed drawable URI used elsewhere in this
            // class is sent.
            intent.putExtra("profilePicture", "drawable://2130837631");
        }
        if (otherUser.getString("about") != null) {
            intent.putExtra("about", otherUser.getString("about"));
        } else {
            intent.putExtra("about", "");
        }
        intent.putExtra("matched", true);
        // Utils.packageMutualFriends receives null while the mutualFriends call is still pending.
        intent.putExtra("mutualFriends", Utils.packageMutualFriends(mutualFriends));
        startActivity(intent);
    }

    /**
     * The EditText is cleared as soon as the request has started, before its result is known. A
     * non-empty text is sent even if it holds only spaces.
     */
    public void sendMessage() {
        if (messageEditText != null) {
            String message = messageEditText.getText().toString();
            if (message != null && message.length() > 0) {
                // The temp row appears right away, without waiting for the server.
                addTempMessage(message);
                HashMap<String, Object> newMessage = new HashMap<String, Object>();
                newMessage.put("sender", ParseUser.getCurrentUser().getObjectId());
                newMessage.put("text", message);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("message", newMessage);
                params.put("matchId", getIntent().getExtras().getString("matchId"));
                params.put("userId", getIntent().getExtras().getString("otherUserId"));
                ParseCloud.callFunctionInBackground("sendMessage", params,
                        new FunctionCallback<Object>() {
                            public void done(Object result, ParseException e) {
                                // After a successful send, the match is fetched again so that
                                // messagesCount reflects the new message.
                                if (match != null && e == null) {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Message")
                                            .setAction("Send")
                                            .build());
                                    match.fetchInBackground(new GetCallback<Match>() {
                                        @Override
                                        public void done(Match fetchedMatch, ParseException e) {
                                            if (e == null) {
                                                match = fetchedMatch;
                                                // Track started chats in Mixpanel!
                                                if (fetchedMatch.getInt("messagesCount") == 1) {
                                                    MixpanelHelper.trackChatStarted(ChatMessageListActivity.this);

                                                    ActiveActivitiesTracker.totalChatsStarted++;
                                                }
                                                if (adapter != null) {
                                                    // Reloading from the first page brings in the saved
                                                    // message and scrolls to the bottom.
                                                    onUpdateScrollPreference = Globals.SCROLL_TO_BOTTOM;
                                                    adapter.loadObjects();
                                                }
                                            } else {
                                                if (fetchedMatch == null) {
                                                    Log.e("ChatMessageList", "Fetched match is null!");
                                                }
                                                Crashlytics.logException(e);
                                                ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                                                Log.e("ChatMessageList", "Error " + e.getCode() + ": " + e.getMessage());
                                            }
                                        }
                                    });
                                } else {
                                    if (e != null) {
                                        Crashlytics.logException(e);
                                        ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                                        Log.e("ChatMessageList", "Error " + e.getCode() + ": " + e.getMessage());
                                    }
                                }
                            }
                        });

                // Clear the EditText of the message we just sent
                messageEditText.getText().clear();
            } else {
                Log.d("ChatMessageList", "EditText view is empty!");
            }
        }
    }

    public void addTempMessage(String text) {
        // A new, unsaved Message with no objectId. It is marked temp so that getItemView draws it
        // with the temp bubble background.
        Message tempMessageObject = new Message();
        if (ParseUser.getCurrentUser() != null) {
            tempMessageObject.setSender(ParseUser.getCurrentUser().getObjectId());
        }
        tempMessageObject.setText(text);
        tempMessageObject.setTemp(true);
        if (adapter != null) {
            List<Message> messages = adapter.getObjects();
            // Index 0 is where the query puts the newest message, so the temp row is placed as the
            // newest entry.
            messages.add(0, tempMessageObject);
            adapter.setObjects(messages);
            processMessage(tempMessageObject);
            onUpdateScrollPreference = Globals.SCROLL_TO_BOTTOM;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Messages that already carry data are processed synchronously and covered by the one notify
     * at the end. The others are fetched first and each one notifies on its own once its row
     * exists.
     */
    public void updateMessages(List<Message> messages) {
        if (messages != null) {
            for (Message m : messages) {
                if (!m.isDataAvailable()) {
                    m.fetchIfNeededInBackground(new GetCallback<Message>() {
                        @Override
                        public void done(Message object, ParseException e) {
                            if (e == null) {
                                if (object != null) {
                                    processMessage(object);
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                Crashlytics.logException(e);
                                ParseErrorHandler.handleParseError(e, ChatMessageListActivity.this);
                                Log.e("ChatMessageList", "Tried to fetch message in background since needed: " +
                                        e.getCode() + ": " + e.getMessage());
                            }
                        }
                    });
                } else {
                    processMessage(m);
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Picks the bubble side by comparing the message's sender with the current user's objectId.
     * The current user's own messages get their profile picture URL, or the drawable URI when
     * there is none; all other messages use the intent's otherUserPic.
     */
    public void processMessage(Message m) {
        String url;
        if (ParseUser.getCurrentUser() != null && m.getString("sender").equals(ParseUser.getCurrentUser().getObjectId())) {
            ParseFile profilePicture = ParseUser.getCurrentUser().getParseFile("profilePicture");
            if (profilePicture != null) {
                url = profilePicture.getUrl();
                // The URL is stored in the row at once, so rows can load the picture through the
                // image loader even before this download lands in mMemoryCache.
                try {
                    // Until the picture is cached, the rows load it by its URL.
                    cachePictureInBackground(profilePicture, url);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    Crashlytics.logException(npe);
                }
            } else {
                url = "drawable://2130837631";
            }

            if (menuItems != null) {
                // The timestamp text is fixed when the row is built; the observer's
                // shouldShowTimestamp flag only decides whether getItemView hides it.
                menuItems.put(m.getObjectId(), new ChatMessageListItem(url, m.getString("text"), dateFormat.format(m.getCreatedAt()), true, m.getTemp()));
            }
        } else {
            // otherUserPic is read again from the starting intent and may be null, in which case
            // the row has no picture URL.
            url = getIntent().getExtras().getString("otherUserPic");
            if (menuItems != null) {
                menuItems.put(m.getObjectId(), new ChatMessageListItem(url, m.getString("text"), dateFormat.format(m.getCreatedAt()), false, m.getTemp()));
            }
        }
    }
    @NotNull
    public Bundle getPackagedProfilePrivacies() {
        Bundle bundle = new Bundle();
        if (profilePrivacies != null) {
            for (ProfilePrivacy p : profilePrivacies) {
                Bundle infoBundle = new Bundle();
                infoBundle.putBoolean("showAsPublic", p.getShowAsPublic()); // showAsPublic
                infoBundle.putString("info", p.getName()); // name

                bundle.putBundle(p.getType() + "", infoBundle);
            }
        }
        return bundle;
    }

    /**
     * Adapter over Message rows that takes its text and picture from the shared row-item map, not
     * from the Message itself. The two layout ids passed as -1 are not used by this adapter, which
     * locates its views through the left and right layout ids instead.
     */
    public class ChatMessageListAdapter extends ParseQueryImageAndTextAdapter<Message> {
        int leftChatLayoutRes = -1;
        int rightChatLayoutRes = -1;
        @Nullable
        ImageLoader imageLoader = null;

        public ChatMessageListAdapter(Context c, QueryFactory<Message> queryFactory, int layout_res, int chat_res_left, int chat_res_right,
                                      HashMap<String, ParseRowItem> rowItems, ImageLoader loader) {
            super(c, queryFactory, layout_res, -1, -1, rowItems);
            leftChatLayoutRes = chat_res_left;
            rightChatLayoutRes = chat_res_right;
            imageLoader = loader;
        }

        @Override
        public View getItemView(Message object, View convertView, ViewGroup parent) {

            ImageView imageView = null;
            TextView message = null;
            TextView timestamp = null;

            final LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // A convertView is reused only when its id equals layout_resource; otherwise a fresh
            // row is inflated without a parent.
            if (convertView == null || convertView.getId() != layout_resource) {
                if (convertView == null) {
                    Log.d(TAG, "Re-instantiating convertView because incoming view was null!");
                } else if (convertView.getId() != layout_resource) {
                    Log.d(TAG, "Re-instantiating convertView because incoming view had a different id!");
                }
                convertView = mInflater.inflate(layout_resource, null, false);
            }

            // Each row contains both bubble layouts, and the side the row does not use is hidden.
            RelativeLayout leftChatLayout = (RelativeLayout) convertView.findViewById(leftChatLayoutRes);
            RelativeLayout rightChatLayout = (RelativeLayout) convertView.findViewById(rightChatLayoutRes);

            if (items != null && items.size() > 0) {
                // Chat row specific processing
                ChatMessageListItem row = (ChatMessageListItem) items.get(object.getObjectId());
                if (row != null) {
                    if (rightChatLayout != null && leftChatLayout != null) {
                        if (row.isRight()) {
                            leftChatLayout.setVisibility(View.GONE);
                            RelativeLayout realBubble = (RelativeLayout) rightChatLayout.findViewById(R.id.chat_bubble_right);
                            message = (TextView) rightChatLayout.findViewById(R.id.message_right);
                            timestamp = (TextView) rightChatLayout.findViewById(R.id.timestamp);
                            // Temp rows get a different right-side bubble background, so the user
                            // can see that the message has not been confirmed yet.
                            if (row.isTemp()) {
                                realBubble.setBackgroundResource(R.drawable.temp_right_chat_bubble_v2);
                            }
                            imageView = (ImageView) rightChatLayout.findViewById(R.id.circularPicRight);
                        } else {
                            rightChatLayout.setVisibility(View.GONE);
                            message = (TextView) leftChatLayout.findViewById(R.id.message_left);
                            timestamp = (TextView) leftChatLayout.findViewById(R.id.timestamp);
                            imageView = (ImageView) leftChatLayout.findViewById(R.id.circularPicLeft);
                        }
                    } else {
                        Log.e(TAG, "row is right: " + Boolean.toString(row.isRight()));
                        Log.e(TAG, "rightChatLayout is null: " + Boolean.toString(rightChatLayout == null));
                        Log.e(TAG, "leftChatLayout is null: " + Boolean.toString(leftChatLayout == null));
                    }

                    if (message != null) {
                        message.setText(row.getMessage());
                    } else {
                        Log.e(TAG, "message is null: " + Boolean.toString(message == null));
                    }
                    if (timestamp != null) {
                        timestamp.setText(row.getTimestamp());
                        // The text is set first and then hidden when the observer turned this
                        // message's timestamp off.
                        if (object != null && !object.getShouldShowTimestamp()) {
                            timestamp.setVisibility(View.GONE);
                            Log.d(TAG, "eliminating timestamp " + row.getTimestamp() + " from message " + object.getObjectId());
                        }
                    } else {
                        Log.e(TAG, "timestamp is null: " + Boolean.toString(timestamp == null));
                    }

                    if ((row.getTimestamp() != null && row.getTimestamp().length() == 0)
                            || row.getMessage() == null || row.getMessage().length() == 0) {
                    }

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .bitmapConfig(Bitmap.Config.RGB_565) //default is Bitmap.Config.ARGB_8888
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .cacheOnDisk(true)
                            .build();

                    if (imageView != null) {
                        // An icon other than -1 comes from the icon constructor; the picture
                        // constructors pass -1, so their rows load by URL instead.
                        if (row.getIcon() != -1) {
                            imageView.setImageResource(row.getIcon());
                        } else {
                            ImageLoader.getInstance().getDiskCache();

                            // First, attempt to load the image from my RAM cache
                            if (mMemoryCache != null && row.getPicture() != null && mMemoryCache.get(row.getPicture()) != null) {
                                BitmapDrawable bitmapDrawable = mMemoryCache.get(row.getPicture());
                                imageView.setImageDrawable(bitmapDrawable);
                                Log.i("ChatMessageListActivity", "Loaded a profile picture from the bitmapDrawable cache for chat row!");
                            } else if (imageLoader != null) {
                                // It doesn't exist in RAM, try and load from disk else (and cache as appropriate)
                                imageLoader.displayImage(row.getPicture(), imageView, options);
                                Log.i("ChatMessageListActivity", "Loaded a profile picture for the first time for chat row!");
                            }
                        }
                    } else {
                        Log.e(TAG, "imageView is null: " + Boolean.toString(imageView == null));
                    }

                }
            }
            return convertView;
        }
    }

    /**
     * Row model for one message: the text, the preformatted time, the picture URL or icon, which
     * side it belongs on, and whether it is an unsent temp message. By default a row is on the
     * right and not temp; processMessage uses only the five-argument constructor.
     */
    private class ChatMessageListItem extends ParseRowItem<Message> {
        @Nullable
        String message = null;
        @Nullable
        String timestamp = null;
        @Nullable
        String picture = null;
        boolean isRight = true;
        boolean isTemp = false;

        /**
         * The only constructor that passes a real icon to the parent; the picture stays null, so
         * getItemView shows that resource instead of loading a URL.
         */
        public ChatMessageListItem(int icon, String text, String time) {
            super(icon, text);
            message = text;
            timestamp = time;
        }

        public ChatMessageListItem(String picture, String text, String time) {
            super(-1, text);
            message = text;
            timestamp = time;
            this.picture = picture;
        }

        public ChatMessageListItem(String picture, String text, String time, boolean right) {
            super(-1, text);
            message = text;
            timestamp = time;
            this.picture = picture;
            isRight = right;
        }

        /**
         * Sets every field; the other constructors leave isTemp false, and the first two also
         * leave isRight at its default of true.
         */
        public ChatMessageListItem(String picture, String text, String time, boolean right, boolean temp) {
            super(-1, text);
            message = text;
            timestamp = time;
            this.picture = picture;
            isRight = right;
            isTemp = temp;
        }

        @Nullable
        public String getMessage() {
            return message;
        }

        @Nullable
        public String getTimestamp() {
            return timestamp;
        }

        @Nullable
        public String getPicture() {
            return picture;
        }

        public boolean isRight() {
            return isRight;
        }

        public void setRight(boolean right) {
            isRight = right;
        }

        public boolean isTemp() {
            return isTemp;
        }

        public void setTemp(boolean temp) {
            isTemp = temp;
        }
    }
}
