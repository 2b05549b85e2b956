/*
 * Drives the app's screens under Robolectric against the local backend reached through Backend,
 * checking the Facebook flows end to end: linking an account from the edit screen, choosing an
 * album and a photo and cropping it, filling profile fields from /me, and showing mutual friends.
 * Each test first deletes users an earlier run left linked to its Facebook id, then creates and
 * logs in a fresh user. It then walks the chain of screens by hand: nextStarted takes the Intent a
 * screen started, Robolectric builds the next screen from it, and returnResult or receiveResult
 * hands results back, because Robolectric does not route them between activities itself.
 * answerFacebookLogin builds the SDK's login reply by reflection, and tearDown resets Parse after
 * each test.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.parse.ParseTestAccess;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Facebook: linking from the edit screen, albums and photos, the profile from /me and mutual friends,
 * against the local backend and its Graph stand-in (stubs/backend/graph, data.json there).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /** Ada and Ben of the stand-in's data: their tokens, and their common friends Cleo and Dan. */
    private static final String ADA = "10000000000000001";
    /**
     * The same token goes into the faked login result and into the authData that linkOnBackend
     * writes, so both paths carry one token for Ada.
     */
    private static final String ADA_TOKEN = "local-ada";
    private static final String BEN = "10000000000000002";
    private static final String BEN_TOKEN = "local-ben";

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with the same shadowed application setup.
        Application app = RuntimeEnvironment.getApplication();
        // The SDK's app events ask the (absent) Play services for the advertising id and would wait forever.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Granted up front so that no permission prompt interrupts the picture picking and
        // cropping flows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Resets Parse through ParseTestAccess after each test, so a user logged in by one test is
        // not the current user of the next.
        ParseTestAccess.reset();
    }

    @Test
    public void linkingFacebookFromTheEditScreenSavesTheLinkAndListsTheAlbums() throws Exception {
        // One Facebook account may belong to only one user, so leftovers from earlier runs are
        // deleted before Ada's id is linked again.
        forgetFacebookAccount(ADA);
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Ada").put("Location", Backend.somewhere()));
        Backend.logIn(user);
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        pickPrimaryPictureFromFacebook(edit);

        // Ada is not linked yet, so picking Facebook starts the SDK login; answering it makes the
        // app link the account on the backend.
        answerFacebookLogin(edit, ADA, ADA_TOKEN);
        final String userId = user.getString("objectId");
        // The link is saved asynchronously, so the user record is polled until authData holds a
        // facebook entry.
        Backend.waitFor(() -> {
            JSONObject authData = Backend.get("_User", userId).optJSONObject("authData");
            return authData != null && authData.has("facebook");
        }, 20000);
        assertEquals(ADA, Backend.get("_User", userId).getJSONObject("authData").getJSONObject("facebook").getString("id"));

        // Once linked, the edit screen starts the album chooser; its Intent carries whatever the
        // chooser needs.
        Intent albums = nextStarted(edit, AlbumChooserActivity.class);
        AlbumChooserActivity chooser = Robolectric.buildActivity(AlbumChooserActivity.class, albums).setup().get();
        final ListView list = chooser.getListView();
        // Albums load asynchronously; three is the number of albums the Graph data holds for Ada.
        Backend.waitFor(() -> list.getAdapter().getCount() == 3, 20000);
        // A null convertView makes the adapter inflate a fresh row, so the texts read come from
        // binding alone.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Holidays", ((TextView) first.findViewById(R.id.album_name)).getText().toString());
        assertEquals("3 photos", ((TextView) first.findViewById(R.id.album_count)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Mobile Uploads", ((TextView) second.findViewById(R.id.album_name)).getText().toString());
        assertEquals("27 photos", ((TextView) second.findViewById(R.id.album_count)).getText().toString());

        // Back from an album's photos without a pick takes the spinner away.
        list.performItemClick(first, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent photos = nextStarted(chooser, PhotoChooserActivity.class);
        // While the photo screen is open the chooser keeps its progress fragment attached; isAdded
        // reports that.
        assertTrue(chooser.baeProgressBar.isAdded());
        // A cancelled result with no data is the same as pressing Back on the photo screen without
        // picking.
        shadowOf(chooser).receiveResult(photos, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.baeProgressBar.isAdded());
    }

    @Test
    public void aPhotoPickedFromAnAlbumAndCroppedBecomesTheNewPicture() throws Exception {
        forgetFacebookAccount(ADA);
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Ada").put("Location", Backend.somewhere()));
        // Linked directly on the backend, so the edit screen finds Ada already linked and only the
        // missing permission is asked for.
        linkOnBackend(user, ADA, ADA_TOKEN);
        Backend.logIn(user);
        final EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        pickPrimaryPictureFromFacebook(edit);
        // Linked already; the token has no user_photos yet, so Facebook is asked for it.
        answerFacebookLogin(edit, ADA, ADA_TOKEN);

        Intent albums = nextStarted(edit, AlbumChooserActivity.class);
        AlbumChooserActivity albumChooser = Robolectric.buildActivity(AlbumChooserActivity.class, albums).setup().get();
        final ListView list = albumChooser.getListView();
        Backend.waitFor(() -> list.getAdapter().getCount() == 3, 20000);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // Mobile Uploads, 27 photos

        Intent photos = nextStarted(albumChooser, PhotoChooserActivity.class);
        final PhotoChooserActivity photoChooser = Robolectric.buildActivity(PhotoChooserActivity.class, photos).setup().get();
        final GridView grid = (GridView) photoChooser.findViewById(R.id.gcGrid);
        // The count of 27 only arrives after the chooser fetches its second page, so waiting on it
        // also proves the paging.
        Backend.waitFor(() -> grid.getAdapter().getCount() == 27, 20000); // two pages
        // Position 26 is the last photo and so one from the second page; no row view is passed to
        // the click.
        grid.performItemClick(null, 26, 26);
        // The crop screen starts after an asynchronous step, so the test waits for it before
        // checking that the spinner has gone.
        Backend.waitFor(() -> shadowOf(photoChooser).peekNextStartedActivity() != null, 20000);
        assertFalse(photoChooser.baeProgressBar.isAdded());

        // The crop screen (android-crop): once its "please wait" is gone, Done saves the square crop.
        Intent crop = nextStarted(photoChooser, CropImageActivity.class);
        final CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // getLatestDialog is the crop screen's progress dialog here; Done is pressed only once it
        // no longer shows.
        Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        // The crop screen finishes once it has written its output; isFinishing is the signal that
        // the result is set.
        Backend.waitFor(cropper::isFinishing, 20000);

        // Results go back innermost first, because each chooser passes its child's result up to
        // its own caller and only then finishes, which returnResult asserts.
        returnResult(cropper, photoChooser, crop);
        returnResult(photoChooser, albumChooser, photos);
        returnResult(albumChooser, edit, albums);
        // Save would store no picture before the upload ends, since the file's url is only set
        // once uploaded.
        Backend.waitFor(() -> edit.profilePicture != null && edit.profilePicture.getUrl() != null, 20000); // uploaded
        edit.findViewById(R.id.edit_profile_save_button).performClick();

        final String userId = user.getString("objectId");
        Backend.waitFor(() -> Backend.get("_User", userId).has("profilePicture"), 20000);
        JSONObject picture = Backend.get("_User", userId).getJSONObject("profilePicture");
        // Only the suffix is checked, so any prefix the backend puts on stored file names does not
        // matter.
        assertTrue(picture.getString("name").endsWith("BaeProfilePic.jpg"));
        // The stored file is fetched and decoded; equal width and height show the square crop
        // survived the upload.
        BufferedImage image = ImageIO.read(new URL(picture.getString("url")));
        assertTrue(image.getWidth() > 0);
        assertEquals(image.getWidth(), image.getHeight());
    }

    @Test
    public void theFacebookProfileFillsTheUsersFields() throws Exception {
        forgetFacebookAccount(BEN);
        // No name is given, so the name asserted below can only have come from the Facebook
        // profile.
        JSONObject user = Backend.newUser(new JSONObject().put("Location", Backend.somewhere()));
        linkOnBackend(user, BEN, BEN_TOKEN);
        Backend.logIn(user);

        // Starting MainActivity with a linked user makes it read the profile and save it; fbId
        // appearing is taken as the sign the save is done.
        Robolectric.buildActivity(MainActivity.class).setup();
        final String userId = user.getString("objectId");
        Backend.waitFor(() -> Backend.get("_User", userId).has("fbId"), 30000);
        JSONObject saved = Backend.get("_User", userId);
        assertEquals(BEN, saved.getString("fbId"));
        assertEquals("Ben", saved.getString("name"));
        assertEquals("ben@fb.test", saved.getString("email"));
        assertEquals("male", saved.getString("gender"));
        // Parse stores Date fields as an object whose iso string is UTC with milliseconds; parsing
        // in UTC keeps the calendar day from shifting.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date birthday = iso.parse(saved.getJSONObject("birthday").getString("iso"));
        assertEquals("03/04/1988", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(birthday));
        // Age is compared with whole years from the birthday to today, so the test holds on any
        // day: the day before the March 4 birthday it gives one year fewer than on the day itself.
        assertEquals(Period.between(LocalDate.of(1988, 3, 4), LocalDate.now()).getYears(), saved.getInt("age"));
    }

    @Test
    public void aLinkedUserSeesTheMutualFriendsWithAnotherOnTheCardAndInTheDetails() throws Exception {
        forgetFacebookAccount(ADA);
        forgetFacebookAccount(BEN);
        // Both users share one place so that Ben can come up as a card for Ada.
        JSONObject place = Backend.somewhere();
        JSONObject ada = Backend.newUser(new JSONObject().put("name", "Ada").put("age", 30).put("gender", "female")
                .put("Location", place).put("profilePicture", Backend.picture()).put("numberOfPics", 3));
        JSONObject ben = Backend.newUser(new JSONObject().put("name", "Ben").put("age", 32).put("gender", "male")
                .put("Location", place).put("profilePicture", Backend.picture()).put("numberOfPics", 3));
        // Both must be linked for the mutual friends of their Facebook ids to be asked for.
        linkOnBackend(ada, ADA, ADA_TOKEN);
        linkOnBackend(ben, BEN, BEN_TOKEN);
        Backend.logIn(ada);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Views may not exist yet and their texts change as the deck and the mutual-friend count
        // load, so each poll looks them up again; the long limit covers both loads.
        Backend.waitFor(() -> {
            TextView nameAndAge = (TextView) main.findViewById(R.id.NameAndAge);
            TextView mutualFriends = (TextView) main.findViewById(R.id.mutualFriends);
            return nameAndAge != null && nameAndAge.getText().toString().startsWith("Ben")
                    && "2 mutual friends".equals(mutualFriends.getText().toString());
        }, 60000);
        // Tapping the card's info area starts the details screen for Ben.
        main.findViewById(R.id.cardInfo).performClick();
        Intent details = nextStarted(main, BaeSwipeCardInfoActivity.class);
        BaeSwipeCardInfoActivity info = Robolectric.buildActivity(BaeSwipeCardInfoActivity.class, details).setup().get();
        // Idling runs the work the details screen posted, so the list is filled and laid out
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mutual Friends on Facebook (2)",
                ((TextView) info.findViewById(R.id.mutualFacebookFriendsTitle)).getText().toString());
        RecyclerView friends = (RecyclerView) info.findViewById(R.id.mutualFriendsList);
        // getChildCount counts laid-out rows, which here are both friends, in the order they came.
        assertEquals(2, friends.getChildCount());
        assertEquals("Cleo", ((TextView) friends.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Dan", ((TextView) friends.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }

    /** Taps the primary picture of the edit screen and, in the source dialog, Facebook. */
    private static void pickPrimaryPictureFromFacebook(EditProfileActivity edit) {
        // The primary picture opens a dialog to pick the picture's source.
        edit.findViewById(R.id.primary_pic).performClick();
        // Idling lets the dialog show before getLatestDialog is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.photos_facebook).performClick();
        // Idling runs what the Facebook choice posted, so the SDK login Intent is already queued
        // for the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the Facebook login the activity started as Facebook does: the login result of the SDK
     * (LoginClient.Result in the extra "com.facebook.LoginFragment:Result") with a token of the stand-in
     * granting what was asked.
     */
    private static void answerFacebookLogin(Activity activity, String fbId, String token) throws Exception {
        Intent login = nextStarted(activity, FacebookActivity.class);
        // The SDK puts its request parcelable under the key "request"; getPermissions is not
        // public, hence setAccessible.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method getPermissions = request.getClass().getDeclaredMethod("getPermissions");
        getPermissions.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<String> granted = new HashSet<>((Set<String>) getPermissions.invoke(request));
        // The token expires in 60 days: 60 × 24 × 3600 × 1000 ms is 5,184,000,000, more than an
        // int holds, so the long literal keeps the product from overflowing; the app id comes from
        // resources so it matches the SDK's own.
        AccessToken accessToken = new AccessToken(token, activity.getString(R.string.facebook_app_id), fbId, granted,
                null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), new Date());
        // createTokenResult is a static method that is not public, so it is fetched by reflection
        // and called with a null receiver.
        Method createTokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) createTokenResult.invoke(null, request, accessToken));
        // Delivered against the login Intent so the request code matches; idling runs what the
        // result posts.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result the finished activity set to the one that started it, as Android does. */
    private static void returnResult(Activity finished, Activity caller, Intent request) {
        // The result code and Intent are only final once the screen has finished, so this is a
        // precondition.
        assertTrue(finished.isFinishing());
        // The original request Intent is passed so the caller sees the request code it used.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started by the given one that is of that class (others started before it are skipped). */
    private static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity removes each Intent it returns, so skipped ones are gone for
        // later calls too; null means the queue is empty.
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity()) {
            // Intents without a component never match the class.
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // Reached when the queue runs out without a match.
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Links the user to the stand-in's Facebook account on the backend, as a finished link does. */
    private static void linkOnBackend(JSONObject user, String fbId, String token) throws Exception {
        // Writes authData in the shape a finished link leaves, with an expiration far ahead so the
        // token counts as valid.
        Backend.update("_User", user.getString("objectId"), new JSONObject().put("authData", new JSONObject()
                .put("facebook", new JSONObject().put("id", fbId).put("access_token", token)
                        .put("expiration_date", "2030-01-01T00:00:00.000Z"))));
    }

    /** Deletes the users an earlier run of these tests linked to that Facebook account (one account, one user). */
    private static void forgetFacebookAccount(String fbId) throws Exception {
        // Queries on the nested key authData.facebook.id to find every user holding that account.
        JSONArray holders = Backend.find("_User", new JSONObject().put("authData.facebook.id", fbId));
        for (int i = 0; i < holders.length(); i++) {
            // Each holder is deleted through the REST path for its objectId, with no body.
            Backend.rest("DELETE", "classes/_User/" + holders.getJSONObject(i).getString("objectId"), null);
        }
    }
}
