/*
 * Shows the photos of one Facebook album in a grid, with each item built from the Graph "picture"
 * URL only. One request for "/{albumID}/photos" is made with no parameters. Its paging is not
 * read, so only the first returned page appears. Taps on items do nothing. The lifecycle callbacks
 * report to Batch, Apptentive and ActiveActivitiesTracker.
 */
package com.selrivik.bae;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.parse.ParseUser;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGridActivity extends FragmentActivity {

	public static final String TAG = "PhotoGridActivity";
	public static final String KEY_VIDEO_PATH = "keyVideoPath";
	private String albumID;
	private GridView grid;

	/**
	 * Item clicks are accepted and ignored.
	 */
	private final class MediaItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(
				final AdapterView<?> parent, final View view, final int position, final long id) {

		}
	}

	/**
	 * An adapter for binding data to the grid.
	 */
	private GridImageAdapter adapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gc_activity_grid);

		grid = (GridView) findViewById(R.id.gcGrid);

		// The starting intent must carry extras. The albumID becomes the Graph path.
		albumID = getIntent().getExtras().getString("albumID");
		if (this.albumID != null) {

		}

		// Shared with the adapter, and the request callback appends into it.
		ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();

		adapter = new GridImageAdapter(this, R.layout.photo_chooser_item, R.id.photo_chooser_item_pic, photoItems);

		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new MediaItemClickListener());

		getFacebookPhotosForAlbum(this.albumID, photoItems, adapter);

	}

	protected void getFacebookPhotosForAlbum(String albumID, @NotNull final ArrayList<PhotoItem> photoItems, @NotNull final GridImageAdapter adapter) {
		// Passes no parameters, so the fields come from whatever Graph returns by default, and no
		// later pages are requested.
		new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/" + albumID + "/photos",
				null,
				HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(@NotNull GraphResponse response) {
						/* handle the result */
						JSONObject jsonObject = response.getJSONObject();
						try {
							JSONArray photos = jsonObject.getJSONArray("data");

                            ParseUser.getCurrentUser();
							try {

								for (int i = 0; i < photos.length(); i++) {
									JSONObject photo = photos.getJSONObject(i);
									// Only the "picture" URL is kept, and id and source stay null.
									PhotoItem currentPhotoItem = new PhotoItem(photo.getString("picture"));
									photoItems.add(currentPhotoItem);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Placed after both try blocks, so the grid refreshes even when parsing
						// stopped partway, and shows whatever was added.
						adapter.notifyDataSetChanged();
					}
				}
		).executeAsync();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A focus loss that directly follows a back press is recorded as still focused, and the
		// back flag is cleared so this happens once.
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

	/**
	 * Unlike PhotoChooserActivity, this does not reset ActiveActivitiesTracker.isGettingPicture.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Batch.onStart(this);
		Apptentive.onStart(this);
		ActiveActivitiesTracker.activityStarted(this);
	}

	@Override
	protected void onStop() {
		Batch.onStop(this);
		super.onStop();
		Apptentive.onStop(this);
		ActiveActivitiesTracker.activityStopped(this);
	}

	@Override
	protected void onDestroy() {
		Batch.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Batch.onNewIntent(this, intent);
		super.onNewIntent(intent);
	}
}
