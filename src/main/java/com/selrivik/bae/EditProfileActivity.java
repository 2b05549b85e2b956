/*
 * Lets the signed-in Parse user edit their profile: the about text, privacy switches for four
 * profile fields, a primary picture and four grid pictures. Fields arrive in the args Bundle,
 * either from the "profile" intent extra or, for a data URI ending in "edit", rebuilt from the
 * current user and a ProfilePrivacy query; processProfile binds them to the views. A picture tap
 * records the slot in currentIndex and opens a dialog, then the camera, the gallery or
 * AlbumChooserActivity. Camera and gallery images are cropped square before processNewPhoto
 * uploads them. Privacy switches save at once, while updateSuccessfully saves dirty files and then
 * the user.
 */
package com.selrivik.bae;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kyleduo.switchbutton.SwitchButton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the listener for BaeDialogFragment button clicks and for ImageChooserManager results, so
 * both dialog choices and chosen images come back into this activity's own methods.
 */
public class EditProfileActivity extends FragmentActivity implements BaeDialogFragment.BaeDialogListener, ImageChooserListener
{
    /** Define TAG for debugging */
    public static String TAG = "EditProfileActivity";

    /** Declaring a Tracker instance */
    private Tracker mTracker;

    /** Variables */
    public BaeDialogFragment baeProgressBar                   = null;
    /**
     * Profile fields being edited: "nameAndAge", "about", and per-field Bundles under keys "0"
     * (location), "1" (hometown), "2" (school) and "5" (occupation), each read for "info" and
     * "showAsPublic". It stays null when neither the "profile" extra nor an "edit" URI supplies
     * it, and then processProfile does nothing. After a successful save it goes back to the caller
     * as the "profile" extra.
     */
    @Nullable Bundle args                                                   = null;
    /**
     * The four grid slots are spread over parallel arrays: index i in picViews, addPhotoButtons,
     * removePhotoButtons and pickerLayouts is the same slot, and it shows position i of
     * profilePicArray.
     */
    @Nullable ImageView[] picViews                                         = null;
    @Nullable ImageView[] addPhotoButtons                                  = null;
    @Nullable ImageView[] removePhotoButtons                              = null;
    @Nullable RelativeLayout[] pickerLayouts                              = null;
    /**
     * URLs of the grid pictures as loaded in onCreate; later edits do not update it.
     * addPhotoToArray compares a slot index against its size to tell a slot that was filled at
     * load time from one filled since.
     */
    @Nullable ArrayList<String> photos                                     = null;
    /**
     * URL of the primary picture, or an empty string when the user has none; processNewPhoto
     * replaces it with the new URL once a primary picture has uploaded.
     */
    @Nullable String primaryPhoto                                          = null;
    @Nullable ImageLoader imageLoader                                      = null;
    @Nullable DisplayImageOptions options                                  = null;
    /**
     * Primary picture file. processNewPhoto replaces it with a new ParseFile before that file's
     * upload has finished.
     */
    @Nullable ParseFile profilePicture                                     = null;
    /**
     * Working list of grid pictures in slot order. addPhotoToArray and deletePhotoFromArray edit
     * it, and updateSuccessfully writes it to the user's "profilePictures". onCreate swaps a null
     * list for an empty one, so the code after onCreate always finds a list.
     */
    @Nullable List<ParseFile> profilePicArray                              = null;
    @Nullable ImageView profileImageView                                   = null;
    /**
     * Overlay on the primary picture; it is hidden once an image has finished loading into
     * profileImageView.
     */
    @Nullable ImageView primaryAddPhoto                                    = null;
    /**
     * The per-field Bundles last read by processProfile. The switch listeners write into these
     * same Bundle objects.
     */
    Bundle occupationBundleRef                                                    = null;
    Bundle schoolBundleRef                                                        = null;
    Bundle hometownBundleRef                                                      = null;
    Bundle currentCityBundleRef;
    MixpanelAPI mixpanel                                                          = null;
    /**
     * Created in onCreate and fed every onActivityResult, so the results of LoginManager requests
     * reach the FacebookCallback registered there.
     */
    CallbackManager callbackManager                                               = null;

    /**
     * Rebuilt by each chooseImage or takePicture call. It is null again in an activity recreated
     * while the picker was open, which onActivityResult handles through reinitializeImageChooser.
     */
    private ImageChooserManager imageChooserManager;
    /**
     * Request code of the pending pick, 291 for gallery and 294 for camera. It is saved across
     * recreation so the chooser can be rebuilt with the same type.
     */
    private int chooserType;
    /**
     * Value returned by ImageChooserManager.choose. It is kept and saved across recreation so
     * reinitialize can use it.
     */
    private String filePath;
    /**
     * Full-size path of the last chosen image; it is the crop source.
     */
    private String originalFilePath;

    /** Class variables */
    private int currentIndex = -1;
    /**
     * Together with currentIndex, describes the slot last tapped. It is true for an empty slot or
     * the primary picture (index -1) and false for a grid slot holding a photo. processNewPhoto
     * passes its negation as isReplacing.
     */
    private boolean currentEmptySlotStatus = true;
    private boolean isActivityResultOver = false;
    /**
     * Read once in onCreate. When nobody is signed in it is null: no pictures are loaded and
     * updateSuccessfully saves nothing.
     */
    private ParseUser currentUser = null;

    /** Views */
    TextView nameAndAge;
    TextView currentCity;
    TextView occupation;
    TextView school;
    TextView hometown;
    TextView remaining_chars;
    EditText aboutEditText;
    RelativeLayout cityLayout;
    RelativeLayout occupationLayout;
    RelativeLayout hometownLayout;
    RelativeLayout schoolLayout;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        // Restores the pending pick before anything reads currentIndex, so a photo taken while the
        // activity was recreated still lands in the slot that was tapped.
        if (savedInstanceState != null)
        {
            chooserType = savedInstanceState.getInt("chooserType");
            filePath = savedInstanceState.getString("filePath");
            currentIndex = savedInstanceState.getInt("currentIndex");
            currentEmptySlotStatus = savedInstanceState.getBoolean("currentEmptySlotStatus");
        }

        Log.d(TAG, "onCreate");

        BaeApplication application = (BaeApplication) getApplication();

        // Setup MixPanel Analytics
        String mixpanelProjectToken = application.mixpanelToken;
        mixpanel = MixpanelAPI.getInstance(this, mixpanelProjectToken);
        MixpanelHelper.trackEditedProfile(this);

        // Setup Google Analytics
        mTracker = ((BaeApplication) getApplication()).getDefaultTracker();

        // The "profile" extra, when present, becomes args; an "edit" URI further down replaces it
        // with a Bundle built from the current user.
        Bundle data = getIntent().getBundleExtra("profile");
        if (data != null)
        {
            args = data;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri intentData = intent.getData();
        // Read before the Facebook and URI handling, both of which use it.
        currentUser = ParseUser.getCurrentUser();

        callbackManager = CallbackManager.Factory.create();
        // Setup Facebook callbacks for logging in or re-requesting a permission
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            // Login finished, for example after re-requesting user_photos. The token is stored so
            // later permission checks see it, and the album chooser then opens for currentIndex.
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // We have been logged in Facebook!
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());

