/*
 * Exercises InviteActivity: listing the device's contacts, searching them, picking them as chips
 * and sending invites that the backend records in the user's invites array, plus the route from
 * MainActivity's out-of-swipes dialog through inviting back to a refill. setUp registers the
 * nested Contacts provider under the contacts authority with four people, three with a phone and
 * one with only an e-mail, then creates and logs in a fresh user; tearDown resets Parse. Helpers
 * open the screen with a source extra, type a search, tap rows and read row texts.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.parse.ParseTestAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * Created fresh for every test; its objectId is used to read and write the record on the
     * backend.
     */
    private JSONObject user;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Building the provider with this authority registers it, so the screen's queries on the
        // phone and e-mail URIs reach it.
        Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(info).get();
        contacts.add(1, "Anna Berg", "+15550000001", null);
        contacts.add(2, "Joanna Lind", "+15550000002", null);
        contacts.add(3, "Mark Holm", "+15550000003", null);
        // This contact has no phone, so it is served only by the e-mail query.
        contacts.add(4, "Zoe Mail", null, "zoe@mail.test");
        user = Backend.newUser(new JSONObject().put("name", "Inviter").put("gender", "female")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
    }

    @After
    public void tearDown() {
        ParseTestAccess.reset();
    }

    @Test
    public void listsTheContacts() {
        InviteActivity invite = open("Menu");
        ListView list = invite.getListView();
        // Four rows: three from the phone query and the last from the e-mail query.
        assertEquals(4, list.getCount());
        assertEquals("Anna Berg", row(list, 0, R.id.contact_name));
        assertEquals("Mobile: +15550000001", row(list, 0, R.id.contact_info));
        assertEquals("Zoe Mail", row(list, 3, R.id.contact_name));
        assertEquals("Email: zoe@mail.test", row(list, 3, R.id.contact_info));
    }

    @Test
    public void selectingTwoShowsTwoChipsAndTappingOneAgainLeavesOne() throws Exception {
        InviteActivity invite = open("Menu");
        ListView list = invite.getListView();
        // The search helper returns only once the list has narrowed to the one match.
        search(invite, "joan", 1);
        tap(list, 0);                        // Joanna, found by the search; the search is cleared
        // Tapping a found row clears the search, so the list grows back to all four before the
        // next tap.
        Backend.waitFor(() -> list.getCount() == 4, 5000);
        tap(list, 2);                        // Mark
        // Each selection adds one chip view to inviteSelections.
        assertEquals(2, invite.inviteSelections.getChildCount());

        // Tapping a selected contact again removes its chip, leaving only the other one.
        tap(list, 1);                        // Joanna again, now in the full list
        assertEquals(1, invite.inviteSelections.getChildCount());
        assertEquals("Mark Holm", ((TextView) invite.inviteSelections.getChildAt(0)
                .findViewById(R.id.invite_name)).getText().toString());
    }

    @Test
    public void sendingRecordsInvitesAndCountsRepeatedAddresses() throws Exception {
        // Seeds the invites array with the third contact's number, so one of the three picks
        // counts as already invited.
        Backend.update("_User", user.getString("objectId"),
                new JSONObject().put("invites", new JSONArray().put("+15550000003")));
        // With this source the screen asks for a number of new invites: three picks, one already
        // invited, leave two new, hence the toast asking for one more.
        InviteActivity invite = open("Exhausted Swipes");
        ListView list = invite.getListView();
        tap(list, 0);
        tap(list, 1);
        tap(list, 2);
        // Send only responds once something is picked.
        assertTrue(invite.send.isClickable());
        invite.send.performClick();
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);

        assertEquals("1 contacts already invited. Please invite 1 more.", ShadowToast.getTextOfLatestToast());
        JSONArray invites = Backend.get("_User", user.getString("objectId")).getJSONArray("invites");
        // Three entries: the seeded one plus the two new ones; the repeated number is not added a
        // second time.
        assertEquals(3, invites.length());
        assertTrue(invites.toString().contains("+15550000001"));
        assertTrue(invites.toString().contains("+15550000002"));
    }

    @Test
    public void reachingTheRequiredNumberRefillsMainActivitysSwipes() throws Exception {
        String id = user.getString("objectId");
        // Out of swipes, with swiping enabled again 8 hours ahead (8 × 3600000 ms), written in
        // Parse's Date form.
        Backend.update("_User", id, new JSONObject().put("swipesLeft", 0).put("enabledForSwiping",
                new JSONObject().put("__type", "Date").put("iso", iso(System.currentTimeMillis() + 8 * 3600000L))));
        // Logging in again fetches the user with the fields just written.
        Backend.logIn(user);                 // again, so the current user is out of swipes
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // MainActivity copies swipesLeft into preferences once loaded, so the key showing up means
        // the screen is ready.
        Backend.waitFor(() -> prefs.contains("swipesLeft"), 10000);

        // The timer opens a dialog whose positive button starts the invite screen for a result.
        main.findViewById(R.id.knock_out_timer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 5 is the one MainActivity checks when the invite screen returns.
        assertEquals(5, started.requestCode);
        assertEquals("Exhausted Swipes", started.intent.getStringExtra("source"));

        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, started.intent).setup().get();
        tap(invite.getListView(), 0);
        tap(invite.getListView(), 1);
        // Picks the first, second and fourth contacts, none invited before, which is enough new
        // invites to finish the screen.
        tap(invite.getListView(), 3);
        invite.send.performClick();
        Backend.waitFor(invite::isFinishing, 10000);
        assertEquals(5, shadowOf(invite).getResultCode());

        // Handed back by hand with the same Intent, so the request code matches, and result code 5
        // as the invite screen set.
        shadowOf(main).receiveResult(started.intent, 5, null);
        // The refill writes 100 swipes to the backend and to preferences, and sets a refresh time
        // that is not in the future.
        Backend.waitFor(() -> Backend.get("_User", id).optInt("swipesLeft") == 100, 10000);
        assertEquals(100, prefs.getInt("swipesLeft", 0));
        assertTrue(prefs.getLong("refresh", Long.MAX_VALUE) <= System.currentTimeMillis());
    }

    /**
     * Formats a time in the UTC ISO form Parse uses for Date values.
     */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Each test builds its own screen with a "phone" type and the given source, which decides how
     * sending behaves.
     */
    private InviteActivity open(String source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)
                .putExtra("type", "phone").putExtra("source", source);
        return Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
    }

    private static void search(InviteActivity invite, String query, int rows) throws Exception {
        ((SearchView) invite.findViewById(R.id.invite_search)).setQuery(query, false);
        Backend.waitFor(() -> invite.getListView().getCount() == rows, 5000);
    }

    /** Taps a list row as the user does. */
    private static void tap(ListView list, int position) {
        // Idling first lets the list lay out any change from the previous tap or search.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt takes an index among the laid-out rows, so the first visible position is
        // subtracted: with row 0 at the top, position 2 is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The adapter's item id is passed, as a real tap would give to the click listener.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private static String row(ListView list, int position, int viewId) {
        // A fresh view bound from the adapter, independent of what the list has laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** The device's contacts as ContactsContract serves them: one row per phone number and per e-mail address. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row holds contact id, name, phone and e-mail, at indices 0 to 3; query reads them
         * by those indices.
         */
        private final List<Object[]> rows = new ArrayList<>();

        void add(long contactId, String name, String phone, String email) {
            rows.add(new Object[]{contactId, name, phone, email});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the columns of the caller's projection exist; values added under other names
            // are dropped by MatrixCursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Index 2 serves the phone URI and 3 the e-mail URI; any other URI gets -1 and an
            // empty cursor, and selection and sort order are ignored.
            int column = Phone.CONTENT_URI.equals(uri) ? 2 : Email.CONTENT_URI.equals(uri) ? 3 : -1;
            for (Object[] row : rows) {
                // Contacts without that kind of entry are skipped, so each query returns only its
                // own rows.
                if (column != -1 && row[column] != null) {
                    cursor.newRow().add(ContactsContract.Data.CONTACT_ID, row[0])
                            .add(ContactsContract.Data.DISPLAY_NAME, row[1]).add(ContactsContract.Data.DATA1, row[column]);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are served; type, insert, delete and update do nothing and return null
            // or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
