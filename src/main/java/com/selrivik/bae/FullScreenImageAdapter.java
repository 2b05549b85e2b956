/*
 * Supplies the pages of a full-screen image pager, one zoomable image per entry in the path list
 * the activity passes in. For each page it inflates a layout, then looks the path up in the image
 * loader's disk cache: a non-empty cached file is decoded only after the view has been measured,
 * while a missing, empty or uncached entry is handed to the image loader to display. Tapping an
 * image finishes the hosting activity. Each page's root layout is both the view added to the
 * container and the key object the pager tracks.
 */
package com.selrivik.bae;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.selrivik.bae.view.TouchImageView;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class FullScreenImageAdapter extends PagerAdapter {

	private Activity _activity;
	private ArrayList<String> _imagePaths;
	private LayoutInflater inflater;

	// constructor
	public FullScreenImageAdapter(Activity activity,ArrayList<String> imagePaths) {
		this._activity = activity;
		this._imagePaths = imagePaths;
	}


	@Override
	public int getCount() {
		// The list reference from the constructor is kept as is, so items added to it later count
		// here.
		return this._imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object for each page is the inflated layout returned by instantiateItem, so the
		// two compare by identity.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with attachToRoot false so it can be added to the container
		// explicitly further down.
		View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
				false);

		final TouchImageView imgDisplay = (TouchImageView) viewLayout
				.findViewById(R.id.imgDisplay);

		if (_imagePaths != null) {

			// Getting modulus values to position the fullscreen gallery

			final String filePath = _imagePaths.get(position % _imagePaths.size());

			// The disk cache may be absent, so it is null-checked before any lookup.
			DiskCache cache = ImageLoader
					.getInstance().getDiskCache();

			// A cache hit needs a non-null cache, a non-empty path and a file stored under that
			// path as key; anything else goes to the else branch.
			if (cache != null && filePath != null && !filePath.equals("")
					&& cache.get(filePath) != null) {

				final File file = cache.get(filePath);

				final Uri uri = Uri.fromFile(file);

				boolean emptyFile = false;
				// A cache entry can point to a file that is gone or has zero bytes, and such a
				// file is not decoded.
				if (!file.exists() || file.length() == 0) {
					emptyFile = true;
				}

				if (!emptyFile) {
					// Decode the cached file once the view has been measured
					ViewTreeObserver vto = imgDisplay
							.getViewTreeObserver();
					// Before layout the measured width is 0, so decoding waits for a global layout
					// pass; passes with width 0 are ignored and the listener stays registered
					// until one succeeds.
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							if (imgDisplay != null
									&& imgDisplay.getMeasuredWidth() > 0) {
								int finalHeight = imgDisplay
										.getMeasuredHeight();
								int finalWidth = imgDisplay
										.getMeasuredWidth();

								Log.e("hilength", "Height: " + finalHeight
										+ " Width: " + finalWidth);

								// The cached file's URI and the target view are passed to the
								// decode, so it runs only once the view has a measured size.
								imgDisplay.setImageBitmap(Utils
										.decodeImageUriCrop(uri,
												imgDisplay));

								// The listener is removed after the first decode so later layout
								// passes do not decode the file again.
								imgDisplay
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}

						}

					});
				} else {
					// Cached file is empty, so fall back to the regular
					// image loader
					if (filePath != null && !filePath.equals("")) {
						// The image loader fetches the path itself when the cached copy cannot be
						// used.
						ImageLoader.getInstance().displayImage(
								filePath, imgDisplay);
					}
					Log.i("FullScreenImageAdapter",
							"Loading using regular display image since file was empty!");
				}
				// This message is logged for every cache hit, including the empty-file fallback.
				Log.i("FullScreenImageAdapter", "Loaded image from cache! ");
			}

			else {
				// Image is not in the disk cache, so use the regular
				// image loader
				if (filePath != null && !filePath.equals("")) {
					// Uncached paths go straight to the image loader, which loads asynchronously
					// into the view.
					ImageLoader.getInstance().displayImage(
							filePath, imgDisplay);
				}

			}

		} else {
			Log.d("FullScreenImageAdapter", "image paths were null!");
		}

		// A tap anywhere on the image closes the full-screen activity.
		imgDisplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// close this activity
				_activity.finish();
				Log.d("FullScreenImageAdapter",
						"imgDisplay closed full screen image activity!");
			}
		});

		container.addView(viewLayout);

		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast assumes the layout's root view is a RelativeLayout.
		container.removeView((RelativeLayout) object);
	}

}
