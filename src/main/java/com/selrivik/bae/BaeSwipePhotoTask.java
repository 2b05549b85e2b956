package com.selrivik.bae;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.List;

/**
 * This class is to be used as a task to load a user's pictures in the background from Parse while performing
 * a swipe operation. The pictures are loaded through the image loader ahead of time so as to
 * avoid any lag in the image being loaded.
 *
 * Be careful when using this method as any redundant use could cause a massive drain in bandwidth and resources.
 *
 */
public class BaeSwipePhotoTask extends AsyncTask<Object,Void,Void> {
    ImageLoader imageLoader = null;
    DisplayImageOptions options = null;
    ImageView imageView = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        imageLoader = ImageLoader.getInstance();

        // Built on the UI thread before doInBackground runs. RGB_565 stores 2 bytes per pixel, so
        // a 1000x1000 picture logs 2,000,000 / 1024 = 1953 KB (integer division).
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnFail(R.drawable.bae_default_profile_icon)
                .showImageOnLoading(R.drawable.bae_default_profile_icon)
                .cacheOnDisk(true)
                .build();

    }

    @Override
    protected Void doInBackground(Object... params) {
        // params[0] must be a ParseUser (null skips all loading) and params[1] an ImageView; any
        // other type throws ClassCastException here.
        ParseUser user = (ParseUser) params[0];
        imageView = (ImageView) params[1];

        if (user != null) {
            ParseFile profilePic = user.getParseFile("profilePicture");
            List<ParseFile> profilePics = user.getList("profilePictures");

            String url;
            Bitmap bmp;


            if (profilePic != null)
                if (profilePic.getUrl() != null) {
                    url = profilePic.getUrl();
                    // Blocks this background thread until the image is fetched. With cacheOnDisk
                    // set, the file stays in the disk cache for later display, so the bitmap is
                    // only logged and recycled.
                    bmp = imageLoader.loadImageSync(url, options);
                    if (bmp != null) {
                        Log.i("BaeSwipePhotoTask","Pic Size: " + bmp.getByteCount() / 1024 + " KB");
                        bmp.recycle();
                    }
                }

            if (profilePics != null) {
                // Each entry of profilePictures is handled like profilePicture; null entries and
                // entries without a URL are skipped.
                for(int i = 0; i < profilePics.size(); i++) {
                    ParseFile pic = profilePics.get(i);
                    if (pic != null)
                        if (pic.getUrl() != null) {
                            url = pic.getUrl();
                            bmp = imageLoader.loadImageSync(url, options);
                            if (bmp != null) {
                                Log.i("BaeSwipePhotoTask","Pic Size: " + bmp.getByteCount() / 1024 + " KB");
                                bmp.recycle();
                            }
                        }

                }
            }

            Log.i("BaeSwipePhotoTask","Loaded images for " + user.getObjectId());
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Runs on the UI thread after loading. It clears the view's bitmap and drops the reference
        // so the task no longer holds the view.
        imageView.setImageBitmap(null);
        imageView = null;

    }
}
