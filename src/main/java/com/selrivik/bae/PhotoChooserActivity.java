/*
 * Lists one Facebook album's photos in a grid and returns a square crop of the one the user taps.
 * Graph API pages of "/{albumID}/photos" are appended to a single list that the adapter also
 * holds, and each page calls notifyDataSetChanged. A tap downloads the photo's full "source" URL
 * to a temp file in a background task behind a loading dialog, then launches the square crop. The
 * crop result's path is added to the "newPhotoData" bundle, sent back as this activity's result,
 * and the activity finishes. Lifecycle callbacks also report to Batch, Apptentive and
 * ActiveActivitiesTracker.
 */
package com.selrivik.bae;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.parse.ParseUser;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both dialog callbacks only log.
 */
public class PhotoChooserActivity extends FragmentActivity implements BaeDialogFragment.BaeDialogListener {

    public static final String TAG = "PhotoChooserActivity";
    public static final String KEY_VIDEO_PATH = "keyVideoPath";
    private String albumID;
    private GridView grid;
    /**
     * Taken from the starting intent's "newPhotoData" extra. It receives "path" after a crop and
     * is returned with the result.
     */
    public Bundle args;
    public int REQUEST_CODE_CROP_PHOTO = 1;
    /**
     * Created on the first startLoadingSpinner and reused by later start and stop calls.
     */
    public BaeDialogFragment baeProgressBar = null;

    /**
     * An adapter for binding data to the grid.
     */
    private GridImageAdapter adapter;

