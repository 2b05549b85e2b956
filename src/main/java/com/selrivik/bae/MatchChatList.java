/*
 * Shows the current user's Parse Match objects as a paged list with swipe-to-delete rows, in one
 * of two modes chosen by a "type" argument: "matches" lists matches with no messages, newest
 * first, and any other value lists chats, ordered by the time of the last message. A
 * ParseQueryAdapter subclass pulls pages from a query factory, and every loaded page passes
 * through processMatches into a shared MatchChatHashMap keyed by match objectId. The
 * MatchChatListItem rows in that map fetch the other user's name, picture URL and a date or
 * last-message line in the background, and the adapter draws each row from the map entry for its
 * object. Broadcast receivers, registered in onResume and unregistered in onPause, drive deletion,
 * refreshing and redraws, and onDestroyView clears the map, the view tree and the adapter.
 */
package com.selrivik.bae;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrivik.bae.view.BaeSwipeLayout;
import com.crashlytics.android.Crashlytics;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.leakcanary.RefWatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fragment that owns the list, the shared row map and the adapter, and also receives the dialog
 * callbacks. It relies on its lifecycle order: onCreate builds the receivers, onActivityCreated
 * builds the map and the adapter, onResume registers the receivers, and onDestroyView tears the
 * data down.
 */
public class MatchChatList extends ListFragment implements BaeDialogFragment.BaeDialogListener {

    /**
     * Bundle key under which newInstance(String) stores the list mode, which onActivityCreated
     * reads back into the type field.
     */
    private static final String TYPE_KEY = "type";
    public static final int DIALOG_FRAGMENT = 1;
    static boolean newMatchHappened = false;
    /**
     * Static, so one value is shared by every instance of this fragment. getItemView sends its
     * "updateListView" broadcast for rows with an empty name or date only while this is true.
     */
    static boolean isOpen = false;
    /**
     * Analytics tracker taken from the application in onCreate. loadMatchesOrChats takes it again
     * if it is still null, and onResume uses it without a check.
     */
    private Tracker mTracker;
    /**
     * Root view inflated in onCreateView. It is kept so that onDestroyView can unbind its
     * drawables and then set it back to null.
     */
    public View view = null;

    /**
     * Built in onActivityCreated. The receivers and the Parse callbacks reach the adapter through
     * this field, and deleteReceiver reassigns it from getListAdapter before it uses it.
     */
    protected MatchChatListAdapter adapter = null;
    protected View loadMoreMatches = null;

    @Nullable
    MatchChatHashMap menuItems = null;
    /**
     * "matches" selects the matches mode; any other string selects the chats mode in the query
     * factory, in loadMatchesOrChats, in processMatches and in every row item. onActivityCreated
     * replaces this default with the fragment argument.
     */
    String type = "matches";
    /**
     * Written to the saved state under "level" and read back in onCreate, so it survives
     * recreation of the fragment.
     */
    int mStackLevel = 0;
    /**
     * Created in onCreate and cancelled in onDestroy. Because onCreate always runs before
     * onDestroy, the cancel call always has an object to act on.
     */
    Timer timer = null;
    @Nullable
    BroadcastReceiver deleteReceiver = null;
    @Nullable
    BroadcastReceiver statusReceiver = null;
    @Nullable
    BroadcastReceiver reloadReceiver = null;
    @Nullable
    BroadcastReceiver listViewUpdateReceiver = null;

    /**
     * Makes sure the "view_matches" analytics event is sent at most once per fragment instance, on
     * the first local-datastore load that finds a non-null map.
     */
    boolean matchesLoaded = false;
    boolean footerIsAdded = false;

    // loads another page while the last row still fits on the screen
    private Runnable fitsOnScreen = new Runnable() {
        @Override
        public void run() {
            // All three conditions must hold before another page is requested: the last visible
            // position is the final adapter row, a child view exists for it, and that child's
            // bottom edge is within the list height. Together they mean the loaded rows do not yet
            // fill the screen.
            int last = getListView().getLastVisiblePosition();
            View lastView = getListView().getChildAt(last);
            if ((last == getListView().getCount() - 1) && (lastView != null) && (lastView.getBottom() <= getListView().getHeight())) {
                Log.i("MatchChatList", "Trying to fit more on the screen!");
                adapter.loadNextPage();
            } else {
                Log.i("MatchChatList", "Done filling the screen!");
            }
        }
    };

    /**
     * The mode goes into the fragment arguments rather than a field, so that it survives the
     * fragment manager recreating the fragment.
     */
    public static MatchChatList newInstance(String type) {
        MatchChatList frag = new MatchChatList();
        Bundle args = new Bundle();
        args.putString(TYPE_KEY, type);
        frag.setArguments(args);
        return frag;
     }

    /**
     * Sets no arguments bundle, so no mode is stored for onActivityCreated to read.
     */
    public static MatchChatList newInstance() {
        return new MatchChatList();
    }

    /**
     * Builds the one-line preview for a chat row. Text longer than 20 characters is cut: a message
     * from someone else keeps its first 20 characters plus "...", and a message from the current
     * user becomes "You: " plus its first 15 characters plus "...". For example, a 30-character
     * message from the other user gives 20 characters + "...". The result is "" when nobody is
     * logged in.
     */
    public static String processLastMessage(@NotNull Message lastMessage) {
        String messageText = lastMessage.getText();
        String matchDate = "";

        try {
            if (ParseUser.getCurrentUser() != null) {
                // The test is strictly greater than 20, so a message of exactly 20 characters is
                // shown whole.
                if (messageText.length() > 20) {
                    if (lastMessage.getSender().equals(ParseUser.getCurrentUser().getObjectId())) {
                        matchDate = "You: "+messageText.substring(0, 15) + "...";
                    } else {
                        matchDate = messageText.substring(0, 20) + "...";
                    }
                } else {
                    if (lastMessage.getSender().equals(ParseUser.getCurrentUser().getObjectId())) {
                        matchDate = "You: " + messageText;
                    } else {
                        matchDate = messageText;
                    }
                }
           }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return matchDate;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the app's Application class to be BaeApplication; it supplies the
        // shared analytics tracker.
        BaeApplication application = (BaeApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        if (savedInstanceState != null) {
            // Restores the value that onSaveInstanceState wrote under the same "level" key.
            mStackLevel = savedInstanceState.getInt("level");
        }

        timer = new Timer();
        Date wakeUpTime = new Date();
        wakeUpTime.setTime(Utils.getXSecondsFromNow(1));

        Log.d("MatchChatList", "onCreate " + type);

        deleteReceiver = new BroadcastReceiver() {
        // catches broadcasted delete confirmations
            @Override
            public void onReceive(Context context, Intent intent) {

                // Re-reads the adapter the list actually shows, so the field and the displayed
                // adapter agree before the pending delete is read from it.
                adapter = (MatchChatListAdapter) getListAdapter();
                Log.i("MatchChatList", "Deleting match at position (1): " + adapter.currentDeletePosition);

                // currentDeletePosition holds the match objectId captured by the row's delete
                // button in getItemView, not a list index. A null value means no row was chosen,
                // so the broadcast is ignored.
                if (adapter.currentDeletePosition != null) {

                    // find appropriate ParseRowItem to dismiss
                    MatchChatListItem item = (MatchChatListItem) adapter.getParseRowItem(adapter.currentDeletePosition);

                    if (item != null) {
                        if (item.getMatch() != null) {
                            // deleteEventually lets Parse queue the delete and send it when the
                            // network allows. The callback then reloads the whole list from its
                            // first page.
                            item.getMatch().deleteEventually(new DeleteCallback() {
                                @Override
                                public void done(@Nullable ParseException e) {
                                    if (e == null) {
                                        Log.i("MatchChatList", "Successfully deleted a match");
                                        // clear() also drops the adapter's image loader and
                                        // tracked image views; getItemView fetches
                                        // ImageLoader.getInstance again on the next bind, so
                                        // images still load after the reload.
                                        adapter.clear();
                                        adapter.loadObjects();
                                        // A fragment detached meanwhile has no activity to update.
                                        if (getActivity() != null) {
                                            ((MainActivity) getActivity()).areThereUnreadMessages();
                                        }
                                    } else {
                                        Crashlytics.logException(e);
                                        ParseErrorHandler.handleParseError(e, getActivity());
                                        Log.e("MatchChatList", "Tried to delete match: " + e.getCode() + ", " + e.getMessage());
                                    }
                                }
                            });

                            // The row is flagged before the server confirms the delete.
                            // getItemView then paints it red, closes its swipe layout and shows
                            // "Deleting match..." until the reload replaces it.
                            item.setWillBeDeleted(true);
                            adapter.notifyDataSetChanged();

                        }
                    }
                }
            }
        };

        statusReceiver = new BroadcastReceiver() {
        // catches broadcasted refresh status indicators
            @Override
            public void onReceive(Context context, Intent intent) {

                // Refreshes in place: it fetches the current matches and rewrites their rows
                // rather than rerunning the paged query.
                refreshMatches();
            }
        };

        reloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Log.i("MatchChatList", "trying to reload matches or chats!");
                if (menuItems != null) {
                }
                // loadObjects reruns the query factory from the first page. The following notify
                // redraws the current rows right away with whatever the map already holds.
                adapter.loadObjects();
                adapter.notifyDataSetChanged();
            }
        };

        listViewUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only redraws. getItemView then reads the name and date that background fetches
                // have written into the row items since the last draw.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

    }

