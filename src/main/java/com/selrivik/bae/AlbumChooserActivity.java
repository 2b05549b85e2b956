/*
 * Lists the signed-in user's Facebook photo albums and hands the chosen one to
 * PhotoChooserActivity. onCreate binds the empty albumItems list to an AlbumListAdapter, then
 * getFacebookPhotoAlbums fills that list from a Graph API call and refreshes the adapter. Each
 * row's cover image is fetched lazily, with one Graph request per cover ID, and the result is
 * cached in the adapter's map. Tapping a row launches the photo chooser with the album ID and the
 * incoming newPhotoData bundle, and shows a loading spinner. An OK answer is passed straight back
 * to this activity's caller, and this activity then finishes.
 */
package com.selrivik.bae;

import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumChooserActivity extends ListActivity implements
        BaeDialogFragment.BaeDialogListener {

    public static String TAG = "AlbumChooserActivity";

    /*
    contains the different photo Album objects
      */
    ArrayList<RowItem> albumItems;
    /**
     * Extras bundle received under newPhotoData and forwarded unchanged to the photo chooser; it
     * is null when the launching intent carried none.
     */
    @Nullable
    Bundle args = null;

    //handles progress bars
    public BaeDialogFragment baeProgressBar = null;

    /*
    Base function of activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_chooser);

        /*
        gets objects out of instance
         */
        ImageLoader imageLoader = ImageLoader.getInstance();
        args = getIntent().getBundleExtra("newPhotoData");
        /*
        configures image settings
         */
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        /*
       Makes the list backing the album rows
         */
        albumItems = new ArrayList<>();

        /*
        adapter used for handling image list
         */
        final AlbumListAdapter adapter = new AlbumListAdapter(this, R.layout.album_item, R.id.album_name, R.id.album_count, R.id.album_icon, albumItems, imageLoader);

        // getFacebookPhotoAlbums appends to albumItems, the same list handed to this adapter, and
        // then calls notifyDataSetChanged on the adapter.
        setListAdapter(adapter);
        /*
      creates and sets item clicking functionality
       */
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // Only AlbumItem rows are ever added to albumItems in this class, and this cast
                // relies on that.
                AlbumItem clickedAlbum = (AlbumItem)adapter.getItem(position);
                Intent photoChooser = new Intent(AlbumChooserActivity.this, PhotoChooserActivity.class);
                // An album without an Album object leaves albumID out of the intent, but the photo
                // chooser is still started.
                if(clickedAlbum != null && clickedAlbum.getAlbum() != null){
                    photoChooser.putExtra("albumID", clickedAlbum.getAlbum().getID());
                }
                photoChooser.putExtra("newPhotoData", args);
                // The answer arrives in onActivityResult, which does not check the request code.
                startActivityForResult(photoChooser, Globals.CHOOSE_PHOTO, args);
                // The spinner is shown after the launch and is dismissed through
                // stopLoadingSpinner when the photo chooser answers, or from onDestroy.
                startLoadingSpinner();
            }
        });

        /*
        gets info. for albums
         */
        getFacebookPhotoAlbums();

        /**
         * gives user option to end album choosing and return to previous activity
         */
        TextView done = (TextView) findViewById(R.id.edit_profile_done_button);
        // Finishes with no result set, which Android reports to the caller as RESULT_CANCELED.
        done.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        stopLoadingSpinner();
        // Every answer closes the spinner. Only RESULT_OK forwards the chooser's data to this
        // activity's caller and closes the album list, so a cancelled pick returns the user to the
        // albums.
        if(resultCode == RESULT_OK){
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Base activity life-cycle functions - all signal analytics about app
     */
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
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Records focus for ActiveActivitiesTracker. When a focus loss follows a back press, the
        // back flag is cleared and focus is recorded as kept.
        ActiveActivitiesTracker.isWindowFocused = hasFocus;
        if(ActiveActivitiesTracker.isBackPressed && !hasFocus){
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }

    @Override
    public void onBackPressed(){
        // Raised before the default handling runs, so onWindowFocusChanged can see it when the
        // window then loses focus.
        ActiveActivitiesTracker.isBackPressed = true;
        Log.d(TAG, "onBackPressed " + ActiveActivitiesTracker.isBackPressed+ getLocalClassName());
        super.onBackPressed();
    }

    public void displayDialog(DialogFragment dialog){
        try{
            // show commits a fragment transaction, which throws IllegalStateException once the
            // activity's state has been saved. That exception is logged to Crashlytics instead of
            // crashing the activity.
            dialog.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
            Log.d("Manual_Input", "dialog fragment is null: " + Boolean.toString(dialog == null));

        }catch(java.lang.IllegalStateException error){
            error.printStackTrace();
            Crashlytics.logException( error );
        }
    }

    public void startLoadingSpinner(){
        // A single dialog instance is created lazily and reused for every later show and dismiss.
        if(baeProgressBar == null) {
            baeProgressBar = BaeDialogFragment.newInstance(BaeDialogFragment.DIALOG_LOADING_SCREEN_NEW);
        }
        displayDialog(baeProgressBar);
    }

    public void stopLoadingSpinner(){
        if(baeProgressBar != null){
            try{
                // Dismissing is attempted only while the dialog is added, and a state-loss
                // exception is logged rather than thrown.
                if(baeProgressBar.isAdded()){
                    baeProgressBar.dismiss();
                }
            }catch(IllegalStateException error){
                Crashlytics.logException(error);
                error.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy(){
        stopLoadingSpinner();
        Batch.onDestroy(this);
        super.onDestroy();
    }

    /*
   Handle positive answers from dialogBoxes
    */
    @Override
    public void onDialogPositiveClick(@NotNull BaeDialogFragment dialog) {
        Log.i(TAG, "detected positive dialog click!");
    }

    /*
    Handle negative answers from dialogBoxes
     */
    @Override
    public void onDialogNegativeClick(@NotNull BaeDialogFragment dialog) {
        Log.i(TAG, "detected negative dialog click!");
        int dialog_id = dialog.dialog_id;
    }

    /**
     * gets facebook photo albums
     */
    protected void getFacebookPhotoAlbums(){
        // Asks for the current access token's albums. The response is parsed only in the callback,
        // so albumItems stays empty until that callback runs.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/albums",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(@NotNull GraphResponse response) {
                        JSONObject jsonObject = response.getJSONObject();

                        try{
                            // If getJSONObject returns null or the data array is missing, the
                            // exception is caught below and the list is left unchanged.
                            JSONArray albums = jsonObject.getJSONArray("data");
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            Map<String, Album> albumMap = new HashMap<>();
                            for(int i = 0; i < albums.length(); i++){
                                JSONObject album = albums.getJSONObject(i);
                                Album currentAlbum = new Album();

                                // id and name are required. If either is missing, the break stops
                                // the whole loop, so that album and every later one are dropped
                                // while earlier ones stay listed. Example: of three albums where
                                // the second lacks a name, only the first is shown.
                                try{
                                    currentAlbum.setID(album.getString("id"));
                                    try{
                                        // A missing count falls back to 0, which the row shows as
                                        // "0 photos".
                                        currentAlbum.setCount(album.getInt("count"));
                                    }catch(JSONException error){
                                        error.printStackTrace();
                                        currentAlbum.setCount(0);
                                    }
                                    try{
                                        // A missing cover_photo leaves the cover unset, and the
                                        // album is still listed.
                                        currentAlbum.setCoverPhoto(album.getJSONObject("cover_photo").getString("id"));
                                    }catch(JSONException error){
                                        error.printStackTrace();
                                    }catch(NullPointerException error){
                                        error.printStackTrace();
                                    }
                                    currentAlbum.setName(album.getString("name"));
                                    currentAlbum.setUser(currentUser);
                                    albumMap.put(currentAlbum.getID(), currentAlbum);
                                    albumItems.add(new AlbumItem(currentAlbum));
                                    Log.i( "albums", currentAlbum.toString() + " with id " + currentAlbum.getID());
                                }
                                catch(JSONException error){
                                    error.printStackTrace();
                                    break;
                                }
                                catch(NullPointerException error){
                                    error.printStackTrace();
                                    break;
                                }
                            }
                        }catch(JSONException error){
                            error.printStackTrace();
                        }catch(NullPointerException error){
                            error.printStackTrace();
                        }
                        // Refreshes the list on every path, including after a parse failure, so
                        // albums added before the failure are still shown.
                        AlbumListAdapter adapter = (AlbumListAdapter)getListAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
        );

        Bundle params = new Bundle();
        // Limits the response to the four fields the callback reads.
        params.putString("fields", "id,name,count,cover_photo");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Album row adapter that keeps resolved cover URIs in coverIDtoPhotoMap, keyed by cover photo
     * ID. Once a cover's request has answered, later bindings of that cover reuse the stored URI
     * instead of asking the Graph API again.
     */
    public class AlbumListAdapter extends ImageAndTextAdapter{

        /**
         * Resource IDs of the name and count TextViews. A value of -1 means the row has no such
         * view, and getView then skips it.
         */
        int nameTextView;
        int photoAmountTextView;
        @Nullable ImageLoader imageLoader = null;
        @Nullable Map<String, String> coverIDtoPhotoMap = null;

        public AlbumListAdapter(Context context, int layout, int text, int photo_amount, int image, ArrayList<RowItem> objects, ImageLoader im_load) {
            super(context, layout, text, image, objects);
            nameTextView = text;
            photoAmountTextView = photo_amount;
            imageLoader = im_load;
            coverIDtoPhotoMap = new HashMap<>();
        }

        /**
         * gets Album cover photo
         */
        public void getAlbumCoverPhoto(final String coverID, final ImageView imageview, final DisplayImageOptions options, @NotNull final Map<String, String> coverIDtoPhotoMap){

            Bundle params = new Bundle();
            params.putString("fields", "picture");
            // The cover photo ID itself serves as the Graph path, and only its picture field is
            // requested.
            GraphRequest coverPhotoRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    coverID,
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(@NotNull GraphResponse response) {

                            try{
                                Log.i("CoverPhoto", response.getJSONObject().toString());
                                String coverUri = response.getJSONObject().getString("picture");
                                // The URI is cached even when the row view has been rebound since,
                                // so the next getView for this cover displays it directly.
                                coverIDtoPhotoMap.put(coverID, coverUri);
                                // A row view rebound to another album meanwhile is left alone.
                                if(imageLoader != null && coverID.equals(imageview.getTag())){
                                    imageLoader.displayImage(coverUri, imageview, options);
                                }

                            }catch(JSONException error){
                                error.printStackTrace();
                            }catch(NullPointerException error){
                                error.printStackTrace();
                            }
                        }
                    }
            );
            coverPhotoRequest.setParameters(params);
            coverPhotoRequest.executeAsync();
        }

        /*
       gets and fills view
     */
        @Override
        @Nullable
        public View getView(int position, @Nullable View convertView, ViewGroup parent){
            RoundedImageView imageView;
            TextView name = null;
            TextView photoAmount = null;
            LayoutInflater mInflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row view is reused, and a new one is inflated only when none is offered.
            if(convertView  == null){
                convertView = mInflater.inflate(layout_resource, null);
            }
            // mContext, layout_resource, imageview_res and items are inherited from
            // ImageAndTextAdapter.
            imageView = (RoundedImageView)convertView.findViewById(imageview_res);
            if(nameTextView != -1){name = (TextView)convertView.findViewById(nameTextView);}
            if(photoAmountTextView != -1){photoAmount = (TextView)convertView.findViewById(photoAmountTextView);}
            if(items != null){
                AlbumItem row = (AlbumItem)items.get(position);
                // The tag records which cover this view now belongs to, so the asynchronous
                // callback in getAlbumCoverPhoto can tell whether the view still shows that cover.
                imageView.setTag(row.getCoverID());
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .cacheOnDisk(true)
                        .build();
                // A row with an icon resource shows the icon. Otherwise the cover comes from the
                // cached URI, or from a new Graph request when the cache has none.
                if(row.getIcon() != -1) {
                    imageView.setImageResource(row.getIcon());
                }else if(coverIDtoPhotoMap != null){
                    String coverUri = coverIDtoPhotoMap.get(row.getCoverID());
                    if(coverUri == null){
                        getAlbumCoverPhoto(row.getCoverID(), imageView, options, coverIDtoPhotoMap);
                    }else if(imageLoader != null){
                        imageLoader.displayImage(coverUri, imageView, options);
                    }
                }
                if(name != null) {
                    name.setText(row.getName());
                }
                if(photoAmount != null) {
                    // getCount returns text, so an album with 12 photos reads "12 photos".
                    photoAmount.setText(row.getCount() + " photos");
                }
            }
            return convertView;
        }
    }

    /**
     * Row model wrapping an Album. Its name, count and cover ID are copied into strings at
     * construction, so later changes to the Album do not reach the row.
     */
    private class AlbumItem extends RowItem{
        @Nullable String name = null;
        @Nullable String count = null;
        @Nullable String cover = null;
        @Nullable Album album = null;

        public AlbumItem(@NotNull Album item){
            // String concatenation turns a null album name into the text "null" for the RowItem
            // label, while the name field below keeps the raw value.
            super(-1, "" + item.getName());
            album = item;
            name = album.getName();
            count = "" + album.getCount();
            cover = album.getCoverPhoto();
        }

        @Nullable
        public String getName(){
            return name;
        }

        @Nullable
        public String getCount(){
            return count;
        }

        @Nullable
        public String getCoverID(){
            return cover;
        }

        @Nullable
        public Album getAlbum(){
            return album;
        }
    }

}