                chooseFacebookPhoto();

            }

            @Override
            public void onCancel()
            {
                Toast.makeText(EditProfileActivity.this, "You won't be able to add Facebook photos to Bae!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e)
            {
                Toast.makeText(EditProfileActivity.this, "Error with requesting photos permission from Facebook!", Toast.LENGTH_SHORT).show();
            }
        });

        // A data URI whose last path segment is "edit", such as one ending in /profile/edit, makes
        // the profile come from the current user instead of the extra.
        if (intentData != null)
        {
            String path = intentData.getPath();
            Set<String> params = intentData.getQueryParameterNames();
            String stringQuery = intentData.getEncodedQuery();
            String lastSegment = intentData.getLastPathSegment();
            String id = intentData.getQueryParameter("id");

            if (lastSegment.equals("edit") && currentUser != null)
            {
                // args is replaced here, so any "profile" extra is discarded for this launch.
                args = new Bundle();
                String userName = currentUser.getString("name");
                int userAge = currentUser.getInt("age");
                // =============== About section ===============
                if (currentUser.getString("about") != null && currentUser.getString("about").length() > 0)
                {
                    if (args != null)
                    {
                        args.putString("about", currentUser.getString("about"));
                    }
                }
                else
                {
                    if (args != null)
                    {
                        args.putString("about", "");
                    }
                }
                // =============== Name and Age section ===============
                String name = "" + userName;
                String age = ", " + userAge;
                args.putString("nameAndAge", name + age);

                // =============== Current City Section ===============
                Log.i(TAG, "about to search for user info!");
                // The field privacy rows come back asynchronously. processProfile therefore runs
                // once right away with only the name and about, then again from this callback once
                // the field Bundles are in args. processProfile detaches the earlier switch
                // listeners to cope with that second run.
                ParseQuery<ProfilePrivacy> userPrivacyQuery = ParseQuery.getQuery(ProfilePrivacy.class);
                userPrivacyQuery.whereEqualTo("userId", currentUser.getObjectId());
                userPrivacyQuery.findInBackground(new FindCallback<ProfilePrivacy>()
                {
                    @Override
                    public void done(@NotNull List<ProfilePrivacy> profilePrivacies, @Nullable ParseException e)
                    {
                        // onDestroy has already released the views.
                        if (isDestroyed())
                        {
                            return;
                        }
                        if (e == null)
                        {
                            Log.i("gettingProfilePrivacies", "successfully got list of profilePrivacy objects!");
                            // packageProfileInfos fills args from the query results, and
                            // processProfile then redraws the views from args.
                            ProfileActivity.packageProfileInfos(profilePrivacies, args);
                            processProfile();
                        }
                        else
                        {
                            ParseErrorHandler.handleParseError(e, EditProfileActivity.this);
                        }
                    }
                });
            }
        }

        /** Initialize any views */
        nameAndAge = (TextView) findViewById(R.id.name_age_edit);
        currentCity = (TextView) findViewById(R.id.locationtext);
        occupation = (TextView) findViewById(R.id.occupationtext);
        school = (TextView) findViewById(R.id.schooltext);
        hometown = (TextView) findViewById(R.id.hometowntext);
        remaining_chars = (TextView) findViewById(R.id.remaining_characters);
        aboutEditText = (EditText) findViewById(R.id.aboutEditText);

        /**
         * Set up the "About" edit text field
         */

        if (args != null) //if there is extra info to set
        {
            // Needs the views found just above. For an "edit" URI this is the first of two runs.
            processProfile();
        }

        if (currentUser != null)
        {
            // The primary picture is under "profilePicture" and the grid pictures under
            // "profilePictures"; either may be absent and read as null.
            profilePicture = currentUser.getParseFile("profilePicture");
            profilePicArray = currentUser.getList("profilePictures");
        }
        imageLoader = ImageLoader.getInstance();
        // RGB_565 decodes at 2 bytes per pixel instead of 4. EXACTLY_STRETCHED scales each image
        // to the target view size, stretching it if needed.
        options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

        profileImageView = (ImageView) findViewById(R.id.primary_pic);
        primaryAddPhoto = (ImageView) findViewById(R.id.add_photo_primary);
        if (profileImageView != null)
        {
            // Index -1 marks the primary picture. The one-argument constructor leaves emptySlot
            // true, so tapping it always opens the change-picture dialog and never the edit
            // dialog.
            profileImageView.setOnClickListener(new OnPhotoPickerClickListener(-1));
        }

        photos = new ArrayList<String>();
        if (profilePicArray != null)
        {
            for (int i = 0; i < profilePicArray.size(); ++i)
            {
                // Only URLs are kept in photos; the ParseFile objects themselves stay in
                // profilePicArray.
                photos.add(profilePicArray.get(i).getUrl());
            }
        }

        if (profilePicture != null)
        {
            primaryPhoto = profilePicture.getUrl();
        }
        else
        {
            // An empty string, not null, marks that there is no primary picture, for the length
            // check below.
            primaryPhoto = "";
        }

        // Loads the primary picture only when it has a URL. The listener hides the add-photo
        // overlay on success only, so a failed load leaves the overlay visible.
        if (photos != null & imageLoader != null & primaryPhoto != null && primaryPhoto.length() > 0)
        {
            imageLoader.displayImage(primaryPhoto, profileImageView, options, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String s, View view)
                {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason)
                {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap)
                {
                    if (primaryAddPhoto == null)
                    {

                    }
                    else
                    {
                        primaryAddPhoto.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view)
                {

                }
            });
        }

        /**
         * Setup the photo picker Views
         */
        //navigation bar
        TextView save_text = (TextView) findViewById(R.id.edit_profile_save_button);
        // Save goes through updateSuccessfully, which calls finish only after the user object has
        // saved; on failure the screen stays open with a toast.
        save_text.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                updateSuccessfully();
            }

        });


        TextView cancel_text = (TextView) findViewById(R.id.edit_profile_cancel_button);
        cancel_text.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Cancel finishes with the default RESULT_CANCELED and without writing the about
                // text or picture list to the user. Privacy switches were already written when
                // changed, and uploaded files already sit on the server.
                finish();
            }

        });

        //picture pickers
        pickerLayouts = new RelativeLayout[]
                {
                        (RelativeLayout) findViewById(R.id.edit_profile_pic1),
                        (RelativeLayout) findViewById(R.id.edit_profile_pic2),
                        (RelativeLayout) findViewById(R.id.edit_profile_pic3),
                        (RelativeLayout) findViewById(R.id.edit_profile_pic4)
                };
        // Each picker layout is searched with the same child ids (picker, add_photo,
        // remove_photo), which yields one view of each kind per slot.
        picViews = new ImageView[pickerLayouts.length];
        picViews[0] = (ImageView) pickerLayouts[0].findViewById(R.id.picker);
        picViews[1] = (ImageView) pickerLayouts[1].findViewById(R.id.picker);
        picViews[2] = (ImageView) pickerLayouts[2].findViewById(R.id.picker);
        picViews[3] = (ImageView) pickerLayouts[3].findViewById(R.id.picker);

        //add photo buttons

        addPhotoButtons = new ImageView[pickerLayouts.length];
        addPhotoButtons[0] = (ImageView) pickerLayouts[0].findViewById(R.id.add_photo);
        addPhotoButtons[1] = (ImageView) pickerLayouts[1].findViewById(R.id.add_photo);
        addPhotoButtons[2] = (ImageView) pickerLayouts[2].findViewById(R.id.add_photo);
        addPhotoButtons[3] = (ImageView) pickerLayouts[3].findViewById(R.id.add_photo);

        //delete photo buttons

        removePhotoButtons = new ImageView[pickerLayouts.length];
        removePhotoButtons[0] = (ImageView) pickerLayouts[0].findViewById(R.id.remove_photo);
        removePhotoButtons[1] = (ImageView) pickerLayouts[1].findViewById(R.id.remove_photo);
        removePhotoButtons[2] = (ImageView) pickerLayouts[2].findViewById(R.id.remove_photo);
        removePhotoButtons[3] = (ImageView) pickerLayouts[3].findViewById(R.id.remove_photo);

        // Draws each slot from profilePicArray. With 2 photos, slots 0 and 1 show their photo, a
        // remove button and an (i, false) listener that opens the edit dialog. Slot 2 (i == size)
        // is grey with an add button and an empty-slot listener. Slot 3 (i > size) is grey with
        // both buttons hidden and no listener set, so only the next free slot can be filled.
        for (int i = 0; i < picViews.length; i++)
        {
            if (profilePicArray != null)
            {
                if (i >= profilePicArray.size())
                {
                    if (i > profilePicArray.size())
                    {
                        picViews[i].setImageResource(R.color.bae_light_grey); // not show by default
                        addPhotoButtons[i].setVisibility(View.INVISIBLE);
                        removePhotoButtons[i].setVisibility(View.INVISIBLE);

                    }
                    else
                    {
                        picViews[i].setImageResource(R.color.bae_light_grey); // not show by default
                        addPhotoButtons[i].setVisibility(View.VISIBLE);
                        removePhotoButtons[i].setVisibility(View.INVISIBLE);
                        picViews[i].setOnClickListener(new OnPhotoPickerClickListener(i));
                    }
                }
                else
                {
                    picViews[i].setOnClickListener(new OnPhotoPickerClickListener(i, false));
                    imageLoader.displayImage(profilePicArray.get(i).getUrl(), picViews[i], options);
                    addPhotoButtons[i].setVisibility(View.INVISIBLE);
                    removePhotoButtons[i].setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // With no list at all, only slot 0 is set up, and then the list becomes empty.
                // From i = 1 on, the i > size branch hides each remaining slot, so a user with no
                // grid photos sees a single add button.
                picViews[0].setImageResource(R.color.bae_light_grey);
                picViews[0].setOnClickListener(new OnPhotoPickerClickListener(i));
                addPhotoButtons[0].setVisibility(View.VISIBLE);
                removePhotoButtons[0].setVisibility(View.INVISIBLE);
                profilePicArray = new ArrayList<ParseFile>();
            }

        }

    }

    @Override
    protected void onStop()
    {
        // Stop hooks of the Batch and Apptentive SDKs, plus ActiveActivitiesTracker being told
        // this activity stopped; onStart makes the matching calls.
        Batch.onStop(this);
        super.onStop();
        Log.d(TAG, "onStop");

        Apptentive.onStop(this);
        ActiveActivitiesTracker.activityStopped(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(TAG, "onStart");

        Batch.onStart(this);
        Apptentive.onStart(this);
        ActiveActivitiesTracker.activityStarted(this);
        // Cleared on every start. chooseImage, takePicture and onImageChosen set it again just
        // before another activity takes over.
        ActiveActivitiesTracker.isGettingPicture = false;

        // Refreshes the Facebook token in the background, so the user_photos check in
        // onDialogPositiveClick reads up-to-date permissions.
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    /**
     * Mirrors window focus into ActiveActivitiesTracker, with one exception. A focus loss that
     * follows a Back press is recorded as still focused and clears isBackPressed, so the flag
     * covers only that single loss.
     */
    public void onWindowFocusChanged(boolean windowHasFocus)
    {
        ActiveActivitiesTracker.isWindowFocused = windowHasFocus;

        if (ActiveActivitiesTracker.isBackPressed && !windowHasFocus)
        {
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * Keeps the pending pick (chooser type, path and tapped slot) for an activity recreated while
     * the camera or gallery is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("chooserType", chooserType);
        outState.putString("filePath", filePath);
        outState.putInt("currentIndex", currentIndex);
        outState.putBoolean("currentEmptySlotStatus", currentEmptySlotStatus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
    }

    /**
     * Binds args to the views and wires the four privacy switches. It does nothing when args is
     * null. It runs once from onCreate and, for an "edit" URI, again after the privacy query
     * returns.
     */
    public void processProfile() {

		/* Parse "About" from previous Activity */
        if (args != null) {

            // The key numbers match the type numbers that the switches pass to
            // modifyProfilePrivacy: 0 location, 1 hometown, 2 school, 5 occupation.
            final Bundle currentCityBundle = currentCityBundleRef = args
                    .getBundle("0");
            final Bundle occupationBundle = occupationBundleRef = args
                    .getBundle("5");
            final Bundle schoolBundle = schoolBundleRef = args
                    .getBundle("2");
            final Bundle hometownBundle = hometownBundleRef = args
                    .getBundle("1");

            cityLayout = (RelativeLayout) findViewById(R.id.currentLocation);
            occupationLayout = (RelativeLayout) findViewById(R.id.occupation);
            schoolLayout = (RelativeLayout) findViewById(R.id.school);
            hometownLayout = (RelativeLayout) findViewById(R.id.hometown);

            if (nameAndAge != null && args != null) {
                nameAndAge.setText(args.getString("nameAndAge"));
            }

            if (aboutEditText != null && args != null) {
                aboutEditText.setText(args.getString("about"));
            }

					/* Character limit functionality */
            if (aboutEditText != null) {
                // Counts down from 500; for example, 120 characters of text shows 380.
                remaining_chars.setText(new Integer(500 - aboutEditText
                        .getText().length()).toString());
            }

            // Each run of processProfile adds another watcher. They all write the same count, so
            // the display is the same.
            aboutEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    remaining_chars.setText(new Integer(500 - aboutEditText
                            .getText().length()).toString());

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Set the texts correspondingly
            if (currentCityBundle != null && currentCity != null && cityLayout != null)
            {
                currentCity.setText(currentCityBundle.getString("info"));
                cityLayout.setVisibility(View.VISIBLE);
            }

            if (occupationBundle != null && occupation != null && occupationLayout != null)
            {
                occupation.setText(occupationBundle.getString("info"));
                occupationLayout.setVisibility(View.VISIBLE);
            }

            if (schoolBundle != null && school != null && schoolLayout != null)
            {
                school.setText(schoolBundle.getString("info"));
                schoolLayout.setVisibility(View.VISIBLE);
            }

            if (hometownBundle != null && hometown != null && hometownLayout != null)
            {
                hometown.setText(hometownBundle.getString("info"));
                hometownLayout.setVisibility(View.VISIBLE);
            }

            /** Set privacy buttons for each */
            final SwitchButton cityPref = (SwitchButton) findViewById(R.id.switch_button_current_location);
            final SwitchButton occupationPref = (SwitchButton) findViewById(R.id.switch_button_occupation);
            final SwitchButton schoolPref = (SwitchButton) findViewById(R.id.switch_button_school);
            final SwitchButton hometownPref = (SwitchButton) findViewById(R.id.switch_button_hometown);

            // A missing field bundle defaults to public (checked). The checked state is set before
            // the listeners are attached, and a second pass first detaches the earlier ones, so
            // these initial values do not trigger modifyProfilePrivacy writes.
            cityPref.setOnCheckedChangeListener(null);
            occupationPref.setOnCheckedChangeListener(null);
            schoolPref.setOnCheckedChangeListener(null);
            hometownPref.setOnCheckedChangeListener(null);
            if (currentCityBundle != null) {
                cityPref.setChecked(currentCityBundle.getBoolean("showAsPublic"));
            }
            else
            {
                cityPref.setChecked(true);
            }
            if (occupationBundle != null) {
                occupationPref.setChecked(occupationBundle.getBoolean("showAsPublic"));
            }
            else
            {
                occupationPref.setChecked(true);
            }
            if (schoolBundle != null) {
                schoolPref.setChecked(schoolBundle.getBoolean("showAsPublic"));
            }
            else
            {
                schoolPref.setChecked(true);
            }
            if (hometownBundle != null) {
                hometownPref.setChecked(hometownBundle.getBoolean("showAsPublic"));
            }
            else
            {
                hometownPref.setChecked(true);
            }

            // Writes the new state into the field Bundle and puts it back under its key, so the
            // args returned on save match. It then saves the matching ProfilePrivacy row at once,
            // whether or not the user later presses Save or Cancel. A missing Bundle is stored
            // back as null, but the server write still happens.
            cityPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    try {
                        if (isChecked) {
                            if (currentCityBundle != null) {
                                currentCityBundle
                                        .putBoolean("showAsPublic", true); // default
                            }
                        } else {

                            if (currentCityBundle != null) {
                                currentCityBundle.putBoolean("showAsPublic", false);
                            }
                        }

                        args.putBundle("0", currentCityBundle); // Location
                        modifyProfilePrivacy(0, isChecked);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

            });

            // Same pattern as the location switch, using key and type 5 for occupation.
            occupationPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    try {
                        if (isChecked) {
                            if (occupationBundle != null) {
                                occupationBundle.putBoolean("showAsPublic", true);
                            }
                        } else {

                            if (occupationBundle != null) {
                                occupationBundle.putBoolean("showAsPublic", false);
                            }
                        }

                        args.putBundle("5", occupationBundle); // Occupation
                        modifyProfilePrivacy(5, isChecked);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

            });

            // Same pattern as the location switch, using key and type 2 for school.
            schoolPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    try {
                        if (isChecked) {
                            if (schoolBundle != null)
                            {
                                schoolBundle.putBoolean("showAsPublic", true);
                            }
                        } else {

                            if (schoolBundle != null)
                            {
                                schoolBundle.putBoolean("showAsPublic", false);
                            }
                        }

                        args.putBundle("2", schoolBundle); // School
                        modifyProfilePrivacy(2, isChecked);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

            });

            // Same pattern as the location switch, using key and type 1 for hometown.
            hometownPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    try {
                        if (isChecked) {
                            if (hometownBundle != null)
                            {
                                hometownBundle.putBoolean("showAsPublic", true);
                            }
                        } else {

                            if (hometownBundle != null)
                            {
                                hometownBundle.putBoolean("showAsPublic", false);
                            }
                        }

                        args.putBundle("1", hometownBundle); // Hometown
                        modifyProfilePrivacy(1, isChecked);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

            });

        }

    }

    /**
     * Reads a file: URI string, such as the crop output for the cache file "cropped", into bytes
     * and wraps them in an unsaved ParseFile. If the bytes are null or too large, it shows a
     * toast, logs to Crashlytics and returns null. A malformed URI also returns null, but with no
     * toast.
     */
    @Nullable
    protected ParseFile createPhotoParseFile(String filename, @NotNull String path)
    {
        ParseFile file = null;
        try
        {
            File photo = new File(new URI(path));
            byte[] photoBytes = Utils.convertFileToByteArray(photo);

            // The limit is 10485760 bytes, that is 10 × 1024 × 1024, the 10 MB in the message.
            // Exactly that size is accepted; one byte more is refused.
            if (photoBytes != null && photoBytes.length <= 10485760)
            {
                file = new ParseFile(filename, photoBytes);
            }
            else
            {
                Toast.makeText(this,
                        "The photo you chose is too large to upload. Current max file size is 10 MB. Please choose a different photo.",
                        Toast.LENGTH_LONG).show();
                Crashlytics.getInstance().core.log(0, "EditProfileActivity",
                        "Tried to upload a photo that was too large.");
            }
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }

        return file;
    }

    @Nullable
    protected ParseFile createPhotoParseFileForArray(int index, @NotNull String path)
    {
        // Names grid files by slot, for example BaeProfilePic2.jpg for index 2; the primary
        // picture uses BaeProfilePic.jpg instead.
        return createPhotoParseFile("BaeProfilePic" + index + ".jpg", path);
    }

    /**
     * Builds the file and uploads it if the device reports a connected network. Only after a
     * successful upload does it place the file in profilePicArray and redraw the grid. A null file
     * from createPhotoParseFile ends the method with no further action.
     */
    protected void addPhotoToArray(final int index, @NotNull String path, final boolean isReplacing)
    {
        final ParseFile newPhoto = createPhotoParseFileForArray(index, path);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network, which counts as offline
        // here.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (newPhoto != null)
        {
            if (netInfo != null && netInfo.isConnected())
            {
                newPhoto.saveInBackground(new SaveCallback()
                {

                    @Override
                    public void done(@Nullable ParseException e)
                    {
                        if (e == null)
                        {
                            if (profilePicArray == null)
                            {
                                profilePicArray = new ArrayList<ParseFile>();
                            }
                            // editing user's existing photos
                            if (photos != null && index < photos.size())
                            {
                                if (profilePicArray.size() > 0 && index < profilePicArray.size())
                                {
                                    profilePicArray.set(index, newPhoto);
                                }
                                else
                                {
                                    profilePicArray.add(newPhoto);
                                }
                            }
                            // adding new photos onto user profile
                            else
                            {
                                // A slot that was empty when tapped (isReplacing false) appends,
                                // so the photo takes the next free position, which is the only
                                // empty slot with a listener. A filled slot that was not filled at
                                // load time replaces its own position when the list reaches it.
                                if (!isReplacing)
                                {
                                    profilePicArray.add(newPhoto);
                                }
                                else
                                {
                                    if (profilePicArray.size() > 0 && index < profilePicArray.size())
                                    {

                                        profilePicArray.set(index, newPhoto);
                                    }
                                    else
                                    {
                                        profilePicArray.add(newPhoto);
                                    }

                                }
                            }
                            // Redraws all four slots by the same rule as onCreate. The new photo's
                            // slot gets a remove button, and the slot after it becomes the add
                            // slot.
                            if (picViews != null && addPhotoButtons != null && removePhotoButtons != null)
                            {
                                for (int i = 0; i < picViews.length; i++)
                                {
                                    if (profilePicArray != null)
                                    {
                                        if (i >= profilePicArray.size())
                                        {
                                            if (i > profilePicArray.size())
                                            {
                                                picViews[i].setImageResource(R.color.bae_light_grey); // not show by default
                                                addPhotoButtons[i].setVisibility(View.INVISIBLE);
                                                removePhotoButtons[i].setVisibility(View.INVISIBLE);
                                            }
                                            else
                                            {
                                                picViews[i].setImageResource(R.color.bae_light_grey); // not show by default
                                                addPhotoButtons[i].setVisibility(View.VISIBLE);
                                                removePhotoButtons[i].setVisibility(View.INVISIBLE);
                                                picViews[i].setOnClickListener(new OnPhotoPickerClickListener(i));
                                            }
                                        }
                                        else
                                        {
                                            picViews[i].setOnClickListener(new OnPhotoPickerClickListener(i, false));
                                            if (imageLoader != null)
                                            {
                                                imageLoader.displayImage(profilePicArray.get(i).getUrl(), picViews[i], options);
                                            }
                                            addPhotoButtons[i].setVisibility(View.INVISIBLE);
                                            removePhotoButtons[i].setVisibility(View.VISIBLE);
                                        }
                                    }
                                    else
                                    {
                                        picViews[0].setImageResource(R.color.bae_light_grey);
                                        picViews[0].setOnClickListener(new OnPhotoPickerClickListener(i));
                                        addPhotoButtons[0].setVisibility(View.VISIBLE);
                                        removePhotoButtons[0].setVisibility(View.INVISIBLE);
                                    }

                                }

                            }

                        }
                        else
                        {
                            // Any upload failure shows the offline message, whatever the
                            // ParseException code.
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, EditProfileActivity.this);
                            Log.e("SavingNewPhoto", e.getCode() + ": " + e.getMessage());
                            Toast.makeText(EditProfileActivity.this,
                                    "Your device appears to be offline. Your new photo could not be uploaded. Please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            else
            {
                Toast.makeText(this, "Your device appears to be offline. Your new photo could not be uploaded. Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Removes the photo at index from the local list only; nothing is saved until
     * updateSuccessfully. ArrayList.remove shifts later photos down. Deleting index 0 of 3 moves
     * photos 1 and 2 into slots 0 and 1, slot 2 becomes the add slot and slot 3 stays hidden.
     */
    protected void deletePhotoFromArray(int index)
    {
        if (profilePicArray == null)
        {
            profilePicArray = new ArrayList<ParseFile>();
        }

        // Negative indices, such as -1 for the primary picture, are skipped.
        if (index >= 0)
        {
            profilePicArray.remove(index);
        }
        if (picViews != null && addPhotoButtons != null && removePhotoButtons != null)
        {
            for (int i = 0; i < picViews.length; i++)
            {
                if (profilePicArray != null)
                {
                    if (i >= profilePicArray.size())
                    {
                        if (i > profilePicArray.size())
                        {
                            picViews[i].setImageResource(R.color.bae_light_grey); // not show by default
                            addPhotoButtons[i].setVisibility(View.INVISIBLE);
                            removePhotoButtons[i].setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            picViews[i].setImageResource(R.color.bae_light_grey); // not show by default
                            picViews[i].setOnClickListener(new OnPhotoPickerClickListener(i));
                            addPhotoButtons[i].setVisibility(View.VISIBLE);
                            removePhotoButtons[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        picViews[i].setOnClickListener(new OnPhotoPickerClickListener(i, false));
                        if (imageLoader != null)
                        {
                            imageLoader.displayImage(profilePicArray.get(i).getUrl(), picViews[i], options);
                        }
                        addPhotoButtons[i].setVisibility(View.INVISIBLE);
                        removePhotoButtons[i].setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    picViews[0].setImageResource(R.color.bae_light_grey);
                    picViews[0].setOnClickListener(new OnPhotoPickerClickListener(i));
                    addPhotoButtons[0].setVisibility(View.VISIBLE);
                    removePhotoButtons[0].setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    /**
     * Looks up the current user's ProfilePrivacy row for one field type (0, 1, 2 or 5 from the
     * switches), sets its showAsPublic, saves it and then broadcasts profileUpdated.
     * getFirstInBackground reports an error when no row matches, so a missing row is only logged
     * and never created.
     */
    protected void modifyProfilePrivacy(int type, final boolean showAsPublic)
    {
        ParseQuery<ProfilePrivacy> profilePrivacyParseQuery = ParseQuery.getQuery(ProfilePrivacy.class);
        profilePrivacyParseQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        profilePrivacyParseQuery.whereEqualTo("type", type);

        profilePrivacyParseQuery.getFirstInBackground(new GetCallback<ProfilePrivacy>()
        {
            @Override
            public void done(@NotNull final ProfilePrivacy profilePrivacy, @Nullable ParseException e)
            {
                if (e == null)
                {
                    Log.i("modifyProfilePrivacy", "successfully found profile privacy to modify: " + profilePrivacy.toString());
                    profilePrivacy.setShowAsPublic(showAsPublic);
                    profilePrivacy.saveInBackground(new SaveCallback()
                    {
                        @Override
                        public void done(@Nullable ParseException e)
                        {
                            if (e == null)
                            {
                                Log.i("saveChangedProfileInfo", "successfully modified profile privacy: " + profilePrivacy.toString());
                                Log.i(TAG, "Successfully pinned profilePrivacy!");

                                sendProfileUpdateBroadcast();
                            }
                            else
                            {
                                Crashlytics.logException(e);
                                ParseErrorHandler.handleParseError(e, EditProfileActivity.this);
                                Utils.logParseError("saveChangedProfileInfo", e);
                            }
                        }
                    });
                }
                else
                {
                    Crashlytics.logException(e);
                    Utils.logParseError("modifyProfilePrivacy", e);
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // The flag is raised before super.onBackPressed, so onWindowFocusChanged already sees it
        // when the window then loses focus.
        ActiveActivitiesTracker.isBackPressed = true;
        Log.d(TAG, "onBackPressed " + ActiveActivitiesTracker.isBackPressed + getLocalClassName());
        // super.onBackPressed finishes the activity before updateSuccessfully runs, so the save
        // and its progress dialog start on a finishing activity. displayDialog catches any
        // IllegalStateException from showing the dialog at that point.
        super.onBackPressed();

        /** Save changes made */
        updateSuccessfully();
    }

    /**
     * Sends an implicit broadcast with action "profileUpdated" and no extras. It goes out after
     * each privacy change and after each successful save.
     */
    public void sendProfileUpdateBroadcast()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("profileUpdated");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Puts the pictures and about text on the current user, then saves. Files must be saved before
     * the user that points to them. When any file is dirty, ParseFileSaveAllTask saves them first
     * and the user save starts from its callback; otherwise the user is saved directly. On
     * success, args goes back with RESULT_OK, profileUpdated is broadcast and the activity
     * finishes. On failure, a toast asks the user to retry.
     */
    public void updateSuccessfully()
    {
        // The progress dialog is created once and reused on later attempts.
        if (baeProgressBar == null)
        {
            baeProgressBar = BaeDialogFragment.newInstance(BaeDialogFragment.DIALOG_LOADING_SCREEN);
        }
        displayDialog(baeProgressBar);

        final Intent i = new Intent();
        if (currentUser != null)
        {
            // storing the path name and url of the image stored online so
            // path name has to be be the name of online file
            // image file name has to be url
            if (profilePicture != null)
            {
                currentUser.put("profilePicture", profilePicture);
            }

            if (profilePicArray != null)
            {
                currentUser.put("profilePictures", profilePicArray);
            }

            final String about = aboutEditText.getText().toString();
            currentUser.put("about", about);

            // The primary picture comes first, then the grid pictures in slot order. The primary
            // entry is null when the user has none.
            final ArrayList<ParseFile> pics = new ArrayList<ParseFile>();
            pics.add(profilePicture);
            pics.addAll(profilePicArray);

            // isDirty means a file still needs saving; one such file is enough to take the
            // file-saving path.
            boolean fileNeedsSaving = false;
            for (ParseFile pic : pics)
            {
                if (pic != null && pic.isDirty())
                {
                    fileNeedsSaving = true;
                }
            }

            if (fileNeedsSaving)
            {
                // necessary to save files before applying SaveInBackground to user object
                Log.d(TAG, "About to save files before saving user!");
                ParseFileSaveAllTask task = new ParseFileSaveAllTask();
                // The task gets a single list holding [files, callback], because AsyncTask passes
                // one parameter type for all of its arguments.
                List<Object> params = Arrays.asList(new Object[]{pics, new SaveCallback()
                {
                    @Override
                    public void done(ParseException e)
                    {
                        if (e == null)
                        {
                            HashMap<String, Object> params = new HashMap<String, Object>();

                            if (profilePicture != null)
                            {
                                HashMap<String, String> profilePictureHashMap = new HashMap<String, String>();
                                profilePictureHashMap.put("__type", "File");
                                profilePictureHashMap.put("name", profilePicture.getName());
                                profilePictureHashMap.put("url", profilePicture.getUrl());

                                params.put("profilePicture", profilePictureHashMap);
                            }

                            ArrayList<HashMap<String, String>> profilePictureArrayOfHashMaps = new ArrayList<HashMap<String, String>>();

                            for (ParseFile p : profilePicArray)
                            {
                                HashMap<String, String> profilePictureHashMap = new HashMap<String, String>();
                                profilePictureHashMap.put("__type", "File");
                                profilePictureHashMap.put("name", p.getName());
                                profilePictureHashMap.put("url", p.getUrl());

                                profilePictureArrayOfHashMaps.add(profilePictureHashMap);
                            }

                            params.put("about", about);
                            params.put("profilePictures", profilePictureArrayOfHashMaps);

                            // Runs only after every file has saved, so the user's picture fields
                            // point at uploaded files.
                            currentUser.saveInBackground(new SaveCallback()
                            {
                                @Override
                                public void done(@Nullable ParseException e)
                                {
                                    // dismiss can throw IllegalStateException once the activity
                                    // state has been saved. It is logged here, and the result is
                                    // still handled.
                                    if (baeProgressBar != null)
                                    {
                                        try
                                        {
                                            baeProgressBar.dismiss();
                                        }
                                        catch (IllegalStateException e1)
                                        {
                                            Crashlytics.logException(e1);
                                            e1.printStackTrace();
                                        }
                                    }
                                    if (e == null)
                                    {
                                        // args carries back to the caller any privacy switch
                                        // changes made on this screen.
                                        i.putExtra("profile", args);
                                        setResult(RESULT_OK, i);
                                        sendProfileUpdateBroadcast();
                                        Log.d(TAG, "Successfully saved user eventually after saving files!");

                                        finish();
                                    }
                                    else
                                    {
                                        Crashlytics.logException(e);
                                        ParseErrorHandler.handleParseError(e, EditProfileActivity.this);
                                        Log.e("EditProfileActivity", "Tried to save user eventually after saving files: " + e.getCode() + ": " + e.getMessage());

                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(EditProfileActivity.this, "Error with saving user. Please try again.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else
                        {
                            // This branch runs on the AsyncTask's background thread, which is why
                            // the toast below is posted with runOnUiThread.
                            if (baeProgressBar != null)
                            {
                                try
                                {
                                    baeProgressBar.dismiss();
                                }
                                catch (IllegalStateException e1)
                                {
                                    Crashlytics.logException(e1);
                                    e1.printStackTrace();
                                }
                            }
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, EditProfileActivity.this);
                            Log.e("EditProfileActivity", "Tried to execute ParseFileSaveAllTask: " + e.getCode() + ": " + e.getMessage());

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(EditProfileActivity.this, "Error with saving pictures. Please try again.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }});
                // The files save on AsyncTask's background executor, and the callback fires from
                // that thread.
                task.execute(params);
            }
            else
            {
                Log.d(TAG, "About to save user without needing to save files!");
                currentUser.saveInBackground(new SaveCallback()
                {

                    @Override
                    public void done(@Nullable ParseException e)
                    {
                        if (baeProgressBar != null)
                        {
                            try
                            {
                                baeProgressBar.dismiss();
                            }
                            catch (IllegalStateException e1)
                            {
                                Crashlytics.logException(e1);
                                e1.printStackTrace();
                            }
                        }
                        if (e == null)
                        {
                            i.putExtra("profile", args);
                            setResult(RESULT_OK, i);
                            sendProfileUpdateBroadcast();
                            Log.d(TAG, "Successfully saved user eventually without needing to save files!");

                            finish();
                        }
                        else
                        {
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, EditProfileActivity.this);
                            Log.e(TAG, "Tried to save user eventually without needing to save files: " + e.getCode() + ": " + e.getMessage());
                            Toast.makeText(EditProfileActivity.this, "Error with saving user. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        }
    }

    /**
     * Returns RESULT_CANCELED with args extended by the load-time photo URLs ("edited_photos") and
     * the current primaryPhoto URL ("new_primary_photo"), then finishes. Without args, the result
     * Intent carries no extras.
     */
    public void updateFailed() {

        Intent i = new Intent();
        if (args != null)
        {
            args.putStringArrayList("edited_photos", photos);
            args.putString("new_primary_photo", primaryPhoto);
            i.putExtra("profile", args);
        }
        setResult(RESULT_CANCELED, i);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Send screen-view hit to Google Analytics
        String name = "Edit_Profile_Screen";
        Log.i(TAG, "Setting screen name: " + name);
        // Sends a Google Analytics screen view on every resume, so returning from the picker or
        // the crop counts again.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Hands the activity to LeakCanary's RefWatcher, which reports it if it is not collected,
        // then clears the view and image references.
        RefWatcher refWatcher = BaeApplication.getRefWatcher(this);
        refWatcher.watch(this);

        nameAndAge = null;
        currentCity = null;
        occupation = null;
        school = null;
        hometown = null;
        remaining_chars = null;
        aboutEditText = null;
        cityLayout = null;
        occupationLayout = null;
        schoolLayout = null;
        hometownLayout = null;

        if (picViews != null)
        {
            for (int i = 0; i < picViews.length; ++i)
            {
                ImageView imgView = picViews[i];
                // Clears the bitmap before dropping the view reference.
                imgView.setImageBitmap(null);
                picViews[i] = null;
            }
            picViews = null;
        }

        if (pickerLayouts != null)
        {
            for (int i = 0; i < pickerLayouts.length; ++i)
            {
                pickerLayouts[i] = null;
            }
            pickerLayouts = null;
        }

        if (addPhotoButtons != null)
        {
            for (int i = 0; i < addPhotoButtons.length; ++i)
            {
                ImageView imgView = addPhotoButtons[i];
                imgView.setImageBitmap(null);
                addPhotoButtons[i] = null;
            }
            addPhotoButtons = null;
        }

        if (removePhotoButtons != null)
        {
            for (int i = 0; i < removePhotoButtons.length; ++i)
            {
                ImageView imgView = removePhotoButtons[i];
                imgView.setImageBitmap(null);
                removePhotoButtons[i] = null;
            }
            removePhotoButtons = null;
        }


        if (photos != null)
        {
            photos.clear();
            photos = null;
        }

        primaryPhoto = null;
        imageLoader = null;
        options = null;
        profilePicture = null;

        if (profileImageView != null)
        {
            profileImageView.setImageBitmap(null);
        }

        baeProgressBar = null;
    }

    /**
     * The Facebook callback manager sees every result first, so login results reach the callback
     * registered in onCreate; ParseFacebookUtils gets them too, to finish a pending link. Only
     * RESULT_OK is handled. Requests 291 and 294 go to the image
     * chooser, whose onImageChosen starts the crop. The crop result carries the final file.
     * Anything else, including request 1 from chooseFacebookPhoto, is read as a newPhotoData
     * bundle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NotNull Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        // Cancelled or failed results of every kind, including a cancelled crop, are ignored.
        if (resultCode == RESULT_OK)
        {
            // 291: pick picture, 294: capture picture
            if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294))
            {
                // A recreated activity has no chooser. It is rebuilt from the saved chooserType
                // and filePath before submit is called.
                if (imageChooserManager == null)
                {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
            }
            else if (requestCode == Crop.REQUEST_CROP)
            {
                if (resultCode == RESULT_OK)
                {
                    // The crop output is the cache file "cropped" as a file: URI, which
                    // createPhotoParseFile can read. It goes to the slot in currentIndex, which
                    // onCreate restores after recreation.
                    String dataPath = Crop.getOutput(data).toString();
                    Log.i("cropped", "data: " + dataPath);

                    processNewPhoto(currentIndex, dataPath);
                }
            }
            else
            {

                try
                {
                    // Album chooser results carry a newPhotoData Bundle with index and path. If
                    // the Bundle is missing, the NullPointerException below is logged and the
                    // result is dropped.
                    Bundle newPhotoData = data.getBundleExtra("newPhotoData");

                    Log.i("data", data.toString());
                    int index = newPhotoData.getInt("index");
                    String path = newPhotoData.getString("path");
                    Log.i(TAG, "chosen photo was index " + index + " with path: " + path);

                    processNewPhoto(index, path);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

            }

        }
    }

    /**
     * Index -1 replaces the primary picture: the new file goes into profilePicture at once, is
     * uploaded if the device is online, and is shown once its URL exists. Any other index goes to
     * addPhotoToArray, with isReplacing true when the tapped slot held a photo.
     */
    public void processNewPhoto(int index, String path)
    {
        if (index == -1)
        {
            profilePicture = createPhotoParseFile("BaeProfilePic.jpg", path);

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // The network is checked after the file is built, so an offline attempt still leaves
            // profilePicture set to the new, unsaved file.
            if (netInfo != null && netInfo.isConnected()) {
                if (profilePicture != null) {
                    profilePicture.saveInBackground(new SaveCallback() {

                        @Override
                        public void done(@Nullable ParseException e) {
                            if (e == null) {
                                // The URL exists only after the upload, so the preview is loaded
                                // from the server copy.
                                primaryPhoto = profilePicture.getUrl();

                                if (imageLoader != null && profileImageView != null && primaryPhoto != null && primaryPhoto.length() > 0) {
                                    imageLoader.displayImage(primaryPhoto, profileImageView, options, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String s, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                            if (primaryAddPhoto == null) {

                                            } else {
                                                primaryAddPhoto.setVisibility(View.GONE);
                                            }

                                        }

                                        @Override
                                        public void onLoadingCancelled(String s, View view) {

                                        }
                                    });
                                }
                            } else {
                                Crashlytics.logException(e);
                                ParseErrorHandler.handleParseError(e, EditProfileActivity.this);
                                Log.e("SavingNewProfilePicture", e.getCode() + ": " + e.getMessage());
                                Toast.makeText(EditProfileActivity.this,
                                        "Your device appears to be offline. Your new photo could not be processed. Please try again later.",
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                }
            }
            else
            {
                Toast.makeText(this, "Your device appears to be offline. Your new photo could not be processed. Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            addPhotoToArray(index, path, !currentEmptySlotStatus);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens AlbumChooserActivity with the target slot in a newPhotoData Bundle. Its result returns
     * through the newPhotoData branch of onActivityResult, carrying index and path.
     */
    public void chooseFacebookPhoto() {
        Log.i(TAG, "Current Index is " + currentIndex);
        Intent albumChooser = new Intent(this,
                AlbumChooserActivity.class);
        Bundle data = new Bundle();
        data.putInt("index", currentIndex);
        albumChooser.putExtra("newPhotoData", data);
        startActivityForResult(albumChooser, Globals.CHOOSE_ALBUM);
    }

    /**
     * Method to display a dialog in the appropriate Fragment.
     *
     * @param id ID of the fragment we wish to create, display, and activate.
     */
    public void displayDialog(int id) {
        DialogFragment newFragment = BaeDialogFragment.newInstance(id);

        // show can throw IllegalStateException once the activity state has been saved; the
        // exception is logged instead.
        try {
            newFragment.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
            Log.d("Manual_Input", "dialog fragment is null: " + Boolean.toString(newFragment == null));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows an already built dialog under the same general tag; the reusable progress dialog uses
     * this overload.
     */
    public void displayDialog(DialogFragment newFragment) {
        try
        {
            newFragment.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
            Log.d("Manual_Input", "dialog fragment is null: " + Boolean.toString(newFragment == null));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Positive on the edit dialog of a filled slot opens the change dialog for the same
     * currentIndex. On the change dialog, all three permissions (camera, read storage and write
     * storage) are required before any source opens, even for the gallery or Facebook.
     */
    @Override
    public void onDialogPositiveClick(@NotNull BaeDialogFragment dialog) {
        Log.i(TAG, "detected positive dialog click!");
        switch (dialog.dialog_id) {
            case BaeDialogFragment.DIALOG_ID_BAE_EDIT_PICTURE:
                if (currentIndex != -1) {
                    displayDialog(BaeDialogFragment.DIALOG_ID_BAE_CHANGE_PICTURE);
                } else {
                    Log.e(TAG, "Current Index is " + currentIndex);
                }
                break;

            case BaeDialogFragment.DIALOG_ID_BAE_CHANGE_PICTURE:
                // Verify that all required permissions have been granted.
                if (ContextCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    switch (dialog.photo_type)
                    {
                        case BaeDialogFragment.ID_PHOTO_PICKER_FROM_CAMERA:
                            takePicture();
                            break;
                        case BaeDialogFragment.ID_PHOTO_PICKER_FROM_GALLERY:
                            chooseImage();
                            break;
                        case BaeDialogFragment.ID_PHOTO_PICKER_FROM_FB:
                            // A linked account that has user_photos, or that has no token to
                            // check, goes straight to the album chooser. Otherwise user_photos is
                            // requested, and on success the LoginManager callback from onCreate
                            // continues with chooseFacebookPhoto.
                            if (ParseFacebookUtils.isLinked(currentUser))
                            {
                                AccessToken token = AccessToken.getCurrentAccessToken();
                                Set<String> permissions = null;
                                if (token != null)
                                {
                                    permissions = token.getPermissions();
                                }
                                if (permissions == null || permissions.contains("user_photos"))
                                {
                                    chooseFacebookPhoto();
                                }
                                else
                                {
                                    /** Request permissions from Facebook to be able to read user's photos from it */
                                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos"));
                                }
                            }
                            else
                            {
                                // An unlinked user is first linked with the permissions in
                                // R.array.my_facebook_permissions; the same user_photos check then
                                // runs in the callback.
                                ParseFacebookUtils.linkWithReadPermissionsInBackground(currentUser, this, Arrays.asList(getResources().getStringArray(R.array.my_facebook_permissions)), new SaveCallback()
                                {

                                    @Override
                                    public void done(ParseException e)
                                    {
                                        if (e == null)
                                        {
                                            AccessToken token = AccessToken.getCurrentAccessToken();
                                            Set<String> permissions = null;
                                            if (token != null)
                                            {
                                                permissions = token.getPermissions();
                                            }
                                            if (permissions == null || permissions.contains("user_photos"))
                                            {
                                                chooseFacebookPhoto();
                                            }
                                            else
                                            {
                                                /** Request permissions from Facebook to be able to read user's photos from it */
                                                LoginManager.getInstance().logInWithReadPermissions(EditProfileActivity.this, Arrays.asList("user_photos"));
                                            }
                                        }
                                        else
                                        {
                                            Crashlytics.logException(e);
                                            e.printStackTrace();
                                            ParseErrorHandler.handleParseError(e, EditProfileActivity.this);
                                        }
                                    }

                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    // All three permissions are requested only when none of them needs a
                    // rationale; if any does, an explanation dialog is shown instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Globals.MY_PERMISSIONS_REQUEST_PHOTOS_FILES);
                    }
                    else
                    {
                        // Show dialog explaining why we need the permissions granted to access it.
                        displayDialog(BaeDialogFragment.DIALOG_ID_BAE_EXPLAIN_PHOTOS_FILES_PERMISSIONS);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only reports the outcome; the pick is not resumed, so the user has to tap the slot again.
     * Success needs exactly three results, all granted. A cancelled request gives empty arrays and
     * the refusal toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case Globals.MY_PERMISSIONS_REQUEST_PHOTOS_FILES:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
                {
                    // Access granted.
                    Toast.makeText(this, "You can now add photos to your Bae profile!", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Access was not granted.
                    Toast.makeText(this, "Without your permission, you won't be able to add photos to your Bae profile. :(", Toast.LENGTH_LONG).show();
                }

                break;
            }
        }
    }

    /**
     * Negative on the edit dialog deletes the photo at currentIndex from the local list; for the
     * primary picture (-1) it only logs.
     */
    @Override
    public void onDialogNegativeClick(@NotNull BaeDialogFragment dialog) {
        Log.i(TAG, "detected negative dialog click!");
        switch (dialog.dialog_id) {
            case BaeDialogFragment.DIALOG_ID_BAE_EDIT_PICTURE:
                if (currentIndex != -1) {
                    deletePhotoFromArray(currentIndex);
                } else {
                    Log.e(TAG, "Current Index is " + currentIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each slot gets its own listener holding that slot's index and whether the slot is empty. A
     * click copies both into the activity fields that the dialogs and processNewPhoto read later.
     * A filled slot opens the edit dialog; an empty slot or the primary picture opens the change
     * dialog.
     */
    private class OnPhotoPickerClickListener implements View.OnClickListener {
        int index = -1;
        boolean emptySlot = true;

        /**
         * Leaves index -1 and emptySlot true, the same values as the primary-picture listener.
         */
        public OnPhotoPickerClickListener() {

        }

        public OnPhotoPickerClickListener(int i) {
            index = i;
        }

        public OnPhotoPickerClickListener(int i, boolean isEmpty) {
            index = i;
            emptySlot = isEmpty;
        }

        @Override
        public void onClick(View v) {
            currentIndex = index;
            currentEmptySlotStatus = emptySlot;

            if (!currentEmptySlotStatus) {
                displayDialog(BaeDialogFragment.DIALOG_ID_BAE_EDIT_PICTURE);
            } else {
                displayDialog(BaeDialogFragment.DIALOG_ID_BAE_CHANGE_PICTURE);
            }
        }
    }

    /**
     * Starts the gallery pick with request code 291 and keeps the filePath returned by choose for
     * rebuilding the chooser after recreation. An IllegalArgumentException is only printed and
     * leaves isGettingPicture set. Other exceptions clear the flag and show their message through
     * onError.
     */
    private void chooseImage() {
        chooserType = 291;
        imageChooserManager = new ImageChooserManager(this,
                291, true);
        imageChooserManager.setImageChooserListener(this);
        try {
            ActiveActivitiesTracker.isGettingPicture = true;
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ActiveActivitiesTracker.isGettingPicture = false;
            onError(e.getMessage());
        }
    }

    /**
     * Same flow as chooseImage, using request code 294 for the camera.
     */
    private void takePicture() {
        chooserType = 294;
        imageChooserManager = new ImageChooserManager(this,
                294, true);
        imageChooserManager.setImageChooserListener(this);
        try {
            ActiveActivitiesTracker.isGettingPicture = true;
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ActiveActivitiesTracker.isGettingPicture = false;
            onError(e.getMessage());
        }
    }

    /**
     * Posted to the UI thread. It crops the full-size image, not the thumbnails, to a square
     * written to the cache file "cropped", replacing any earlier crop. The result comes back under
     * Crop.REQUEST_CROP.
     */
    @Override
    public void onImageChosen(final ChosenImage image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Chosen Image: O - " + image.getFilePathOriginal());
                Log.i(TAG, "Chosen Image: T - " + image.getFileThumbnail());
                Log.i(TAG, "Chosen Image: Ts - " + image.getFileThumbnailSmall());
                isActivityResultOver = true;
                originalFilePath = image.getFilePathOriginal();

                Uri source = Uri.fromFile(new File(originalFilePath));
                Uri outputUri = Uri.fromFile(new File(EditProfileActivity.this.getCacheDir(), "cropped"));

                ActiveActivitiesTracker.isGettingPicture = true;

                Crop.of(source, outputUri).asSquare().start(EditProfileActivity.this);
            }
        });
    }

    /**
     * Shows the chooser's error reason as a long toast, posted to the UI thread.
     */
    @Override
    public void onError(final String reason)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "OnError: " + reason);
                Toast.makeText(EditProfileActivity.this, reason, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Depends on chooserType and filePath as restored from the saved state. reinitialize points
     * the new manager at the pending file before onActivityResult calls submit.
     */
    private void reinitializeImageChooser()
    {
        imageChooserManager = new ImageChooserManager(this, this.chooserType, true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    /**
     * Static, so it holds no reference to the activity of its own; only the callback it is given
     * does. It expects params[0] as [List<ParseFile>, SaveCallback]. A list with fewer than two
     * entries is ignored, and then the callback never fires.
     */
    private static class ParseFileSaveAllTask extends AsyncTask<List<Object>, Void, Void>
    {
        @Override
        protected Void doInBackground(List<Object>... params)
        {
            if (params != null)
            {
                List<Object> parameters = params[0];
                if (parameters != null && parameters.size() >= 2)
                {
                    List<ParseFile> files = (List<ParseFile>)parameters.get(0);
                    SaveCallback callback = (SaveCallback)parameters.get(1);

                    boolean exceptionFree = true;
                    ParseFile file;
                    // Saves synchronously in list order and stops at the first failure. Files
                    // before the failure stay uploaded, done(e) is called once, and done(null) is
                    // skipped.
                    for (int i = 0; i < files.size(); ++i)
                    {
                        file = files.get(i);
                        try
                        {
                            file.save();
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                            // null is passed because this class has no activity to hand to the
                            // error handler.
                            ParseErrorHandler.handleParseError(e, null);
                            exceptionFree = false;
                            callback.done(e);
                            break;
                        }
                    }

                    if (exceptionFree)
                    {
                        callback.done(null);
                    }
                }
            }
            return null;
        }
    }
}