    private TextView done;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_chooser);

        args = getIntent().getBundleExtra("newPhotoData");

        grid = (GridView) findViewById(R.id.gcGrid);

        // The starting intent must carry extras. The albumID becomes the Graph path
        // "/{albumID}/photos".
        albumID = getIntent().getExtras().getString("albumID");
        if (this.albumID != null) {}

        // The same list is given to the adapter and to the Graph callback, which appends each page
        // to it.
        ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();

        adapter = new GridImageAdapter(this, R.layout.photo_chooser_item, R.id.photo_chooser_item_pic, photoItems);

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new MediaItemClickListener());
        final Bundle params = new Bundle();
        // The "picture" field becomes each PhotoItem's uri, and "source" is the full image
        // downloaded on tap.
        params.putString("fields", "id,picture,source");

        done = (TextView) findViewById(R.id.edit_profile_done_button);
        // Done finishes without setting a result.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getFacebookPhotosForAlbum(this.albumID, photoItems, adapter, params);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
        Apptentive.onStop(this);
        ActiveActivitiesTracker.activityStopped(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
        Apptentive.onStart(this);
        ActiveActivitiesTracker.activityStarted(this);
        // Cleared whenever this activity starts again. onPostExecute sets it to true just before
        // the crop screen opens.
        ActiveActivitiesTracker.isGettingPicture = false;

    }

    /**
     * A focus loss that directly follows a back press is recorded as still focused, and the back
     * flag is cleared so this happens once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ActiveActivitiesTracker.isWindowFocused = hasFocus;
        if(ActiveActivitiesTracker.isBackPressed && !hasFocus) {
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }

    @Override
    public void onBackPressed() {
        ActiveActivitiesTracker.isBackPressed = true;
        Log.d(TAG, "onBackPressed " + ActiveActivitiesTracker.isBackPressed + this.getLocalClassName());
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed before the activity goes away.
        stopLoadingSpinner();
        Batch.onDestroy(this);
        super.onDestroy();
    }

    /**
     * Display the BAE progress bar
     */
    public void displayDialog( DialogFragment dialog )
    {
        try {
            // show throws IllegalStateException once the activity's state has been saved. That is
            // caught, printed and sent to Crashlytics.
            dialog.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
            Log.d("Manual_Input", "dialog fragment is null: " + Boolean.toString(dialog == null));
        }catch(IllegalStateException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    public void startLoadingSpinner() {
        if(baeProgressBar == null){
            baeProgressBar = BaeDialogFragment.newInstance(BaeDialogFragment.DIALOG_LOADING_SCREEN_NEW);
        }
        displayDialog(baeProgressBar);
    }

    public void stopLoadingSpinner() {
        if(baeProgressBar != null) {
            try {
                // Only an added dialog is dismissed. A dismiss after the state has been saved
                // throws and is only logged.
                if (baeProgressBar.isAdded()) {
                    baeProgressBar.dismiss();
                }
            }catch(IllegalStateException e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NotNull Intent result)
    {
        Log.d(TAG, "onActivityResult");
        // Other request codes, or a cancelled crop, are ignored, and the activity stays open.
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            Log.i("cropped", "data: " + Crop.getOutput(result).toString());
            // The path is the crop output Uri, the "cropped" file in the app cache dir chosen in
            // onPostExecute. The incoming result intent is reused to carry the bundle back.
            this.args.putString("path", Crop.getOutput(result).toString());
            result.putExtra("newPhotoData", this.args);
            setResult(resultCode, result);
            finish();
        }
    }

    @Override
    public void onDialogPositiveClick(@NotNull BaeDialogFragment dialog)
    {
        //fires on clicking Ok in the dialog
        Log.i(TAG, "detected positive dialog click!");
    }

    @Override
    public void onDialogNegativeClick(@NotNull BaeDialogFragment dialog)
    {
        //fires on clicking cancel in the dialog. Not all dialogs have cancel buttons...
        Log.i(TAG, "detected negative dialog click!");
        int dialog_id = dialog.dialog_id;
    }

    private final class MediaItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(
                final AdapterView<?> parent, final View view, final int position, final long id) {
            // Uses the full-size "source" URL, not the "picture" URL shown in the grid.
            String link = ((PhotoItem)adapter.getItem(position)).getSource();
            cropImage(link);
        }
    }

    private void cropImage(String link) {
        // Each tap starts a new background task.
        new PrepareFacebookPhotoForCropTask().execute(link);
    }

    public class PrepareFacebookPhotoForCropTask extends AsyncTask<String,Void,Uri>
    {

        @Override
        protected void onPreExecute() {
            startLoadingSpinner();
        }

        @Nullable
        @Override
        public Uri doInBackground(String... params) {

            Uri uri;

            try {
                //Create a URL for the desired page
                URL photoURL = new URL(params[0]);

                //Create a connection to that URL
                photoURL.openConnection();

                InputStream is = photoURL.openStream();
                // A 10 KB buffered stream, read below in 1 KB chunks.
                BufferedInputStream bis = new BufferedInputStream(is, 1024 * 10);

                File cacheDir = getCacheFolder(PhotoChooserActivity.this);

                // A fixed name, so each download overwrites the previous temp file.
                String filename = "BaeTempPic.jpg";
                File file = new File(cacheDir, filename);

                FileOutputStream output = new FileOutputStream(file);


                int next = -1;
                int received = 0;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, and only the bytes read in each pass are
                // written. For example, a 2500-byte image is written as 1024, 1024 and 452 bytes.
                while ((next = bis.read(buffer)) != -1) {
                    received += next;
                    output.write(buffer, 0, next);
                }
                output.close();
                bis.close();

                uri = Uri.fromFile(file);

            } catch (IOException e) {
                e.printStackTrace();
                uri = null;
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri source)
        {
            // The crop writes to a fixed "cropped" file in the app's internal cache, and each crop
            // replaces the previous one.
            Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));

            // A failed download has no source to crop.
            if (source == null) {
                stopLoadingSpinner();
                Toast.makeText(PhotoChooserActivity.this, "Error with downloading the photo. Please try again.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Set before the crop screen opens and cleared again in onStart.
            ActiveActivitiesTracker.isGettingPicture = true;

            stopLoadingSpinner();
            // asSquare forces a 1:1 crop. The result comes back to onActivityResult with
            // Crop.REQUEST_CROP.
            Crop.of(source, outputUri).asSquare().start(PhotoChooserActivity.this);
        }

        @Nullable
        public File getCacheFolder(@NotNull Context context) {
            File cacheFolder = null;

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheFolder = new File(Environment.getExternalStorageDirectory(), "cachefolder");
                if (!cacheFolder.isDirectory()) {
                    cacheFolder.mkdirs();
                }
            }

            if (cacheFolder == null || !cacheFolder.isDirectory()) {
                cacheFolder = context.getCacheDir();
            }

            return cacheFolder;
        }

        @Nullable
        public File getDataFolder(@NotNull Context context) {
            File dataFolder = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dataFolder = new File(Environment.getExternalStorageDirectory(),
                        "baeAppData");
                if (!dataFolder.isDirectory()) {
                    dataFolder.mkdirs();
                }
            }
            if (dataFolder == null || !dataFolder.isDirectory()) {
                dataFolder = context.getFilesDir();
            }
            return dataFolder;
        }
    }

    /**
     * Requests one page of album photos. The callback adds that page's items, then, if a "next"
     * link exists, calls itself with the page's "after" cursor, so pages arrive one by one and
     * each refreshes the grid.
     */
    protected void getFacebookPhotosForAlbum(String albumID, @NotNull final ArrayList<PhotoItem> photoItems, @NotNull final GridImageAdapter adapter, final Bundle params) {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + albumID + "/photos",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(@NotNull GraphResponse response) {
                        /* handle the result */
                        JSONObject photosObj = response.getJSONObject();
                        try {
                            JSONArray photos = photosObj.getJSONArray("data");

                            ParseUser.getCurrentUser();
                            try {

                                // Paging is read before the loop, so a response without a "paging"
                                // object adds none of its photos.
                                JSONObject photoPaging = photosObj.getJSONObject("paging");

                                for (int i = 0; i < photos.length(); i++) {
                                    JSONObject photo = photos.getJSONObject(i);
                                    // All three fields are required. A photo missing one ends the
                                    // page with a JSONException, skipping the rest of it and the
                                    // next-page request.
                                    PhotoItem currentPhotoItem = new PhotoItem(photo.getString("picture"), photo.getString("id"), photo.getString("source"));
                                    photoItems.add(currentPhotoItem);
                                }

                                // Request the next page of photos using the paging cursor
                                if (photoPaging.getString("next") != null) {
                                    // This line is reached only when "next" exists, because
                                    // getString throws rather than returning null, so the last
                                    // page ends through the catch. nextPageParams is the same Bundle
                                    // as params, so the cursor is written into params too.
                                    Bundle nextPageParams = params;
                                    if(nextPageParams == null)
                                    {
                                        nextPageParams = new Bundle();
                                    }
                                    // Overwrites any earlier "after" in the bundle with this
                                    // page's cursor, so each request asks for the page after the
                                    // last one received.
                                    nextPageParams.putString("after", photoPaging.getJSONObject("cursors").getString("after"));

                                    getFacebookPhotosForAlbum(albumID, photoItems, adapter, nextPageParams);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e)
                            {
                                e.printStackTrace();
                            }
                            // Runs even after a failure inside the inner try, so photos added
                            // before the failure are still shown. A response without "data" skips
                            // it.
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
        );
        // The same bundle was already passed to the constructor, and this sets it again.
        request.setParameters(params);
        request.executeAsync();
    }

}