    /**
     * Collects the match of every row, fetches all of them in a single batch call, and passes each
     * fresh match to its row's refreshMatch(Match, adapter). That method refetches the other user
     * and recomputes the text, notifying the adapter as each piece arrives; one notify at the end
     * covers the fields that could be set right away.
     */
    public void refreshMatches() {
        // refreshes matches in the background
        if (menuItems != null) {

            ArrayList<Match> matches = new ArrayList<>();

            // Expects every value in the map to be a MatchChatListItem. This loop has no
            // ClassCastException guard, unlike getMatchesFromMenuItems.
            for (ParseRowItem item : menuItems.values()) {
                MatchChatListItem matchChatListItem = (MatchChatListItem) item;
                matches.add(matchChatListItem.getMatch());
            }

            ParseObject.fetchAllInBackground(matches, new FindCallback<Match>() {
                @Override
                public void done(List<Match> objects, ParseException e) {
                    if (e == null) {
                        for (Match m : objects) {
                            // The map is checked again inside the callback because onDestroyView
                            // may have set it to null while the batch fetch was in flight.
                            if (menuItems != null) {
                                // The lookup uses the objectId, the same key processMatches used
                                // to put the row in, so each fetched match reaches its own row.
                                MatchChatListItem matchChatListItem = (MatchChatListItem) menuItems.get(m.getObjectId());
                                matchChatListItem.refreshMatch(m, adapter);
                            } else {
                                Log.e("MatchChatList", "menuItems was null!");
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, getActivity());
                    }
                }
            });
        }
    }

    /**
     * Only the level is saved. The list contents are not saved; they are queried again after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("level", mStackLevel);
        Log.d("MatchChatList", "onSaveInstanceState " + type);
    }

    /**
     * Returns the non-null matches held by the map's row items. A null map gives an empty list,
     * and a value that is not a MatchChatListItem is logged and skipped. processMatches uses the
     * result as its snapshot of which matches already have rows.
     */
    public ArrayList<Match> getMatchesFromMenuItems(Map<String, ParseRowItem> items) {
        // returns matches from menu items
        ArrayList<Match> matches = new ArrayList<Match>();

        if (items != null) {
            for (ParseRowItem item : items.values()) {

                try {
                    MatchChatListItem matchChatListItem = (MatchChatListItem) item;
                    if (matchChatListItem.getMatch() != null) {
                        matches.add(matchChatListItem.getMatch());
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }

        return matches;
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("MatchChatList", "onCreateView " + type);

        if (view == null) {
            Log.d("MatchChatList", "view was NULL in onCreateView");
        } else {
            Log.d("MatchChatList", "view was NOT NULL in onCreateView");
        }

        view = inflater.inflate(R.layout.matches_and_chats_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageLoader imageLoader = ImageLoader.getInstance();

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        // Must run before the map and the factory are used: the factory reads the type field each
        // time it builds a query, and the map stores the same mode string.
        type = getArguments().getString(TYPE_KEY);
        menuItems = new MatchChatHashMap(type);

        ParseQueryAdapter.QueryFactory<Match> matchQueryFactory =
                new ParseQueryAdapter.QueryFactory<Match>() {
                    // Called by the adapter for every load. Each query keeps only matches whose
                    // users include the current user and eagerly includes the unread pointers.
                    // Matches mode adds messagesCount == 0 and sorts newest created first. Chats
                    // mode adds messagesCount > 0, sorts by lastMessageSent and includes
                    // lastMessage so that previews need no extra fetch. The type and the current
                    // user are read on every call, so a change to either affects the next load.
                    public ParseQuery<Match> create() {
                        ParseQuery<Match> matchParseQuery = ParseQuery.getQuery(Match.class);
                        matchParseQuery.include("unread");
                        matchParseQuery.whereContainsAll("users", Arrays.asList(ParseUser.getCurrentUser()));
                        if (type.equals("matches")) {
                            matchParseQuery.whereEqualTo("messagesCount", 0);
                            matchParseQuery.orderByDescending("createdAt");
                        } else {
                            matchParseQuery.orderByDescending("lastMessageSent");
                            matchParseQuery.whereGreaterThan("messagesCount", 0);
                            matchParseQuery.include("lastMessage");
                        }
                        return matchParseQuery;
                    }
                };

        // The arguments are the row layout, android.R.id.text1 as the name view, the date view,
        // the picture view, the shared map and the image loader. The adapter draws every row from
        // this same map.
        adapter = new MatchChatListAdapter(getActivity(),
                matchQueryFactory,
                R.layout.match_list_item,
                android.R.id.text1,
                R.id.match_date,
                R.id.match_icon,
                menuItems,
                imageLoader);

        // With pages of 10, the first load shows up to 10 matches and every loadNextPage call
        // appends up to 10 more.
        adapter.setObjectsPerPage(10);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                Log.i("MatchChatList", "adapter refreshed!");
            }
        });

        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Match>() {
            public void onLoading() {
            }

            // Each loaded page, whether first or next, is merged into the map by processMatches. A
            // null or empty page changes nothing, and an error is only printed, so the rows
            // already shown stay as they are.
            public void onLoaded(List<Match> objects, Exception e) {
                if (e == null) {
                    if ((objects != null) && (objects.size() > 0)) {
                        processMatches(objects);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });

        setListAdapter(adapter);

        // With both flags false the image loader keeps loading pictures while the list scrolls or
        // flings. PauseOnScrollListener forwards every scroll event to the inner listener given
        // here.
        boolean pauseOnScroll = false; // or true
        boolean pauseOnFling = false;
        footerIsAdded = true;

        getListView().setOnScrollListener(new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling, new AbsListView.OnScrollListener() {

            // Remembers the bottom position that last triggered a page load, so the many onScroll
            // calls made while the list rests at the bottom request only one page. For example,
            // with 10 rows all visible: 0 + 10 == 10 and preLast is -1, so a page loads and
            // preLast becomes 10. Later calls still give 10 and are ignored until the list grows
            // to 20 and the user reaches row 20.
            int preLast = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // not implemented here
            }

            @Override
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount
            ) {
                // load more data when user scrolls to bottom of the list
                switch (view.getId()) {
                    // Reacts only to the view with id android.R.id.list, the id a ListFragment
                    // requires for its list.
                    case android.R.id.list:
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if ((lastItem == totalItemCount) && (preLast != lastItem)) {
                            Log.d("MatchChatList", "Reached Last Item!");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.loadNextPage();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            preLast = lastItem;
                        }
                }
            }
        }));

        // ATTACH LISTENER TO THE LIST
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens ChatMessageListActivity for the tapped match with request code Globals.CHAT,
            // so the result returns to onActivityResult. The other user's picture URL, name and id
            // are passed from the row item, and the relative match date and match id from its
            // match. The activity is started only when the match and its objectId exist.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent chatMessage = new Intent(getActivity(), ChatMessageListActivity.class);

                // go to the chatMessageListActivity for the match that the user selected
                if (menuItems.size() > 0) {

                    ParseObject object = adapter.getItem(position);

                    if (object != null) {

                        // The tapped object is mapped back to its row item by objectId, the key
                        // used by processMatches.
                        final MatchChatListItem matchChatListItem = (MatchChatListItem) menuItems.get(object.getObjectId());
                        if (matchChatListItem != null) {

                            chatMessage.putExtra("otherUserPic", matchChatListItem.getUrl());
                            chatMessage.putExtra("otherUserName", matchChatListItem.getName());
                            chatMessage.putExtra("otherUserId", matchChatListItem.getOtherUserId());

                            if (matchChatListItem.getMatch() != null) {
                                if (matchChatListItem.getMatch().getObjectId() != null) {
                                    chatMessage.putExtra("matchDate", Utils.howLongAgo(matchChatListItem.getMatch().getCreatedAt()));
                                    chatMessage.putExtra("matchId", matchChatListItem.getMatch().getObjectId());
                                    startActivityForResult(chatMessage, Globals.CHAT);
                                }
                            }

                            if (matchChatListItem != null) {
                                if (matchChatListItem.getMatch() != null) {

                                    // Runs after the chat activity is started.
                                    // fetchIfNeededInBackground contacts the server only when the
                                    // match's data is not yet loaded, and a successful result
                                    // replaces the row's match with the fetched one.
                                    matchChatListItem.getMatch().fetchIfNeededInBackground(new GetCallback<Match>() {
                                        @Override
                                        public void done(Match fetchedMatch, ParseException e) {
                                            if (e == null) {
                                                if (fetchedMatch != null) {
                                                    matchChatListItem.setMatch(fetchedMatch);
                                                }
                                            } else {
                                                Crashlytics.logException(e);
                                                ParseErrorHandler.handleParseError(e, getActivity());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        });

        Log.d("MatchChatList", "onActivityCreated " + type);
    }

    /**
     * If the device is connected and a user is logged in, queries all of that user's matches for
     * both modes, with no messagesCount filter. It removes everything pinned under "MyMatches" and
     * then pins the fresh list under that label. Every path, including failures and the offline
     * case, ends with clear() and loadObjects(), so the visible list is always reloaded.
     */
    public void refreshMatchesFromParse() {
        ConnectivityManager cm = null;
        try {
            // getActivity() is null once the fragment is detached. The resulting exception is
            // caught and leaves cm null, which sends the method down the offline path.
            cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        NetworkInfo ni = null;
        if (cm != null) {
            ni = cm.getActiveNetworkInfo();
        }

        if ((ni != null) && ni.isConnected() && (ParseUser.getCurrentUser() != null)) {
            ParseQuery<Match> matchParseQuery = ParseQuery.getQuery(Match.class);
            matchParseQuery.include("unread");
            matchParseQuery.whereContainsAll("users", Arrays.asList(ParseUser.getCurrentUser()));
            matchParseQuery.orderByDescending("createdAt");
            matchParseQuery.findInBackground(new FindCallback<Match>() {
                public void done(final List<Match> list, ParseException e) {
                    if (e == null) {
                        Log.i("MatchChatList", "Succesfully retrieved fresh matches from Parse!");
                        // Unpinning comes before pinning so that matches no longer returned by the
                        // server do not stay under the "MyMatches" label alongside the new ones.
                        ParseObject.unpinAllInBackground("MyMatches", new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.i("MatchChatList", "Successfully unpinned matches!");
                                    ParseObject.pinAllInBackground("MyMatches", list, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // Only this result list is emptied; the objects in it
                                            // have already been handed to the pin call.
                                            list.clear();
                                            if (e == null) {
                                                Log.i("MatchChatList", "Successfully pinned matches!");
                                                adapter.clear();
                                                adapter.loadObjects();
                                            } else {
                                                Log.e("MatchChatList", "Attempted to pin matches: " + e.getCode() + ": " + e.getMessage());
                                                Crashlytics.logException(e);
                                                ParseErrorHandler.handleParseError(e, getActivity());
                                                adapter.clear();
                                                adapter.loadObjects();
                                            }
                                        }
                                    });
                                } else {
                                    Log.e("MatchChatList", "Attempted to unpin matches: " + e.getCode() + ": " + e.getMessage());
                                    Crashlytics.logException(e);
                                    ParseErrorHandler.handleParseError(e, getActivity());
                                    adapter.clear();
                                    adapter.loadObjects();
                                }
                            }
                        });
                    } else {
                        Log.e("MatchChatList", "Tried to find matches: " + e.getCode() + ": " + e.getMessage());
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, getActivity());
                        adapter.clear();
                        adapter.loadObjects();
                    }
                }
            });
        } else {
            adapter.clear();
            adapter.loadObjects();

            if ((ni == null) || !ni.isConnected()) {
                Log.e("MatchChatList", "No network available!!!");
            }

            Log.e("MatchChatList", "Could not refresh matches from Parse.");
        }
    }

    /**
     * Reads matches from the local datastore only, from the objects pinned under "MyMatches", with
     * the same mode filters and ordering as the adapter's query plus an include of messages. The
     * results are merged into the map by processMatches, and the first successful load sends the
     * analytics event with the row count.
     */
    public void loadMatchesOrChats() {

        Log.i("MatchChatList", "Successfully found pinned user!");

        // pin query
        ParseQuery<Match> matchParseQuery = ParseQuery.getQuery(Match.class);
        matchParseQuery.include("messages");
        matchParseQuery.include("unread"); // eagerly load all the pointers!
        // fromPin limits the query to objects that refreshMatchesFromParse pinned under this
        // label, so no network request is made.
        matchParseQuery.fromPin("MyMatches");
        if (type.equals("matches")) {
            matchParseQuery.whereEqualTo("messagesCount", 0);
            matchParseQuery.orderByDescending("createdAt");
        } else {
            matchParseQuery.orderByDescending("lastMessageSent");
            matchParseQuery.whereGreaterThan("messagesCount", 0);
            matchParseQuery.include("lastMessage");
        }

        matchParseQuery.findInBackground(new FindCallback<Match>() {
            public void done(@NotNull List<Match> matches, @Nullable ParseException e) {
                if (e == null) {
                    Log.i("MatchChatList", "Successfully got matches from the local datastore");

                    ConnectivityManager cm = null;
                    try {
                        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                    NetworkInfo ni = null;
                    if (cm != null) {
                        ni = cm.getActiveNetworkInfo();
                    }

                    processMatches(matches);

                    //Analytics tracking

                    if (mTracker == null) {
                        // Fallback for the case where onCreate did not leave a tracker.
                        // getActivity() must still be non-null when this callback runs.
                        mTracker = ((BaeApplication)(getActivity().getApplication())).getDefaultTracker();
                    }
                    mTracker.setScreenName("Matches_List_Screen");
                    // Both branches send the same event and set the same flag, so in either mode
                    // the event goes out once, on the first load that finds a non-null map. Its
                    // value is the map size after merging: for example, 3 existing rows plus 2 new
                    // matches gives 5.
                    if (type.equals("matches") && !matchesLoaded) {

                        if (menuItems != null) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("matches")
                                    .setAction("view_matches")
                                    .setLabel("number_of_matches")
                                    .setValue(menuItems.size())
                                    .build());
                            matchesLoaded = true;
                        }
                    } else {
                        if (!matchesLoaded) {
                            if (menuItems != null) {

                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("matches")
                                        .setAction("view_matches")
                                        .setLabel("number_of_matches")
                                        .setValue(menuItems.size())
                                        .build());
                                matchesLoaded = true;
                            }
                        }
                    }

                } else {
                    Crashlytics.logException(e);
                    ParseErrorHandler.handleParseError(e, getActivity());
                    Log.e("MatchChatList", "Tried to get matches from local datastore: " + e.getCode() + ": " + e.getMessage());
                }
            }
        });

    }

    /**
     * Merges a query result into the shared map. A match is skipped when any of its users is null,
     * prints as "null", or is not a ParseUser. In matches mode only matches with an empty
     * "messages" list are kept, and in chats mode only those with a non-empty one. A new row is
     * put under the match objectId, while a match that already has a row keeps its existing item
     * and the name and picture that item already fetched.
     */
    public void processMatches(List<Match> matches) {

        int menuItemSize = 0;
        if (menuItems != null) {
            menuItemSize = menuItems.size();
        }


        // The snapshot is taken before the loop, so the duplicate test sees only rows that existed
        // before this call, and it tests membership with Match's own equals.
        List<Match> oldMatches = getMatchesFromMenuItems(menuItems);

        // loop through query result

        for (final Match match : matches) {

            // The users list comes from the match's "users" field; a non-ParseUser element
            // surfaces as a ClassCastException while the loop iterates.
            List<ParseUser> users = match.getList("users");

            boolean thereIsNullUser = false;
            try {
                for (ParseUser user : users) {
                    if (user == null || user.toString().equals("null")) {
                        thereIsNullUser = true;
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                thereIsNullUser = true;
            }

            if (!thereIsNullUser) {
                if (type.equals("matches")) {
                    // This test uses the size of the "messages" list, while the queries filter on
                    // "messagesCount". A row appears only when both agree with the mode.
                    if (match.getList("messages").size() == 0) {
                        if ((menuItems != null) && (!oldMatches.contains(match))) {
                            // New rows get a null adapter, so their background fetches do not
                            // trigger redraws themselves. The notify below and later
                            // "updateListView" broadcasts bring their text on screen.
                            menuItems.put(match.getObjectId(), new MatchChatListItem(match, null, type));
                        }
                    }
                } else {
                    if (match.getList("messages").size() > 0) {
                        if ((menuItems != null) && (!oldMatches.contains(match))) {
                            menuItems.put(match.getObjectId(), new MatchChatListItem(match, null, type));
                        }
                    }
                }

            } else {
                Log.i("MatchChatList", "Match had null user!");
            }

        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // receives results from second activity

        switch (requestCode) {
            case Globals.CHAT:

                if (resultCode == (Activity.RESULT_OK)) {
                    if (adapter != null) {
                        Log.d("MatchChatList", "onActivityResult");
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
        }

    }

    @Override
    public void onDialogPositiveClick(@NotNull BaeDialogFragment dialog) {

        Log.i("MatchChatList", "detected positive dialog click!");

        // User touched the dialog's positive button
        switch (dialog.dialog_id) {
            case BaeDialogFragment.DIALOG_ID_BAE_DELETE_MATCH:

                Log.i("MatchChatList", "Deleting match at position (3): "+((MatchChatListAdapter) getListAdapter()).currentDeletePosition);

                break;
            default:
                break;
        }


    }

    @Override
    public void onDialogNegativeClick(BaeDialogFragment dialog) {

        Log.i("MatchChatList", "detected negative dialog click!");

        // User touched the dialog's negative button
    }

    @Override
    public void onStart(){
        super.onStart();

        Log.d("MatchChatList", "onStart");

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onStop(){
        super.onStop();

        Log.d("MatchChatList", "onStop");
    }

    @Override
    public void onResume() {
        super.onResume();

        //Analytics tracking
        String name = "Matches_List_Screen";
        Log.i("MatchChatList", "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (menuItems != null) {
            refreshMatches();
        }


        // One filter per action, so each receiver hears only its own broadcast.
        IntentFilter filter = new IntentFilter();
        IntentFilter filter2 = new IntentFilter();
        IntentFilter filter3 = new IntentFilter();
        IntentFilter filter4 = new IntentFilter();
        filter.addAction("delete");
        filter2.addAction("refreshStatus");
        filter3.addAction("reload");
        filter4.addAction("updateListView");

        getActivity().registerReceiver(deleteReceiver, filter);
        getActivity().registerReceiver(statusReceiver, filter2);
        getActivity().registerReceiver(reloadReceiver, filter3);
        getActivity().registerReceiver(listViewUpdateReceiver, filter4);

        Log.d("MatchChatList", "onResume " + type);
    }

    @Override
    public void onPause(){
        super.onPause();

        getActivity().unregisterReceiver(deleteReceiver);
        getActivity().unregisterReceiver(statusReceiver);
        getActivity().unregisterReceiver(reloadReceiver);
        getActivity().unregisterReceiver(listViewUpdateReceiver);

        Log.d("MatchChatList", "onPause " + type);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("MatchChatList", "onAttach " + type);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MatchChatList", "onDetach " + type);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        Log.d("MatchChatList", "onDestroy " + type);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        // If the map changes while the loop runs, the ConcurrentModificationException skips the
        // remaining clear and null steps, so the map keeps its entries.
        try {
            if (menuItems != null) {
                for (ParseRowItem item : menuItems.values()) {
                    MatchChatListItem m = (MatchChatListItem) item;
                    m.clear();
                }
                menuItems.clear();
                menuItems = null;
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

        unbindDrawables(view);
        view = null;

        if (adapter != null) {
            adapter.clear();
        }

        setListAdapter(null);

        Log.d("MatchChatList", "onDestroyView " + type);

        //LEAK CANARY
        RefWatcher refWatcher = BaeApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);

    }

    /**
     * Walks the tree depth-first. It detaches every background drawable's callback so the drawable
     * stops referencing its view, then removes each ViewGroup's children after visiting them.
     * AdapterViews are neither emptied nor descended into, so the list's own rows are left
     * untouched by this walk.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterViews do not support removeAllViews
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


    // The Data to show
    public static class MatchChatListAdapter extends ParseQueryImageAndTextAdapter<Match> implements BaeDialogFragment.BaeDialogListener {

        /**
         * View id of the name TextView. The value -1 means getItemView looks for no name view.
         */
        int nameTextView;
        /**
         * View id of the date or preview TextView, with the same -1 convention.
         */
        int matchDateTextView;
        @Nullable
        ImageLoader imageLoader = null;
        /**
         * ObjectId of the match whose delete button was tapped last. deleteReceiver reads it to
         * find the row to delete.
         */
        String currentDeletePosition = null;
        /**
         * Picture and unread-badge views of every inflated row, kept so that clear() can remove
         * their bitmaps. getItemView creates the list lazily because clear() sets it to null.
         */
        ArrayList<ImageView> imageViews = null;

        /**
         * The name id is passed to the base adapter as well as kept here, while the date id is
         * kept only here. The map passed in is the fragment's own map, so rows added there show up
         * in this adapter.
         */
        public MatchChatListAdapter(Context context, QueryFactory<Match> queryFactory, int layoutRes, int nameTextViewRes, int matchDateTextViewRes, int imageRes, HashMap<String, ParseRowItem> items, ImageLoader imageLoader) {
            super(context, queryFactory, layoutRes, nameTextViewRes, imageRes, items);

            nameTextView = nameTextViewRes;
            matchDateTextView = matchDateTextViewRes;
            this.imageLoader = imageLoader;
        }

        @Override
        public void clear() {
            super.clear();

            imageLoader = null;

            if (imageViews != null) {
                for (int i = 0; i < imageViews.size(); i++) {
                    ImageView current = imageViews.get(i);
                    if (current != null) {
                        try {
                            current.setImageBitmap(null);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    current = null;
                    imageViews.set(i, current);
                }
                imageViews.clear();
            }
            imageViews = null;

        }

        @Override
        public View getNextPageView(View v, ViewGroup parent) {
            View nextPage = View.inflate(getContext(), R.layout.load_next_page_match, null);
            nextPage.setVisibility(View.GONE);
            return nextPage;
        }

        @Override
        public View getItemView(final Match object, View convertView, ViewGroup parent) {

            TextView name = null;
            TextView matchDate = null;
            // Local to one call. Once the name branch has broadcast, the date branch does not
            // broadcast again, so each call sends at most one "updateListView".
            boolean requestedUpdateListView = false;

            // A recycled row already holds its swipe listener and sits in imageViews.
            boolean newView = convertView == null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), layout_resource, null);
            }

            if (object != null) {
                super.getItemView(object, convertView, parent);
            } else {
                // object is null! make the cell invisible
                convertView.setVisibility(View.GONE);

                Log.d("MatchChatList", "making cell disappear because object was null!");
            }

            // The row layout's root must be a BaeSwipeLayout; any other root makes this cast fail.
            // The show mode and drag edge are set on every bind, so recycled views get them too.
            final BaeSwipeLayout swipeLayout = (BaeSwipeLayout) convertView;
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
            if (newView) swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    Log.i("SwipeLayout", "onStartOpen");
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    Log.i("SwipeLayout", "onOpen");
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    Log.i("SwipeLayout", "onStartClose");
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    Log.i("SwipeLayout", "onClose");
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    Log.i("SwipeLayout", "onUpdate");
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    Log.i("SwipeLayout", "onHandRelease");
                }
            });

            TextView deleteMatch = (TextView) convertView.findViewById(R.id.deleteMatch);
            // Setting the listener on every bind replaces the previous one, so a recycled row
            // always deletes the object it currently shows.
            deleteMatch.setOnClickListener(new View.OnClickListener() {

                // With a null object this captures null; tapping then sets currentDeletePosition
                // to null, which deleteReceiver ignores.
                String matchToBeDeleted = (object != null) ? object.getObjectId() : null; // save the matchId to be deleted before it disappears from the screen

                @Override
                public void onClick(View v) {
                    Log.i("DeleteMatch", "clicked!");
                    // The target is saved in the adapter before the dialog opens, because the
                    // broadcast handler reads it from there and not from the click.
                    currentDeletePosition = matchToBeDeleted;
                    displayDialog(BaeDialogFragment.DIALOG_ID_BAE_DELETE_MATCH);
                }
            });

            ImageView imageView = (ImageView) convertView.findViewById(imageview_res);
            ImageView newItem = (ImageView) convertView.findViewById(R.id.new_item);

            // The -1 sentinel from the constructor means the layout has no such view, so name
            // stays null and the later name step only logs.
            if (nameTextView != -1) {
                name = (TextView) convertView
                        .findViewById(nameTextView);
            }

            if (matchDateTextView != -1) {
                matchDate = (TextView) convertView.findViewById(matchDateTextView);
            }

            if (items != null) {
                if (items.size() > 0) {

                    MatchChatListItem row = null;

                    if (object != null) {
                        // Each row item is looked up by objectId, the same key processMatches
                        // used, so the row drawn always matches its object even when views are
                        // recycled.
                        row = (MatchChatListItem) items.get(object.getObjectId());
                    }

                    if (row != null) {
                        convertView.setVisibility(View.VISIBLE);
                        RelativeLayout surfaceView = (RelativeLayout) convertView.findViewById(R.id.surface_view);

                        // A row whose deletion is pending is painted red and its swipe layout is
                        // closed with animation, so the delete button is no longer exposed while
                        // the server delete is under way.
                        if (row.getWillBeDeleted()) {

                            // Mark the item being deleted in red.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The two-argument getColor, which takes a theme, exists only from
                                // API 23; older versions use the single-argument form. The same
                                // split appears for the grey background below.
                                surfaceView.setBackgroundColor(mContext.getResources().getColor(R.color.red, null));
                            } else {
                                surfaceView.setBackgroundColor(mContext.getResources().getColor(R.color.red));
                            }

                            swipeLayout.close(true);

                        } else {

                            // Set the normal light grey background color.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                surfaceView.setBackgroundColor(mContext.getResources().getColor(R.color.bae_light_grey, null));
                            } else {
                                surfaceView.setBackgroundColor(mContext.getResources().getColor(R.color.bae_light_grey));
                            }
                        }

                        if (row.isUnread()) {
                            // The badge view is shown only when the current user has a positive
                            // count in the match's badgesInfo.
                            newItem.setVisibility(View.VISIBLE);
                        } else {
                            newItem.setVisibility(View.GONE);
                        }

                        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving
                        // bitmap memory. EXACTLY scales the image to the target view size, and
                        // disk caching keeps pictures available across redraws.
                        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .cacheOnDisk(true)
                                .build();

                        // Rows whose URL has not arrived yet get no picture call, so their image
                        // view keeps whatever it showed before.
                        if (row.getUrl() != null) {

                            if (imageLoader == null) {
                                imageLoader = ImageLoader.getInstance();
                            }

                            DiskCache cache = ImageLoader.getInstance().getDiskCache();
                            // Both branches make the same displayImage call; the disk cache lookup
                            // only decides which message is logged.
                            if ((cache == null) || (row == null) || (row.getUrl() == null) || (cache.get(row.getUrl()) == null)) {
                                // means loading from the web for the first time
                                // load the image into the image view
                                imageLoader.displayImage(row.getUrl(), imageView, displayImageOptions);
                                Log.i("MatchChatList", "Loaded a profile picture for the first time for matchChatList row!");
                            } else {
                                //loads from the cache
                                Uri imageUri = Uri.fromFile(cache.get(row.getUrl()));
                                imageLoader.displayImage(row.getUrl(), imageView, displayImageOptions);
                                Log.i("MatchChatList", "Loaded a profile picture from the cache for matchChatList row!");
                            }

                        }

                        if (name != null) {

                            if (!row.getWillBeDeleted()) {
                                name.setText(row.getName());
                                // An empty or null name means the other user's fetch has not
                                // finished. The broadcast makes listViewUpdateReceiver call
                                // notifyDataSetChanged, so this row is bound again later, and each
                                // bind that still finds the name empty sends another broadcast
                                // while isOpen is true.
                                if ((row.getName() == null) || (row.getName().equals(""))) {

                                    if (!requestedUpdateListView) {
                                        if (MatchChatList.isOpen) {
                                            Log.e("MatchChatList", "name for match is null!");
                                            Intent reload = new Intent();
                                            reload.setAction("updateListView");
                                            getContext().sendBroadcast(reload);
                                            requestedUpdateListView = true;
                                        }
                                    }
                                }
                            } else {
                                // Placeholder shown in place of the name until the reload after a
                                // successful delete removes the row.
                                name.setText("Deleting match...");
                            }
                        } else {
                            Log.e("MatchChatList", "name textview was null! ");
                        }

                        if (matchDate != null) {
                            if (!row.getWillBeDeleted()) {
                                matchDate.setText(row.getMatchDate());
                                // Same redraw request as for the name, made when the date or
                                // preview has not been computed yet, unless this call has already
                                // broadcast.
                                if ((row.getMatchDate() == null) || (row.getMatchDate().equals(""))) {

                                    if (!requestedUpdateListView) {
                                        if (MatchChatList.isOpen) {
                                            Log.e("MatchChatList", "matchDate for match is null!");

                                            Intent reload = new Intent();
                                            reload.setAction("updateListView");
                                            getContext().sendBroadcast(reload);
                                        }
                                    }
                                }
                            } else {
                                // The date line is blanked while the row is marked for deletion.
                                matchDate.setText("");
                            }
                        } else {
                            Log.e("MatchChatList", "matchDate textview was null! ");
                        }
                    } else {
                        // row is null, so get rid of the view
                        convertView.setVisibility(View.GONE);
                    }
                }
            }

            if (imageViews == null) {
                imageViews = new ArrayList<>();
            }

            // Only newly inflated views are added, so each row's two image views are tracked once
            // and not again each time the view is recycled.
            if (newView) {
                imageViews.add(imageView);
                imageViews.add(newItem);
            }

            return convertView;
        }

        public void displayDialog(int id) {
            // mContext must be a MainActivity, since its platform fragment manager shows the
            // dialog. The tag comes from a string resource shared by the app's general dialogs.
            DialogFragment fragment = BaeDialogFragment.newInstance(id);
            fragment.show(((MainActivity) mContext).getFragmentManager(), mContext.getString(R.string.dialog_fragment_tag_general));
            Log.d("Manual_Input", "dialog fragment is null: " + Boolean.toString(fragment == null));
        }

        @Override
        public void onDialogPositiveClick(@NotNull BaeDialogFragment dialog) {

            Log.i("MatchChatList", "detected positive dialog click!");

            // User touched the dialog's positive button
            switch (dialog.dialog_id) {
                case BaeDialogFragment.DIALOG_ID_BAE_DELETE_MATCH:

                    Log.i("MatchChatListAdapter", "Deleting match at position (2): "+currentDeletePosition);

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDialogNegativeClick(BaeDialogFragment dialog) {
            Log.i("MatchChatListAdapter", "detected negative dialog click!");
        }

    }

    /**
     * Display state for one match row: the other user's name, id and picture URL, the date or
     * last-message line, the match with its user, message and unread lists and badge counts, and
     * the pending-deletion flag. Most fields are filled by background Parse callbacks, so they may
     * be null or empty until those callbacks finish, and getItemView reads whatever they hold at
     * draw time.
     */
    protected static class MatchChatListItem extends ParseRowItem<Match> {

        @Nullable
        private String name = null;
        @Nullable
        private String matchDate = null;
        @Nullable
        private String url = null;
        @Nullable
        private Match match = null;
        @Nullable
        private List<ParseUser> matchedUsers = null;
        @Nullable
        private List<Message> messageList = null;
        @Nullable
        private List<String> unreadList = null;
        /**
         * Stays "" until processOtherUser or a refresh finds a user other than the current one.
         */
        private String otherUserId = "";
        /**
         * Map from user objectId to an unread count; isUnread reads the current user's entry.
         */
        private Map<String, Integer> badgesInfo = null;
        /**
         * Mode string, "matches" or another value, that decides whether the date line shows the
         * match date or the last-message preview.
         */
        private String type = null;
        /**
         * Set by deleteReceiver before the server delete completes, and read by getItemView to
         * draw the pending-deletion state.
         */
        private boolean willBeDeleted = false;

        /**
         * Builds a row from fixed text only. It has no match, so getMatch() returns null and
         * equals never finds it equal to another item.
         */
        public MatchChatListItem(int itemId, String itemName, String itemDate) {
            super(itemId, itemName);
            name = itemName;
            matchDate = itemDate;
        }


        /**
         * Copies the match's lists and badge map, then fetches each user other than the current
         * one. If the fetched user's data is still not available it fetches again only if needed.
         * If the first fetch fails it falls back to a query by objectId limited to selected keys.
         * Every success path ends in processOtherUser with a null adapter, so these results do not
         * trigger a redraw themselves.
         */
        public MatchChatListItem(@NotNull Match m, @NotNull final MatchChatListAdapter adapter, String matchType) {
            super(-1, "");

            match = m;
            type = matchType;
            matchedUsers = match.getList("users");
            messageList = match.getList("messages");
            unreadList = match.getList("unread");

            badgesInfo = match.getMap("badgesInfo");

            if (matchedUsers != null) {

                for (int i = 0; i < matchedUsers.size(); i++) {

                    try {

                        final ParseUser userToAdd = matchedUsers.get(i);
                        // The current user is skipped, so only the other member of the match is
                        // fetched.
                        if (ParseUser.getCurrentUser() != null && userToAdd != null && !userToAdd.hasSameId(ParseUser.getCurrentUser())) {

                            userToAdd.fetchInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(@NotNull ParseUser otherUser, ParseException e) {
                                    if (e==null) {
                                        if (!otherUser.isDataAvailable()) {
                                            otherUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                @Override
                                                public void done(ParseUser fetchedUser, ParseException e) {
                                                    if (e == null) {
                                                        processOtherUser(fetchedUser, null);
                                                    } else {
                                                        Log.e("MatchChatList", "Trying to fetch user since needed in background for MatchChatListItem: "+e.getCode()+ " : "+e.getMessage());
                                                        Crashlytics.logException(e);
                                                        ParseErrorHandler.handleParseError(e, null);

                                                    }
                                                }
                                            });
                                        } else {

                                            processOtherUser(otherUser, null);
                                        }
                                    } else {
                                        Log.e("MatchChatList", "Trying to fetch user from local datastore for MatchChatListItem: "+e.getCode()+ " : "+e.getMessage());
                                        Crashlytics.logException(e);
                                        ParseErrorHandler.handleParseError(e, null);

                                        ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
                                        // selectKeys limits the returned user to these fields,
                                        // which include the name and profilePicture that
                                        // processOtherUser reads.
                                        userParseQuery.selectKeys(Arrays.asList("lastActive", "fbId", "email", "Location",
                                                "name", "gender", "birthday", "about", "age", "profilePicture", "profilePictures", "settings", "privacyInfos"));
                                        userParseQuery.whereEqualTo("objectId", userToAdd.getObjectId());
                                        userParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                            @Override
                                            public void done(ParseUser object, ParseException e) {

                                                if (e == null) {
                                                    if (object != null) {
                                                        if (!object.isDataAvailable()) {
                                                            object.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                                @Override
                                                                public void done(ParseUser fetchedUser, ParseException e) {
                                                                    if (e == null) {
                                                                        processOtherUser(fetchedUser, null);
                                                                    } else {
                                                                        Log.e("MatchChatList", "Trying to fetch user since needed in background for MatchChatListItem: "+e.getCode()+ " : "+e.getMessage());
                                                                        Crashlytics.logException(e);
                                                                        ParseErrorHandler.handleParseError(e, null);

                                                                    }
                                                                }
                                                            });
                                                        } else {

                                                            processOtherUser(object, null);
                                                        }
                                                    }
                                                } else {
                                                    Log.e("MatchChatList", "Trying to query for user in background for MatchChatListItem: "+e.getCode()+ " : "+e.getMessage());
                                                    Crashlytics.logException(e);
                                                    ParseErrorHandler.handleParseError(e, null);

                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }
            }

        }

        /**
         * Builds a row from a picture URL, name and date alone, with no match attached.
         */
        public MatchChatListItem(@NotNull String itemUrl, String itemName, String itemDate) {
            super(-1, itemName);
            name = itemName;
            matchDate = itemDate;
            url = itemUrl;
        }

        /**
         * Fills the row from the other user. It sets the name and id, then the picture URL if the
         * data and the file are present. Otherwise it refetches the user and meanwhile keeps the
         * old URL or falls back to the default drawable. It copies the name and picture onto the
         * match, then computes the date line. The adapter is notified only when one is passed;
         * callers here pass null.
         */
        public void processOtherUser(ParseUser otherUser, @Nullable final MatchChatListAdapter adapter) {

            if (otherUser != null) {

                // The current user is ignored, so a match's own user never overwrites the other
                // user's name.
                if ((ParseUser.getCurrentUser() != null) && (!otherUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {

                    name = otherUser.getString("name");
                    otherUserId = otherUser.getObjectId();
                    if (otherUser.isDataAvailable() && (otherUser.getParseFile("profilePicture") != null)) {
                        url = otherUser.getParseFile("profilePicture").getUrl();
                        new BaeSwipeCard.BaeSwipeCardPictureStreamTaskForUser().execute(otherUser);

                    } else {
                        otherUser.fetchInBackground(new GetCallback<ParseUser>() {
                            @Override
                            public void done(ParseUser fetchedOtherUser, ParseException e) {
                                if (e == null) {
                                    if (fetchedOtherUser.getParseFile("profilePicture") != null) {
                                        url = fetchedOtherUser.getParseFile("profilePicture").getUrl();
                                        new BaeSwipeCard.BaeSwipeCardPictureStreamTaskForUser().execute(fetchedOtherUser);
                                    } else {

                                        Log.d("MatchChatList", "otherUser profilePicture is still null!");

                                    }
                                } else {
                                    Crashlytics.logException(e);
                                    ParseErrorHandler.handleParseError(e, null);
                                    e.printStackTrace();
                                    Log.e("MatchChatList", "Tried to fetch otherUser for profilePicture in matchChatList: " + e.toString());

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });

                        // This runs right after the fetch is scheduled, before its callback, so
                        // the row shows the default picture until the fetch writes a real URL.
                        if (url == null) {
                            Log.d("MatchChatList", "otherUser profilePicture is null right now so putting default pic!");
                            url = "drawable://" + R.drawable.profile_default_photo;
                        } else {
                            Log.d("MatchChatList", "otherUser profilePicture is null but keeping old url!");
                        }
                    }

                    if (match != null) {
                        // Copies the other user's name, and the picture file when the data is
                        // loaded, onto the match object.
                        match.otherUserName = name;
                        if (otherUser.isDataAvailable()) {
                            match.profilePicture = otherUser.getParseFile("profilePicture");
                        }
                    }

                    // Formats with the device's default time zone and locale. For example, a match
                    // created on 5 March gives "Matched on 03/05".
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");

                    if (type.equals("matches")) {
                        if (match != null) {

                            matchDate = "Matched on " + dateFormat.format(match.getCreatedAt());

                        }
                    } else {
                        // Chats mode shows a preview only when the match has at least one message.
                        if ((messageList != null) && (messageList.size() > 0) && (match != null)) {

                            Message lastMessage = match.getLastMessage();

                            if ((lastMessage != null) && lastMessage.isDataAvailable()) {
                                matchDate = processLastMessage(lastMessage);
                            } else {
                                if (lastMessage != null) {
                                    // The preview arrives later through this callback and is
                                    // written without notifying an adapter, so the row shows it
                                    // only on the next redraw.
                                    lastMessage.fetchIfNeededInBackground(new GetCallback<Message>() {
                                        @Override
                                        public void done(Message object, ParseException e) {
                                            if (e == null) {
                                                matchDate = processLastMessage(object);
                                            } else {
                                                Crashlytics.logException(e);
                                                ParseErrorHandler.handleParseError(e, null);
                                                Log.e("MatchChatList", "Tried to process last message: "+e.getCode()+": "+e.getMessage());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

            }
        }

        /**
         * Read by getItemView to decide between the red pending-deletion state and the normal grey
         * row.
         */
        public boolean getWillBeDeleted() {
            return willBeDeleted;
        }

        public void setWillBeDeleted(boolean b) {
            willBeDeleted = b;
        }

        @Override
        public void clear() {
            // Also clears the name, date, URL and match, so an item cleared by onDestroyView holds
            // no text. The type and the deletion flag are kept.
            super.clear();

            name = null;
            matchDate = null;
            url = null;
            match = null;

            // The lists and the map are the match's own, which stays in use elsewhere, so they
            // are only let go here, not emptied.
            if (matchedUsers != null) {
                matchedUsers = null;
            }

            if (messageList != null) {
                messageList = null;
            }

            if (unreadList != null) {
                unreadList = null;
            }

            otherUserId = null;

            if (badgesInfo != null) {
                badgesInfo = null;
            }
        }

        @Nullable
        public String getName() {
            return name;
        }


        @Nullable
        public String getMatchDate() {
            return matchDate;
        }

        @Nullable
        public Match getMatch() {
            return match;
        }

        public void setMatch(Match m) {
            match = m;
        }

        public String getOtherUserId() {
            return otherUserId;
        }

        @Nullable
        public String getUrl() {
            return url;
        }

        /**
         * Returns the objectIds of the match's messages in list order, or an empty list when there
         * are none, never null.
         */
        @NotNull
        public ArrayList<String> getMessageIds() {

            ArrayList<String> messages = new ArrayList<>();

            if (messageList != null) {
                for (Message m : messageList) {
                    messages.add(m.getObjectId());
                }
            }

            return messages;
        }

        /**
         * True only when badgesInfo has a positive count for the current user. For example, {"u1":
         * 2} with current user "u1" gives true, while a count of 0, a missing entry or no
         * logged-in user gives false.
         */
        public boolean isUnread() {

            boolean result = false;

            ParseUser currentUser = ParseUser.getCurrentUser();
            if ((badgesInfo != null) && (currentUser != null) && (badgesInfo.get(currentUser.getObjectId()) != null)) {
                // The Integer entry is unboxed for the comparison; the null check before it
                // prevents a NullPointerException here.
                if (badgesInfo.get(currentUser.getObjectId()) > 0) {
                    result = true;
                }
            }

            return result;
        }

        @Override
        public boolean equals(Object o) {

            boolean result = false;

            if (o != null) {
                if (o.getClass().getName().equals(MatchChatListItem.class.getName())) {
                    MatchChatListItem other = (MatchChatListItem) o;
                    if (getMatch() != null) {
                        if ((other.getMatch() != null)) {
                            if (getMatch().hasSameId(other.getMatch())) {
                                result =  true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Fetches this row's match again, copies its lists and badge map, and queries each user.
         * The user that is not the current one supplies the name, id, picture URL and date line.
         * No adapter is notified, so the new values show on the next redraw.
         */
        public void refreshMatch() {

            if (match != null) {
                match.fetchInBackground(new GetCallback<Match>() {
                    @Override
                    public void done(Match fetchedMatch, ParseException e) {
                        if (e == null) {
                            if (fetchedMatch != null) {
                                match = fetchedMatch;
                            }

                            // If the fetch returned null the previous match is kept and its lists
                            // are read again.
                            matchedUsers = match.getList("users");
                            messageList = match.getList("messages");
                            unreadList = match.getList("unread");
                            badgesInfo = match.getMap("badgesInfo");

                            if (matchedUsers != null) {

                                for (int i = 0; i < matchedUsers.size(); i++) {

                                    try {
                                        ParseUser user = matchedUsers.get(i);

                                        if (user != null) {

                                            ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
                                            userParseQuery.selectKeys(Arrays.asList("lastActive", "fbId", "email", "Location",
                                                    "name", "gender", "birthday", "about", "age", "profilePicture", "profilePictures", "settings", "privacyInfos"));
                                            userParseQuery.whereEqualTo("objectId", user.getObjectId());
                                            userParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                                @Override
                                                public void done(@NotNull ParseUser otherUser, ParseException e) {
                                                    if (e == null) {
                                                        // The current user's own query result is ignored
                                                        // here, so only the other member's data is written
                                                        // into the row.
                                                        if ((ParseUser.getCurrentUser() != null) && (!otherUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {

                                                            name = otherUser.getString("name");
                                                            otherUserId = otherUser.getObjectId();
                                                            if (otherUser.isDataAvailable()) {
                                                                if (otherUser.getParseFile("profilePicture") != null) {
                                                                    url = otherUser.getParseFile("profilePicture").getUrl();

                                                                } else {
                                                                    // While the picture file is missing, the row keeps
                                                                    // its old URL or falls back to the default drawable
                                                                    // until the refetch below writes a real one.
                                                                    if (url == null) {
                                                                        Log.d("MatchChatList", "otherUser profilePicture is null right now so putting default pic!");
                                                                        url = "drawable://" + R.drawable.profile_default_photo;
                                                                    } else {
                                                                        Log.d("MatchChatList", "otherUser profilePicture is null but keeping old url!");
                                                                    }

                                                                    otherUser.fetchInBackground(new GetCallback<ParseUser>() {
                                                                        @Override
                                                                        public void done(ParseUser fetchedOtherUser, ParseException e) {
                                                                            if (e == null) {
                                                                                if (fetchedOtherUser.getParseFile("profilePicture") != null) {
                                                                                    url = fetchedOtherUser.getParseFile("profilePicture").getUrl();

                                                                                    new BaeSwipeCard.BaeSwipeCardPictureStreamTaskForUser().execute(fetchedOtherUser);
                                                                                } else {

                                                                                    Log.d("MatchChatList", "otherUser profilePicture is still null!");

                                                                                }
                                                                            } else {
                                                                                Crashlytics.logException(e);
                                                                                e.printStackTrace();
                                                                                Log.e("MatchChatList", "Tried to fetch otherUser for profilePicture in matchChatList: " + e.toString());
                                                                            }
                                                                        }
                                                                    });
                                                                }

                                                            } else {

                                                                if (url == null) {
                                                                    Log.d("MatchChatList", "otherUser profilePicture is null right now so putting default pic!");
                                                                    url = "drawable://" + R.drawable.profile_default_photo;
                                                                } else {
                                                                    Log.d("MatchChatList", "otherUser profilePicture is null but keeping old url!");
                                                                }

                                                                // callback lets us run a delegate method when we make the callback
                                                                otherUser.fetchInBackground(new GetCallback<ParseUser>() {
                                                                    @Override
                                                                    public void done(ParseUser fetchedOtherUser, ParseException e) {
                                                                        if (e == null) {
                                                                            // we found the users profile information -> stream and display
                                                                            if (fetchedOtherUser.getParseFile("profilePicture") != null) {
                                                                                url = fetchedOtherUser.getParseFile("profilePicture").getUrl();

                                                                                new BaeSwipeCard.BaeSwipeCardPictureStreamTaskForUser().execute(fetchedOtherUser);
                                                                            } else {
                                                                                Log.d("MatchChatList", "otherUser profilePicture is still null!");
                                                                            }
                                                                        } else {
                                                                            Crashlytics.logException(e);
                                                                            e.printStackTrace();
                                                                            Log.e("MatchChatList", "Tried to fetch otherUser for profilePicture in matchChatList: " + e.toString());
                                                                        }
                                                                    }
                                                                });
                                                            }

                                                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");

                                                            if (type.equals("matches")) {
                                                                if (match != null) {

                                                                    matchDate = "Matched on " + dateFormat.format(match.getCreatedAt());

                                                                }

                                                            } else {
                                                                if ((messageList != null) && (messageList.size() > 0) && (match != null)) {

                                                                    Message lastMessage = match.getLastMessage();
                                                                    if ((lastMessage != null) && lastMessage.isDataAvailable()) {

                                                                        matchDate = processLastMessage(lastMessage);

                                                                    } else {
                                                                        if (lastMessage != null) {
                                                                            lastMessage.fetchIfNeededInBackground(new GetCallback<Message>() {
                                                                                @Override
                                                                                public void done(Message object, ParseException e) {
                                                                                    if (e == null) {
                                                                                        matchDate = processLastMessage(object);
                                                                                    } else {
                                                                                        Crashlytics.logException(e);
                                                                                        Log.e("MatchChatList", "Tried to process last message: " + e.getCode() + ": " + e.getMessage());
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        }
                                                    } else {
                                                        Crashlytics.logException(e);
                                                        Log.e("MatchChatList", "Tried to fetch the other user of the match: " + e.getCode() + " : " + e.getMessage());
                                                    }
                                                }
                                            });

                                        } else {
                                            Log.e("MatchChatList", "Could not refresh match because user was null!");
                                        }
                                    } catch (ClassCastException cce) {
                                        cce.printStackTrace();
                                        Crashlytics.logException(cce);
                                    }

                                }
                            }

                        } else {
                            Log.e("MatchChatList", "Trying to refresh match: "+e.getCode()+" : "+e.getMessage());
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, null);
                        }
                    }
                });
            }

        }

        /**
         * Used by refreshMatches after its batch fetch. It does the same work as the other
         * refreshMatch but starts from the given match and notifies the adapter whenever the text
         * is updated and on most failures, so rows redraw as soon as data arrives.
         */
        public void refreshMatch(@NotNull Match fetchedMatch, @NotNull final MatchChatListAdapter adapter) {

            match = fetchedMatch;
            matchedUsers = match.getList("users");
            messageList = match.getList("messages");
            unreadList = match.getList("unread");
            badgesInfo = match.getMap("badgesInfo");

            if (matchedUsers != null) {

                for (int i = 0; i < matchedUsers.size(); i++) {

                    try {
                        ParseUser user = matchedUsers.get(i);

                        // A null user is skipped with a log and a redraw, so the other users of
                        // the match are still processed.
                        if (user != null) {

                            ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
                            userParseQuery.selectKeys(Arrays.asList("lastActive", "fbId", "email", "Location",
                                    "name", "gender", "birthday", "about", "age", "profilePicture", "profilePictures", "settings", "privacyInfos"));
                            userParseQuery.whereEqualTo("objectId", user.getObjectId());
                            userParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(@NotNull ParseUser otherUser, ParseException e) {
                                    if (e == null) {
                                        // The query result for the current user is ignored; only
                                        // the other member's data updates the row.
                                        if ((ParseUser.getCurrentUser() != null) && (!otherUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {

                                            name = otherUser.getString("name");
                                            otherUserId = otherUser.getObjectId();
                                            if (otherUser.isDataAvailable()) {
                                                if (otherUser.getParseFile("profilePicture") != null) {
                                                    url = otherUser.getParseFile("profilePicture").getUrl();

                                                } else {
                                                    // Until the refetch below finds a picture, the row
                                                    // keeps its old URL or falls back to the default
                                                    // drawable.
                                                    if (url == null) {
                                                        Log.d("MatchChatList", "otherUser profilePicture is null right now so putting default pic!");
                                                        url = "drawable://" + R.drawable.profile_default_photo;

                                                    } else {
                                                        Log.d("MatchChatList", "otherUser profilePicture is null but keeping old url!");
                                                    }

                                                    otherUser.fetchInBackground(new GetCallback<ParseUser>() {
                                                        @Override
                                                        public void done(ParseUser fetchedOtherUser, ParseException e) {
                                                            if (e == null) {
                                                                if (fetchedOtherUser.getParseFile("profilePicture") != null) {
                                                                    url = fetchedOtherUser.getParseFile("profilePicture").getUrl();

                                                                    new BaeSwipeCard.BaeSwipeCardPictureStreamTaskForUser().execute(fetchedOtherUser);
                                                                } else {

                                                                    Log.d("MatchChatList", "otherUser profilePicture is still null!");

                                                                }
                                                            } else {
                                                                Crashlytics.logException(e);
                                                                ParseErrorHandler.handleParseError(e, null);
                                                                e.printStackTrace();
                                                                Log.e("MatchChatList", "Tried to fetch otherUser for profilePicture in matchChatList: " + e.toString());

                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    });
                                                }

                                            } else {
                                                // get the field from a fetched object
                                                if (url == null) {
                                                    Log.d("MatchChatList", "otherUser profilePicture is null right now so putting default pic!");
                                                    url = "drawable://" + R.drawable.profile_default_photo;
                                                } else {
                                                    Log.d("MatchChatList", "otherUser profilePicture is null but keeping old url!");
                                                }

                                                // callback lets us run a delegate method when we make the callback
                                                otherUser.fetchInBackground(new GetCallback<ParseUser>() {
                                                    @Override
                                                    public void done(ParseUser fetchedOtherUser, ParseException e) {
                                                        if (e == null) {
                                                            // we found the users profile information -> stream and display
                                                            if (fetchedOtherUser.getParseFile("profilePicture") != null) {
                                                                url = fetchedOtherUser.getParseFile("profilePicture").getUrl();

                                                                new BaeSwipeCard.BaeSwipeCardPictureStreamTaskForUser().execute(fetchedOtherUser);
                                                            } else {
                                                                Log.d("MatchChatList", "otherUser profilePicture is still null!");
                                                            }
                                                        } else {
                                                            Crashlytics.logException(e);
                                                            ParseErrorHandler.handleParseError(e, null);
                                                            e.printStackTrace();
                                                            Log.e("MatchChatList", "Tried to fetch otherUser for profilePicture in matchChatList: " + e.toString());

                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                            }

                                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");

                                            if (type.equals("matches")) {
                                                if (match != null) {

                                                    matchDate = "Matched on " + dateFormat.format(match.getCreatedAt());

                                                }

                                                // Notifies right away in matches mode, because the
                                                // "Matched on" date is computed synchronously from
                                                // the match.
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                if ((messageList != null) && (messageList.size() > 0) && (match != null)) {

                                                    Message lastMessage = match.getLastMessage();
                                                    if ((lastMessage != null) && lastMessage.isDataAvailable()) {

                                                        // A loaded last message is turned into the preview
                                                        // immediately and the row redrawn; an unloaded one
                                                        // is fetched first and notifies when its callback
                                                        // runs.
                                                        matchDate = processLastMessage(lastMessage);
                                                        adapter.notifyDataSetChanged();

                                                    } else {
                                                        if (lastMessage != null) {
                                                            lastMessage.fetchIfNeededInBackground(new GetCallback<Message>() {
                                                                @Override
                                                                public void done(Message object, ParseException e) {
                                                                    if (e == null) {
                                                                        matchDate = processLastMessage(object);
                                                                        adapter.notifyDataSetChanged();

                                                                    } else {
                                                                        Crashlytics.logException(e);
                                                                        ParseErrorHandler.handleParseError(e, null);
                                                                        Log.e("MatchChatList", "Tried to process last message: " + e.getCode() + ": " + e.getMessage());
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    } else {
                                        Crashlytics.logException(e);
                                        ParseErrorHandler.handleParseError(e, null);
                                        Log.e("MatchChatList", "Tried to fetch the other user of the match: " + e.getCode() + " : " + e.getMessage());

                                        // Even when the user query fails the adapter is notified,
                                        // so the row redraws with whatever it already holds.
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                        } else {
                            Log.e("MatchChatList", "Could not refresh match because user was null!");
                            adapter.notifyDataSetChanged();
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        adapter.notifyDataSetChanged();
                        Log.e("MatchChatList", "error with refresh matches: "+e.toString());
                    }

                }
            }
        }
    }

    /**
     * HashMap from match objectId to row item that also carries the list mode. The fragment's
     * menuItems and the adapter's items refer to the same instance.
     */
    protected static class MatchChatHashMap extends HashMap<String, ParseRowItem> {

        /**
         * Mode string given at construction. getType and setType read and replace it; the map's
         * entries do not depend on it.
         */
        protected String type = null;

        public MatchChatHashMap(String matchType) {
            type = matchType;
        }

        public String getType() {
            return type;
        }

        public void setType(String matchType) {
            type = matchType;
        }
    }

}
