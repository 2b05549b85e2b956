/*
 * Shows the device's contacts in a searchable list, lets the user pick some, and sends their phone
 * numbers or email addresses to the Parse cloud function "inviteFriends". onCreate reads the
 * "source" and "type" extras and merges two contact queries, one for phone entries and one for
 * email entries, into a sorted list for ContactsAdapter. The selected contacts are kept in
 * checkedItemsById, keyed by contact id. The item-click handler, the chip delete handler, the
 * adapter's getView and the Send handler all read or change this set. The Send button is enabled
 * only while the selection count reaches a minimum, which for "Exhausted Swipes" depends on how
 * many invites have already succeeded.
 */
package com.selrivik.bae;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.selrivik.bae.view.FlowLayout;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import me.everything.providers.android.contacts.Contact;
import me.everything.providers.android.contacts.ContactsProvider;
import me.everything.providers.core.Data;
import me.everything.providers.core.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends ListActivity {

    /**
     * Also read by ContactsAdapter.getView, which asks it for each row's photo URI.
     */
    ContactsProvider contactsProvider = null;
    ContactsAdapter contactsAdapter = null;
    TextView send = null;
    SearchView search = null;
    /**
     * Holds contact ids, not list positions, so a selection stays tied to the same contact while
     * the search filter reorders rows.
     */
    Set<Long> checkedItemsById = null;
    FlowLayout inviteSelections = null;
    /**
     * Holds the "type" extra; "phone" or "email" decides which address is sent and shown. With any
     * other value, Send collects nothing and rows get no info text.
     */
    String inviteType = null;
    MixpanelAPI mixpanel = null;
    private Tracker mTracker = null;
    /**
     * Total number of successful invites required before an "Exhausted Swipes" entry counts as
     * satisfied.
     */
    private int invites_needed;
    /**
     * Adds up successful sends over every Send press in this activity instance, so the remaining
     * requirement shrinks between presses.
     */
    private int invites_sent = 0;
    private String source = null;

    private static final String TAG = "InviteActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        BaeApplication application = (BaeApplication) getApplication();

        // Start Mixpanel
        String mixpanelProjectToken = application.mixpanelToken;
        mixpanel = MixpanelAPI.getInstance(this, mixpanelProjectToken);

        // Get the shared instance of the Tracker.
        mTracker = application.getDefaultTracker();

        // Set screen name.
        mTracker.setScreenName("Invite_Friends_Screen");

        // Source of entry into this activity
        source = getIntent().getStringExtra("source");

        // getInt falls back to 3 when the current config has no "numberOfInvitesRequired" key.
        invites_needed = ParseConfig.getCurrentConfig().getInt("numberOfInvitesRequired", 3);

        // The "source" extra must be present: a switch on a null String throws
        // NullPointerException, and later code calls source.equals as well. An unknown source
        // sends no analytics event but behaves like "Menu" everywhere else.
        switch (source) {
            case "Empty Queue":
                // Send a click event.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Invite")
                        .setAction("Clicked")
                        .setLabel("Empty Queue")
                        .build());
                Log.i(TAG, "Tracked Invite Clicked From Empty Queue!");

                break;
            case "Menu":
                // Send a click event.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Invite")
                        .setAction("Clicked")
                        .setLabel("Menu")
                        .build());
                Log.i(TAG, "Tracked Invite Clicked From Menu!");
                break;
            case "Exhausted Swipes":
                // Send a click event.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Invite")
                        .setAction("Clicked")
                        .setLabel("Exhausted Swipes")
                        .build());
                Log.i(TAG, "Tracked Invite Clicked From Exhausted Swipes!");
                break;
            default:
                break;
        }

        // Read once here; the send handler and the adapter's getView compare it to "phone" and
        // "email".
        inviteType = getIntent().getExtras().getString("type");

        inviteSelections = (FlowLayout) findViewById(R.id.invite_selections);
        TextView cancel = (TextView) findViewById(R.id.invite_cancel);
        send = (TextView) findViewById(R.id.invite_send);

        checkedItemsById = new HashSet<>();

        // Set listeners for the Cancel and Send buttons
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this source returns an explicit result, so its caller can tell a cancel
                // apart from Globals.INVITED_ENOUGH.
                if(source.equals("Exhausted Swipes"))
                    setResult(RESULT_CANCELED);
                finish();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the selected ids into addresses and posts them; the server's counts then
                // decide whether the activity closes.
                Map<String, Object> params = new HashMap<>();

                // Get the invites all in one list
                ArrayList<String> invites = new ArrayList<>();
                Iterator<Long> contactsIdIterator = checkedItemsById.iterator();
                while (contactsIdIterator.hasNext()) {
                    // getItemById looks in an index built from the full contact list, so a
                    // selected contact hidden by the current search still resolves.
                    BaeContact contact = contactsAdapter.getItemById(contactsIdIterator.next());
                    if (contact != null) {
                        if (inviteType.equals("phone")) {
                            invites.add(contact.getPhoneNumber());
                        } else if (inviteType.equals("email")) {
                            // An email invite needs an address containing '@'; without one, the
                            // contact's phone number is sent instead, so one request can mix both
                            // kinds.
                            if (contact.getEmail() != null && contact.getEmail().contains("@")) {
                                invites.add(contact.getEmail());
                            } else {
                                invites.add(contact.getPhoneNumber());
                            }
                        }
                    }
                }

                Log.i(TAG, "Sending invites to " + invites.toString());

                // Send the invites through the cloud function
                params.put("invites", invites);
                // The reply must hold Integer values under "successful_sends" and "failed_sends";
                // the (int) casts unbox them and fail on any other type.
                ParseCloud.callFunctionInBackground("inviteFriends", params, new FunctionCallback<HashMap<String, Object>>() {
                    public void done(HashMap<String, Object> object, ParseException e) {
                        if (e == null) {
                            int successful_invites = (int) object.get("successful_sends");
                            int failed_invites = (int) object.get("failed_sends");

                            // Analytics fire only when at least one invite went through; a reply
                            // with zero successes skips both trackers.
                            if (successful_invites > 0) {
                                // Track successful invites in Google Analytics
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Account")
                                        .setAction("Invite")
                                        .setValue(successful_invites)
                                        .build());

                                // Send successful invite to mixpanel
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("Invites Sent", successful_invites);
                                    params.put("Source", source);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                MixpanelHelper.trackInviteFriend(InviteActivity.this, params);
                            }

                            // Example: invites_needed 3, first press succeeds for 2, so
                            // invites_sent is 2 and the toast asks for 1 more. A second press
                            // succeeding for 1 reaches 3 and finishes with INVITED_ENOUGH.
                            invites_sent += successful_invites;

                            if (source.equals("Exhausted Swipes")) {
                                StringBuilder sb = new StringBuilder();
                                if (invites_sent >= invites_needed) {
                                    // OK User invited a sufficient number of friends and we can send them more swipes
                                    setResult(Globals.INVITED_ENOUGH);
                                    Toast.makeText(InviteActivity.this, "Invites sent. Get Chose!", Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    // Tell the user how many more need to be sent
                                    sb.append(failed_invites + " contacts already invited. Please invite " + (invites_needed - invites_sent) + " more.");
                                    Toast.makeText(InviteActivity.this, sb.toString(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // For any source other than "Exhausted Swipes", one reply without
                                // error closes the screen, even when the successful count is zero.
                                Toast.makeText(InviteActivity.this, "Invites sent. Get Chose!", Toast.LENGTH_LONG).show();
                                finish();
                            }

                        } else {
                            // On error nothing is counted and the activity stays open, so the user
                            // can press Send again with the same selection.
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, InviteActivity.this);
                            Log.e(TAG, "Tried to invite friends: " + e.getCode() + ": " + e.getMessage());
                        }
                    }
                });
            }
        });

        // Send starts disabled because nothing is selected; the click and chip-delete handlers
        // enable it once the minimum is met.
        send.setClickable(false);

        search = (SearchView) findViewById(R.id.invite_search);

        // Ensure the search icon is outside of the search field
        search.setIconifiedByDefault(false);

        // Listen to search queries
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView; filtering already happens
                // on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs asynchronously through the adapter's single Filter and matches
                // names only.
                contactsAdapter.getFilter().filter(newText);
                return true;
            }
        });


        // Query for contacts
        contactsProvider = new ContactsProvider(this);

        // getList() must return a modifiable list, because the email contacts are appended to it
        // below.
        List<Contact> contactList = contactsProvider.getContacts().getList();

        // Also get contacts with only email addresses and add them to the phone list
        ContactsProvider contactsProviderOnlyEmail = new ContactsProvider(this) {

            @Override
            protected <T extends Entity> Data<T> getContentTableData(Uri URI, Class<T> entityClass) {
                return super.getContentTableData(Contact.uriEmail, entityClass);
            }


            @Override
            public Data<Contact> getContacts() {
                return getContentTableData(Contact.uriEmail, Contact.class);
            }

        };
        // A contact with both a phone number and an email can appear in both lists; the TreeSet
        // below decides which copies survive.
        List<Contact> contactsWithEmails = contactsProviderOnlyEmail.getContacts().getList();

        // Add these contacts to this array
        contactList.addAll(contactsWithEmails);

        // Define an order to display the contacts.
        // We need a unique identifier, or the values will collide
        Comparator<BaeContact> contactComparator = new Comparator<BaeContact>() {

            // The key is display name followed by id, e.g. "Ann" with id 12 gives "Ann12".
            // Same-named contacts with different ids stay separate, while two entries with equal
            // name and id compare equal. Ordering is plain String comparison: case-sensitive, and
            // ids compare digit by digit.
            @Override
            public int compare(BaeContact lhs, BaeContact rhs) {
                StringBuilder lhsString = new StringBuilder();
                StringBuilder rhsString = new StringBuilder();

                lhsString.append(lhs.contact.displayName).append(lhs.contact.id);
                rhsString.append(rhs.contact.displayName).append(rhs.contact.id);

                return lhsString.toString().compareTo(rhsString.toString());
            }
        };

        // Create a Set ordered by the above comparator of the contacts
        TreeSet<BaeContact> contactTree = new TreeSet<>(contactComparator);

        // Typed as RowItem because that is what the adapter's base class takes; every element is a
        // BaeContact.
        ArrayList<RowItem> baeContacts = new ArrayList<RowItem>();
        // Go over each contact and add it to the Set
        for (Contact c : contactList) {
            BaeContact currentContact = new BaeContact(c);
            // TreeSet.add ignores an entry whose key is already present, so of two equal entries
            // the one added first, from the phone list, is kept.
            contactTree.add(currentContact);
        }

        // Now iterate over the Set in order and add to our Array
        Iterator<BaeContact> contactIterator = contactTree.iterator();
        while (contactIterator.hasNext()) {
            baeContacts.add(contactIterator.next());
        }

        // The ids passed here select the row layout's name, info and picture views.
        contactsAdapter = new ContactsAdapter(this, R.layout.bae_contact_item, R.id.contact_name, R.id.contact_info, R.id.contact_pic,
                baeContacts, ImageLoader.getInstance());

        this.setListAdapter(contactsAdapter);

        // The id argument comes from ContactsAdapter.getItemId, so it is the contact id even when
        // the list is filtered.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.contact_name);
                TextView infoView = (TextView) view.findViewById(R.id.contact_info);

                BaeContact contact = (BaeContact) contactsAdapter.getItem(position);


                // Decided by id: the list's own checked state is kept by position, which the
                // search filter shifts, so a contact already selected here is being deselected.
                if (checkedItemsById.contains(id)) {
                    ((ListView) parent).setItemChecked(position, false);
                    Log.i("InviteActivity", "Unselected view with id " + id + " and position " + position);
                    checkedItemsById.remove(id);
                    removeSelectionView(id);
                } else {
                    Log.i("InviteActivity", "Selected view with id: " + id + " and position " + position);
                    // Setting an empty query fires onQueryTextChange when the text was not already
                    // empty, so the adapter filters back to the full list.
                    search.setQuery("", false); // Clear the search when selecting a contact
                    checkedItemsById.add(id);
                    if (contact != null) addSelectionView(contact.getName(), id);
                }

                // Rebinds the clicked row right away so its colours, which come from
                // checkedItemsById, match the new selection.
                contactsAdapter.getView(position, view, parent);

                // Used only for the log line below; the Send logic counts checkedItemsById
                // instead.
                long[] selectedContacts = ((ListView) parent).getCheckedItemIds();
                int numSelected = checkedItemsById.size();

                // If user hasn't selected the minimum yet, then dim the Send button
                int minimum_to_send = 0;
                // Example: invites_needed 3 and invites_sent 0 give a minimum of 3, so Send stays
                // dimmed until three contacts are picked. After 2 successful sends the minimum
                // drops to 1. Other sources need just 1.
                if (source.equals("Exhausted Swipes"))
                    minimum_to_send = invites_needed - invites_sent;
                else minimum_to_send = 1;

                if (numSelected < minimum_to_send) {
                    send.setAlpha(0.5f);
                    send.setClickable(false);
                } else { // numSelected >= minimum_to_send
                    send.setAlpha(1.0f);
                    send.setClickable(true);
                }

                // Show selected
                Log.i("InviteActivity", "Checked Items (positions): " + ((ListView) parent).getCheckedItemPositions().toString());
                Log.i("InviteActivity", "Checked Items (id array): " + Arrays.toString(selectedContacts));
                Log.i("InviteActivity", "Checked Items (id set): " + Arrays.toString(checkedItemsById.toArray()));
            }
        });
    }

    /**
     * Ensure Batch is stopped
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Batch, Apptentive and ActiveActivitiesTracker are started in onStart and stopped here,
        // so each start has a matching stop.
        Batch.onStop(this);
        Apptentive.onStop(this);
        ActiveActivitiesTracker.activityStopped(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
        Apptentive.onStart(this);
        ActiveActivitiesTracker.activityStarted(this);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records focus for ActiveActivitiesTracker; when a back press was flagged and focus is
        // lost, the flag is cleared and the window is marked focused again.
        ActiveActivitiesTracker.isWindowFocused = hasFocus;
        if(ActiveActivitiesTracker.isBackPressed && !hasFocus)
        {
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Passes the new intent to Batch before the framework handles it.
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
        // Clears the view references once the activity is destroyed.
        send = null;
        search = null;
    }

    @Override
    public void onBackPressed() {
        // Sets the flag that onWindowFocusChanged reads and resets.
        ActiveActivitiesTracker.isBackPressed = true;
        Log.d(TAG, "onBackPressed " + ActiveActivitiesTracker.isBackPressed + getLocalClassName());
        // Back leaves the screen the same way as the Cancel button, including the explicit cancel
        // result for "Exhausted Swipes".
        if(source.equals("Exhausted Swipes"))
            setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Adds a chip for a selected contact to the FlowLayout. The contact id is stored as decimal
     * text in the chip's invite_id view; the delete button and removeSelectionView both find the
     * chip by that text.
     */
    public void addSelectionView(String name, long id) {
        // Add a view showing this selection
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false keeps its layout params; the chip is attached
        // later by addView.
        View view = inflater.inflate(R.layout.invite_selection, inviteSelections, false);
        TextView nameTextView = (TextView) view.findViewById(R.id.invite_name);
        nameTextView.setText(name);

        // Add the ID
        TextView idTextView = (TextView) view.findViewById(R.id.invite_id);
        idTextView.setText(Long.valueOf(id).toString());

        // Set up the delete button so it can remove this selection
        TextView deleteInvite = (TextView) view.findViewById(R.id.invite_delete);
        deleteInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Assumes the delete button is a direct child of the chip's root, which holds the
                // invite_id view.
                View view = (View) v.getParent();
                TextView idTextView = (TextView) view.findViewById(R.id.invite_id);
                // Parses the decimal text written by addSelectionView back into the contact id.
                long idToRemove = Long.valueOf(idTextView.getText().toString());

                // The long is boxed to Long, so this removes the matching id from the set.
                checkedItemsById.remove(idToRemove);

                // If user hasn't selected the minimum yet, then dim the Send button
                int minimum_to_send = 0;
                // Same minimum rule as the list click handler, recomputed because removing a chip
                // lowers the selection count.
                if (source.equals("Exhausted Swipes"))
                    minimum_to_send = invites_needed - invites_sent;
                else minimum_to_send = 1;

                if (checkedItemsById.size() < minimum_to_send) {
                    send.setAlpha(0.5f);
                    send.setClickable(false);
                } else { // numSelected >= minimum_to_send
                    send.setAlpha(1.0f);
                    send.setClickable(true);
                }

                inviteSelections.removeView(view);
                // Redraws the list so the row of the removed contact loses its selected colours in
                // getView.
                contactsAdapter.notifyDataSetChanged(); // Update the list view

                Log.i("InviteActivity", "Tried to delete invite selection with id " + idToRemove);
            }
        });
        inviteSelections.addView(view);

        Log.i("InviteActivity", "Added view with name " + name);
    }

    /**
     * Removes the chip of the contact with the given id. The loop stops right after removal, so
     * the shifted indices are never read.
     */
    public void removeSelectionView(long id) {
        for (int i = 0; i < inviteSelections.getChildCount(); i++) {
            View view = inviteSelections.getChildAt(i);

            TextView idTextView = (TextView) view.findViewById(R.id.invite_id);
            String currentId = idTextView.getText().toString();

            // Matching is by text, so the chip text must be in the same decimal form that
            // addSelectionView writes.
            if (currentId.equals(Long.valueOf(id).toString())) {
                inviteSelections.removeView(view);

                Log.i("InviteActivity", "Removed view with id " + id);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invite, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * List row wrapping one device Contact. The base is built with icon -1, which sends getView to
     * the image-loader path for this row's photo.
     */
    public static class BaeContact extends RowItem {

        Contact contact = null;

        public BaeContact(Contact c) {
            super(-1, "");

            contact = c;
        }

        public long getId() {
            // Returns -1 without a wrapped contact; that is also the key such a row would get in
            // the adapter's id index.
            return (contact != null) ? contact.id : -1;
        }

        public String getName() {
            return (contact != null) ? contact.displayName : null;
        }

        public String getEmail() {
            return (contact != null) ? contact.email : null;
        }

        public String getPhoneNumber() {
            String s = null;

            if (contact != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                }
                // Prefers the normalized number when present and falls back to the raw phone
                // field; null only when there is no contact.
                s = (contact.normilizedPhone != null) ? contact.normilizedPhone
                        : contact.phone;
            }

            return s;
        }

        public String getPhoto() {
            return (contact != null) ? contact.uriPhoto : null;
        }
    }

    /**
     * Keeps the full contact list in allContacts, while the inherited items list is the one shown
     * and is replaced by each filter result. idMap is built once from the initial list, so id
     * lookups cover every contact whatever is currently shown.
     */
    public static class ContactsAdapter extends ImageAndTextAdapter implements Filterable{

        ArrayList<RowItem> allContacts = null;
        Map<Long, BaeContact> idMap = null;
        // One filter for the adapter, so a newer query cancels the one still running.
        @Nullable
        Filter filter = null;

        @Nullable
        ImageLoader imageLoader = null;
        /**
         * Resource ids for the name and info views; -1 makes getView skip that view.
         */
        int nameTextView;
        int infoTextView;

        public ContactsAdapter(Context c, int layoutRes, int nameRes, int infoRes, int imageRes,
                               ArrayList<RowItem> contacts, ImageLoader loader) {
            super(c, layoutRes, nameRes, imageRes, contacts);

            this.nameTextView = nameRes;
            this.infoTextView = infoRes;
            this.imageLoader = loader;
            allContacts = contacts;

            // Index all the contacts by their ID for easier retrieval in onItemClick() call
            idMap = new HashMap<>();
            // Assumes every row is a BaeContact; the cast fails on any other RowItem.
            if (items != null) {
                for (int j = 0; j < items.size(); j++) {
                    BaeContact item = (BaeContact) items.get(j);
                    idMap.put(item.getId(), item);
                }
            }
        }

        @Override
        public void clear() {
            super.clear();
            // After clearing, getView no longer starts photo loads, because it checks imageLoader
            // for null.
            imageLoader = null;
        }

        @Override
        public long getItemId(int position) {
            long id = -1;
            if (items != null) {
                BaeContact contact = (BaeContact) items.get(position);
                id = contact.getId();
            }

            return id;
        }

        public BaeContact getItemById(long id) {
            // Returns null for an id that was not in the initial list.
            return idMap.get(id);
        }

        @Override
        public Filter getFilter() {
            // The filter is created on first use and reused afterwards.
            if (filter != null) {
                return filter;
            }
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(@NotNull CharSequence constraint) {
                    FilterResults result = new FilterResults();

                    String caseInsensitiveConstraint = constraint.toString().toLowerCase();

                    if (caseInsensitiveConstraint != null && caseInsensitiveConstraint.length() != 0) {

                        // Entered a query
                        ArrayList<RowItem> filteredContacts = new ArrayList<RowItem>();

                        // Compare against the full list
                        if (allContacts != null) {
                            for (RowItem item : allContacts) {
                                BaeContact contact = (BaeContact) item;

                                // Case-insensitive substring match on the display name, e.g. "an"
                                // matches both "Ann" and "Brian".
                                if (contact.getName().toLowerCase().contains(caseInsensitiveConstraint)) {
                                    filteredContacts.add(contact);
                                }
                            }
                        }

                        result.values = filteredContacts;
                        result.count = filteredContacts.size();
                    } else {
                        // No search query entered
                        if (allContacts != null) {
                            // An empty query restores the full list.
                            result.values = allContacts;
                            result.count = allContacts.size();
                        }
                    }


                    return result;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With no matches, items keeps its previous contents and the adapter is only
                    // invalidated.
                    if (results.count == 0) {
                        notifyDataSetInvalidated();
                    } else {
                        // Runs on the UI thread and swaps in the filtered list that getView and
                        // getItemId index by position.
                        items = (ArrayList<RowItem>) results.values;
                        notifyDataSetChanged();
                    }
                }
            };

            return filter;
        }

        @Override
        public @Nullable View getView(int position, @Nullable View convertView, ViewGroup parent) {
            View v;

            TextView name = null;
            TextView info = null;

            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Recycles convertView when the ListView supplies one and inflates a new row
            // otherwise.
            if (convertView == null) {
                v = mInflater.inflate(layout_resource, null);
            } else {
                v = convertView;
            }

            Log.i("InviteActivity", "getView for position " + position);

            ImageView imageView = (ImageView) v.findViewById(imageview_res);
            if (nameTextView != -1) {
                name = (TextView) v.findViewById(nameTextView);
            }
            if (infoTextView != -1) {
                info = (TextView) v.findViewById(infoTextView);
            }

            // Every bound row is cast to BaeContact; the position must fall inside the current
            // items list.
            if (items != null && items.size() > 0) {
                BaeContact row = (BaeContact) items.get(position);

                if (name != null) {
                    name.setText(row.getName());
                }
                if (info != null) {
                    // The adapter's context must be an InviteActivity, because inviteType,
                    // checkedItemsById and contactsProvider are read from it.
                    if (((InviteActivity) mContext).inviteType.equals("phone")) {

                        // The contact's address is an email address
                        if(row.getPhoneNumber().contains("@")) {
                            info.setText("Email: " + row.getPhoneNumber());
                        } else {
                            info.setText("Mobile: " + row.getPhoneNumber());
                        }
                    } else if (((InviteActivity) mContext).inviteType.equals("email")) {
                        // An email contact, we want to use email
                        if (row.getEmail() != null && row.getEmail().contains("@")) {
                            info.setText("Email: " + row.getEmail());
                        }
                        // Otherwise fall back to the phone number
                        else {
                            info.setText("Mobile: " + row.getPhoneNumber());
                        }
                    }

                }

                /* If row is selected, change the text and background colors */
                boolean selected = ((InviteActivity) mContext).checkedItemsById.contains(row.getId());
                if (selected) {
                    // Set selected text color
                    if (name != null) {
                        // From API 23, getColor takes a theme argument; older versions use the
                        // single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            name.setTextColor(mContext.getResources().getColor(R.color.bae_background, null));
                        } else {
                            name.setTextColor(mContext.getResources().getColor(R.color.bae_background));
                        }
                    }

                    if (info != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            info.setTextColor(mContext.getResources().getColor(R.color.bae_background, null));
                        } else {
                            info.setTextColor(mContext.getResources().getColor(R.color.bae_background));
                        }
                    }

                    // Set selected background color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        v.setBackgroundColor(mContext.getResources().getColor(R.color.circular_pic_border, null));
                    } else {
                        v.setBackgroundColor(mContext.getResources().getColor(R.color.circular_pic_border));
                    }
                } else {
                    // Set text color to black
                    if (name != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            name.setTextColor(mContext.getResources().getColor(R.color.black, null));
                        } else {
                            name.setTextColor(mContext.getResources().getColor(R.color.black));
                        }
                    }

                    if (info != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            info.setTextColor(mContext.getResources().getColor(R.color.black, null));
                        } else {
                            info.setTextColor(mContext.getResources().getColor(R.color.black));
                        }
                    }

                    // Set background to transparent
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        v.setBackgroundColor(mContext.getResources().getColor(R.color.transparent, null));
                    } else {
                        v.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                    }
                }

                // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888. The same profile
                // icon shows for an empty URI, while loading and on failure.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .showImageForEmptyUri(R.drawable.invite_screen_profile_icon)
                        .showImageOnLoading(R.drawable.invite_screen_profile_icon)
                        .showImageOnFail(R.drawable.invite_screen_profile_icon)
                        .cacheOnDisk(true)
                        .build();

                // BaeContact rows carry icon -1, so they normally take the loader branch. A
                // resource icon would be decoded from system resources at 100x100.
                if (row.getIcon() != -1) {
                    imageView.setImageBitmap(Utils.decodeSampledBitmapFromResource(Resources.getSystem(), row.getIcon(), 100, 100));
                } else if (imageLoader != null) {
                    // The photo URI is looked up by the contact id as a decimal string; when none
                    // is found, no load is started.
                    Uri photoUri = ((InviteActivity) mContext).contactsProvider.getPhotoUri(mContext, Long.valueOf(row.getId()).toString());

                    if (photoUri != null) {
                        imageLoader.displayImage(photoUri.toString(), imageView, options);
                    }
                }
            }

            return v;
        }
    }
}
