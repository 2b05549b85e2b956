/*
 * Shows one profile picture on a pager page and opens a full-screen viewer when the page is
 * tapped. The factory methods write the picture URI, placeholder resource, page index and user id
 * straight into fields before any view exists. onCreateView shows the placeholder first. If the
 * Universal Image Loader disk cache already holds a non-empty file for the URI, it waits for a
 * measured layout pass and decodes a cropped bitmap through Utils; otherwise it asks ImageLoader
 * to load the URI. setmUri can swap the picture while the view is alive, and onDestroyView
 * releases the views and hands them to LeakCanary.
 */
package com.selrivik.bae;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseImageView;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class ProfilePictureFragment extends Fragment {
    private static final String KEY_JSON = "ProfilePictureFragment:JSON";
    private static final String KEY_RES = "ProfilePictureFragment:Res";
    private static final String KEY_URI = "ProfilePictureFragment:Uri";
    private static final String KEY_USER = "ProfilePictureFragment:USER";
    private static final String KEY_FILE_INDEX = "ProfilePictureFragment:FILE_INDEX";

    /*
     * FOR FILE ACCESS
     */
    protected String mUri = "";
    protected WeakReference<LruCache> cacheRef = null;

    private JSONObject mJSON = null;
    /**
     * -1 means no placeholder resource; onCreateView only sets an image resource when this differs
     * from -1.
     */
    private int mRes = -1;
    /**
     * Page position sent as the "position" extra to FullScreenViewActivity; it stays -1 for
     * instances built without an index.
     */
    private int mIndex = -1;

    /**
     * Used only in log messages here.
     */
    private String mUserId = null;

    private View profilePicView = null;
    /**
     * Non-null only between onCreateView and onDestroyView, which is how setmUri tells whether a
     * view exists to load into.
     */
    private ParseImageView imageView = null;
    private ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;

    @NotNull
    public static ProfilePictureFragment newInstance(int res) {
        ProfilePictureFragment f = new ProfilePictureFragment();
        f.mRes = res;
        return f;
    }

    @NotNull
    public static ProfilePictureFragment newInstance(String uri, int res) {
        ProfilePictureFragment f = new ProfilePictureFragment();
        f.mRes = res;
        f.mUri = uri;
        return f;
    }

    public static ProfilePictureFragment newInstance(String uri, int index, int res) {
        ProfilePictureFragment f = new ProfilePictureFragment();
        f.mRes = res;
        f.mUri = uri;
        f.mIndex = index;
        return f;
    }

    /**
     * The variant the adapter uses; an empty uri or a res of -1 leaves the picture or the
     * placeholder unset.
     */
    public static ProfilePictureFragment newInstance(String uri, String id, int index, int res) {
        ProfilePictureFragment f = new ProfilePictureFragment();
        f.mRes = res;
        f.mUri = uri;
        f.mIndex = index;
        f.mUserId = id;
        return f;
    }

    public void setCacheRef(WeakReference<LruCache> ref) {
        cacheRef = ref;
    }


    /**
     * If the view already exists, the new URI is loaded at once; otherwise it is stored and picked
     * up by the next onCreateView. imageLoader is never cleared, so the imageView check is what
     * skips a destroyed view.
     */
    public void setmUri(String uri) {
        mUri = uri;

        if (imageView != null && imageLoader != null) {
            Log.i("ProfilePicFrag", "new mUri loaded: " + mUri);
            imageLoader.displayImage(mUri, imageView, options);
        }
    }

    public void setmRes(int res) {
        mRes = res;
    }

    public void setmUserId(String id) {
        mUserId = id;
    }

    public void setKeyFileIndex(int index) {
        mIndex = index;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ProfilePicFrag", "onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view itself.
        profilePicView = inflater.inflate(R.layout.profile_picture_layout, container, false);

        Log.d("ProfilePicFrag", "onCreateView");

        imageLoader = ImageLoader.getInstance();
        // RGB_565 stores 2 bytes per pixel instead of 4. cacheOnDisk keeps loaded files in the
        // disk cache, so a later onCreateView for the same URI can take the cache branch below.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();


        imageView = (ParseImageView) profilePicView.findViewById(R.id.profile_pic_imageView);

        // The placeholder is set first so something shows while the real picture loads.
        if (mRes != -1) {
            imageView.setImageResource(mRes);
        }

        DiskCache cache = ImageLoader.getInstance().getDiskCache();

        // A non-null File from the cache does not prove the file is usable, so existence and
        // length are checked next.
        if (cache != null && !mUri.equals("") && cache.get(mUri) != null) {
            final File file = cache.get(mUri);
            final Uri uri = Uri.fromFile(file);

            boolean emptyFile = false;
            if (!file.exists() ||
                    (file.length() == 0)) {
                emptyFile = true;
            }

            if (!emptyFile) {
                // Decoding waits for layout so the view passed to Utils.decodeImageUriCrop already
                // has a measured size.
                final ViewTreeObserver vto = imageView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {


                        // onGlobalLayout can fire before measurement or after onDestroyView has
                        // nulled imageView. The listener stays registered until a pass with width
                        // > 0, then removes itself, so the decode runs once.
                        if ((imageView != null) && (imageView.getMeasuredWidth() > 0)) {

                            final int finalHeight = imageView.getMeasuredHeight();
                            final int finalWidth = imageView.getMeasuredWidth();

                            Log.e("hilength", "Height: " + finalHeight + " Width: " + finalWidth);

                            imageView.setImageBitmap(Utils.decodeImageUriCrop(uri, imageView));

                            // The observer is fetched again rather than reusing vto, because a
                            // ViewTreeObserver can stop being alive after layout changes.
                            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                });
            } // end if !emptyFile
            else { // file empty
                // A missing or zero-length cached file falls back to ImageLoader, which can fetch
                // the URI again.
                if (!mUri.equals("")) {
                    imageLoader.displayImage(mUri, imageView, options);
                }
                Log.d("ProfilePicFrag", "Loaded image using regular display image because file was empty for user " + mUserId);
            }

            // Logged for both the cropped decode and the empty-file fallback.
            Log.i("ProfilePicFrag", "Loaded image from cache for user " + mUserId);
        }
        else { // uri not in disk cache, do regular display image
            // With an empty URI, only the placeholder, if any, is shown.
            if (!mUri.equals("")) {
                 imageLoader.displayImage(mUri, imageView, options);
            }

        }

        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("ProfilePictureFragment", "trying to show fullscreen!");
                // The viewer receives this page's index and the adapter's static URIS list, so the
                // index must match a position in that list.
                Intent i = new Intent(getActivity(), FullScreenViewActivity.class);
                i.putExtra("position", mIndex);
                i.putExtra("filePaths", ProfilePictureFragmentAdapter.URIS);
                startActivity(i);
            }
        });

        return profilePicView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The bitmap is cleared before unbinding so the view no longer references it.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

        MainActivity.unbindDrawables(imageView);
        MainActivity.unbindDrawables(profilePicView);

        // LeakCanary reports any watched object that is still reachable after garbage collection.
        RefWatcher refWatcher = BaeApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);
        refWatcher.watch(profilePicView);
        refWatcher.watch(imageView);

        // Nulling these makes setmUri skip loading and stops the fragment from holding views
        // across view recreation.
        profilePicView = null;
        imageView = null;

        Log.d("ProfilePicFrag", "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ProfilePicFrag", "onDestroy");
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d("ProfilePicFrag", "onSaveInstanceState");
    }
}
