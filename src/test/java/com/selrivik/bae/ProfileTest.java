/*
 * Robolectric tests of the profile area for a freshly created, logged-in user: the side menu's
 * four rows, picking and cropping a picture on the edit screen, saving the about text and a
 * location privacy switch. Every test starts with logInNewUser, and each edit-screen test reaches
 * EditProfileActivity through editProfileIntent, so it gets the extras ProfileActivity itself
 * sends. Picture tests chain openGallery, which returns the gallery intent, into pickAndCrop,
 * which answers that intent and then the crop screen's. Backend.waitFor bridges the asynchronous
 * saves and fetches, and tearDown resets Parse state after each test.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseTestAccess;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the Parse state set up through logInNewUser does
        // not carry into the next test.
        ParseTestAccess.reset();
    }

    @Test
    public void menuListsFourRowsAndEachOpensItsScreen() throws Exception {
        logInNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the menu icon must open the side menu before its list rows can be tapped.
        main.findViewById(R.id.mainMenuIcon).performClick();
        assertTrue(main.menu.isMenuShowing());

        ListView list = (ListView) main.findViewById(R.id.menu_list);
        assertEquals(4, list.getAdapter().getCount());
        String[] titles = {"Profile", "Messages", "Settings", "Invite"};
        for (int i = 0; i < titles.length; i++) {
            // Each row view is built from the adapter with no convertView, so the title is read
            // without laying out the list.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.menu_item_title);
            assertEquals(titles[i], title.getText().toString());
        }

        tap(list, 0);
        // getNextStartedActivity consumes the intent, so later checks only see what the following
        // taps start.
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(list, 1);
        // The Messages row starts no screen; it opens the right menu and closes the left one.
        assertTrue(main.right_menu.isMenuShowing());
        assertFalse(main.menu.isMenuShowing());

        // Without the contacts permission, Invite asks for it (code 1); once granted, it opens.
        tap(list, 3);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(list, 3);
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InviteActivity.class.getName(), invite.intent.getComponent().getClassName());
        // The invite screen is started for a result with request code 5, and its extras say it
        // came from the menu and is for phone contacts.
        assertEquals(5, invite.requestCode);
        assertEquals("Menu", invite.intent.getStringExtra("source"));
        assertEquals("phone", invite.intent.getStringExtra("type"));

        tap(list, 2);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(Globals.SETTINGS, settings.requestCode);

        // Back from the settings screen with its "settings changed" result, the location listener starts.
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions and the GPS provider are set up before the result is delivered; the
        // assertion then finds main itself among the manager's registered listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings.intent, Globals.SETTINGS_CHANGED, null);
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().contains(main));
    }

    @Test
    public void galleryPictureCroppedBecomesProfilePicture() throws Exception {
        JSONObject user = logInNewUser();
        EditProfileActivity edit = openEditProfile();
        pickAndCrop(edit, openGallery(edit, edit.findViewById(R.id.primary_pic)));

        // The picture must be set and no longer dirty, that is saved, before Save is tapped, or
        // the user would be saved pointing at an unsaved file.
        Backend.waitFor(() -> edit.profilePicture != null && !edit.profilePicture.isDirty(), 20000);
        edit.findViewById(R.id.edit_profile_save_button).performClick();
        // Save finishes the screen only after its work is done, so waiting on isFinishing gives
        // time for the user row to be written.
        Backend.waitFor(edit::isFinishing, 20000);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject saved = Backend.get("_User", user.getString("objectId"));
        // The saved user points to the same file the screen uploaded, and one picture is counted.
        assertEquals(edit.profilePicture.getName(), saved.getJSONObject("profilePicture").getString("name"));
        assertEquals(1, saved.getInt("numberOfPics"));
    }

    @Test
    public void aSlotsPictureLandsInThatSlotThoughTheScreenIsRecreatedDuringThePick() throws Exception {
        logInNewUser();
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class,
                editProfileIntent()).setup();
        // The picker inside the first extra slot is tapped, not the primary picture, so the result
        // belongs to slot 1.
        Intent pick = openGallery(controller.get(), controller.get().findViewById(R.id.edit_profile_pic1).findViewById(R.id.picker));
        // The gallery is still open when the screen is recreated, as on a rotation.
        EditProfileActivity edit = controller.recreate().get();
        // The gallery intent came from the old instance but its result is delivered to the
        // recreated one, which must still know which slot asked.
        pickAndCrop(edit, pick);

        Backend.waitFor(() -> edit.profilePicArray != null && edit.profilePicArray.size() == 1, 20000);
        // The picture went into the slot array, so the primary picture stays unset.
        assertNull(edit.profilePicture);
    }

    @Test
    public void theEditDeepLinkClosedBeforeItsPrivacySettingsArriveDoesNotCrash() throws Exception {
        logInNewUser();
        // The deep link screen is only created, then destroyed at once, while its privacy settings
        // are still being fetched.
        Robolectric.buildActivity(EditProfileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bae://profile/edit")))
                .create().destroy();
        // Settle gives the pending fetch time to come back to the destroyed screen; the test
        // passes if nothing throws meanwhile.
        Backend.settle(3000);
    }

    @Test
    public void aboutTextAndPrivacySwitchAreSaved() throws Exception {
        JSONObject user = logInNewUser();
        // A ProfilePrivacy row of type 0 for this user is stored before the edit screen opens, so
        // the screen shows its name as the location.
        JSONObject city = Backend.rest("POST", "classes/ProfilePrivacy", new JSONObject()
                .put("userId", user.getString("objectId")).put("type", 0).put("name", "Springfield").put("showAsPublic", true));
        EditProfileActivity edit = openEditProfile();

        assertEquals("Springfield", ((TextView) edit.findViewById(R.id.locationtext)).getText().toString());
        edit.findViewById(R.id.switch_button_current_location).performClick();
        // Clicking the switch turns showAsPublic off on that same row, read back by its objectId.
        Backend.waitFor(() -> !Backend.get("ProfilePrivacy", city.getString("objectId")).getBoolean("showAsPublic"), 20000);

        ((EditText) edit.findViewById(R.id.aboutEditText)).setText("Likes long walks.");
        // The text has 17 characters, so 483 are left of 500.
        assertEquals("483", ((TextView) edit.findViewById(R.id.remaining_characters)).getText().toString());
        // Back, not a save button, is what stores the about text here.
        edit.onBackPressed();
        String userId = user.getString("objectId");
        Backend.waitFor(() -> "Likes long walks.".equals(Backend.get("_User", userId).optString("about")), 20000);
    }

    /**
     * Creates the user with a name, age, gender and Location, logs in as that user and returns the
     * stored row, whose objectId the tests read.
     */
    private static JSONObject logInNewUser() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Pat").put("age", 30).put("gender", "male")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
        return user;
    }

    /** The own profile gathers the user's fields and opens the edit screen with them. */
    private static EditProfileActivity openEditProfile() throws Exception {
        return Robolectric.buildActivity(EditProfileActivity.class, editProfileIntent()).setup().get();
    }

    private static Intent editProfileIntent() throws Exception {
        // The profile screen starts the edit screen by itself once the user's fields have loaded,
        // so the test waits for that start.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // peek leaves the intent in place; the next line takes it, so it is read only once it
        // exists.
        Backend.waitFor(() -> shadowOf(profile).peekNextStartedActivityForResult() != null, 20000);
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a picture of the edit screen and, in the source dialog, the gallery; answers the gallery's intent. */
    private static Intent openGallery(EditProfileActivity edit, View picture) {
        // Camera and storage permissions are granted first so tapping the picture goes straight to
        // the source dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picture.performClick();
        // Idling the main looper lets the dialog show before its gallery row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.photos_gallery).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The gallery is asked for content with ACTION_GET_CONTENT; the intent is returned so its
        // result can be delivered later, even to a recreated screen.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        return pick;
    }

    /** The gallery app answers with the picture the user picked; the crop screen writes the square crop it was given and answers with it. */
    private static void pickAndCrop(EditProfileActivity edit, Intent pick) throws Exception {
        File picked = new File(edit.getCacheDir(), "gallery.png");
        // The picked picture is 40 by 30, not square, so it goes through the crop screen.
        writePng(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), picked);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The source is read from the path the crop intent carries, not from the picked file.
        Bitmap source = BitmapFactory.decodeFile(crop.intent.getData().getPath());
        // The top-left 30 by 30 square is the largest square the 40 by 30 source holds; it is
        // written to the file the screen asked for in EXTRA_OUTPUT.
        writePng(Bitmap.createBitmap(source, 0, 0, 30, 30), new File(output.getPath()));
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private static void tap(ListView list, int position) {
        // performItemClick calls the list's item click listener with the row's view, position and
        // id, as a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private static void writePng(Bitmap bitmap, File file) throws Exception {
        // The stream is closed before returning so the file is complete when the screen reads it;
        // PNG is lossless, so the quality of 100 has no effect.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
