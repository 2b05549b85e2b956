/*
 * Binds swipe cards to views for a card stack. Each getView call reuses or inflates a card layout,
 * fills its name-and-age and mutual-friends text, and loads the profile picture only for the top
 * card (position 0). A card whose mutual-friends list is still null starts an asynchronous load.
 * The callback stores the list on the card, broadcasts it in an Intent, and writes the count into
 * the text view only if the view's tag still points at that card. The picture comes from one of
 * three places: a drawable resource, a non-empty file in the image loader's disk cache decoded
 * after layout, or a download through the loader while a progress spinner is shown. Cards below
 * the top keep their text but at alpha 0.
 */
package com.selrivik.bae;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Extends ImageAndTextAdapter, the source of mContext, items, layout_resource and imageview_res
 * used below. The superclass receives only the first text id, and the second is kept here.
 */
public class BaeSwipeAdapter extends ImageAndTextAdapter {
    /**
     * When this is null, getView loads no picture for the top card, not even a drawable icon,
     * because the check covers both paths.
     */
    @Nullable ImageLoader imageLoader = null;
    WeakReference<LruCache> mMemoryCacheRef = null;
    /**
     * Resource ids of the two text views. The value -1 means the layout has no such view, and
     * getView then leaves the matching TextView null and skips it.
     */
    int nameAndAgeTextView;
    int mutualFriendsTextView;

    /**
     * t_res goes both to the superclass and to nameAndAgeTextView. t_res2 is kept only in
     * mutualFriendsTextView.
     */
    public BaeSwipeAdapter (Context context, int layout_res, int t_res, int t_res2, int img_res, ArrayList<RowItem> rowItems, ImageLoader loader) {

        super(context, layout_res, t_res, img_res, rowItems);
        this.nameAndAgeTextView = t_res;
        this.mutualFriendsTextView = t_res2;
        this.imageLoader = loader;
    }

    /**
     * The cache is held through a weak reference, so this adapter does not keep it from being
     * garbage collected.
     */
    public void setMemoryCache (LruCache cache) {
        this.mMemoryCacheRef = new WeakReference<LruCache>(cache);
    }

    @Override
    @Nullable
    public View getView(final int position, @Nullable View convertView, ViewGroup parent) {
        ImageView imageView;
        TextView nameAndAge = null;
        TextView mutualFriends = null;

        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.d("LIST", "loading view for position " + position);

        // A recycled view still carries the previous card's text and alpha. The steps below
        // overwrite both for every position.
        if (convertView == null) {
            convertView = mInflater.inflate(layout_resource, parent, false);
        }

        imageView = (ImageView) convertView.findViewById(imageview_res);
        // The typeface is read from MainActivity, so mContext must be a MainActivity here or the
        // cast throws ClassCastException. The same holds for the mutual-friends view.
        if (nameAndAgeTextView != -1) {
            nameAndAge = (TextView) convertView.findViewById(nameAndAgeTextView);
            nameAndAge.setTypeface(((MainActivity) mContext).typeFace);
        }
        if (mutualFriendsTextView != -1) {
            mutualFriends = (TextView) convertView.findViewById(mutualFriendsTextView);
            mutualFriends.setTypeface(((MainActivity) mContext).typeFace);
        }

        if (items != null) {
            // Every element of items must be a BaeSwipeCard, or this cast throws
            // ClassCastException.
            final BaeSwipeCard row = (BaeSwipeCard)items.get(position);
            // The callback runs later. It writes into this view only while the view still shows
            // this card (its tag), since the list may have rebound it to another card meanwhile.
            final TextView mutualFriendsFinal = mutualFriends;
            // asynchronously load the mutual friends list if it isn't known yet
            if (row.mutualFriends == null) {
                // The list stays null while no load has succeeded, because the failure branch
                // below never sets it. So a later getView for the same card starts a new load.
                row.loadMutualFriends(
                        new FunctionCallback<List<HashMap<String, Object>>>() {
                            @Override
                            public void done(List<HashMap<String, Object>> mf, ParseException e) {
                                if (e == null) {
                                    // keep a copy of mutualFriends
                                    row.mutualFriends = mf;

                                    // Worked example: a list of size 1 gives "1 mutual friend",
                                    // size 3 gives "3 mutual friends", and an empty list gives "0
                                    // mutual friends".
                                    if (mf.size() == 1) {
                                        row.setMutual_friends(mf.size() + " mutual friend");
                                    } else {
                                        row.setMutual_friends(mf.size() + " mutual friends");
                                    }

                                    // The broadcast goes out on every successful load, even when
                                    // the text view has since been rebound. Receivers registered
                                    // for the action "loadedMutualFriends" get the list packed by
                                    // Utils.packageMutualFriends under the extra key
                                    // "mutualFriends".
                                    Intent loadedMutualFriends = new Intent();

                                    Log.i("BaeSwipeAdapter", "Found " + row.mutualFriends.size() + " mutual friends!");

                                    loadedMutualFriends.setAction("loadedMutualFriends");

                                    final Bundle packagedMutualFriends = Utils.packageMutualFriends(row.mutualFriends);
                                    loadedMutualFriends.putExtra("mutualFriends", packagedMutualFriends);
                                    mContext.sendBroadcast(loadedMutualFriends);

                                    // update the text view
                                    if (mutualFriendsFinal != null && mutualFriendsFinal.getTag() == row) {
                                        mutualFriendsFinal.setText(row.getMutual_friends());
                                    }

                                } else {
                                    // If the card has no user, the logged id stays empty, so the
                                    // log line can still be built without a null check.
                                    String id = "";
                                    if (row.getUser () != null) {
                                        id = row.getUser ().getObjectId();
                                    }
                                    Log.e("BaeSwipeAdapter", "Tried to load mutual friends with " + id +
                                            ": " + e.getCode() + ": " + e.getMessage());

                                    // The failure is reported to Crashlytics and ParseErrorHandler
                                    // and then shown as a zero count. row.mutualFriends stays
                                    // null, so the card retries on its next getView.
                                    Crashlytics.logException(e);
                                    ParseErrorHandler.handleParseError(e, mContext);
                                    row.setMutual_friends("0 mutual friends");

                                    if (mutualFriendsFinal != null && mutualFriendsFinal.getTag() == row) {
                                        mutualFriendsFinal.setText(row.getMutual_friends());
                                    }
                                }
                            }
                        }
                );
            }

            // RGB_565 keeps 2 bytes per pixel instead of the 4 of ARGB_8888, which halves decoded
            // bitmap memory. EXACTLY scales to the target view's size. cacheOnDisk stores
            // downloads in the disk cache that the branch below reads on later calls.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .build();

            // load up the image for the primary card
            if (position == 0) {
                // The spinner is found by a fixed id and may be missing from the layout, so every
                // use of it below is null-checked.
                final View circularProgressBar = convertView.findViewById(R.id.bae_circular_progress_bar);

                if (imageLoader != null) {
                    // check to see if resource
                    if (row.getIcon() != -1) {
                        // A drawable icon id other than -1 takes precedence over the URL. It needs
                        // no loading, so the spinner is hidden at once.
                        imageView.setImageResource(row.getIcon());
                        if (circularProgressBar != null) {
                            circularProgressBar.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // The disk cache is read from the ImageLoader singleton rather than from
                        // the imageLoader field used for downloads.
                        DiskCache cache = ImageLoader.getInstance().getDiskCache();

                        // Fall back to the regular image loader if reading
                        // the disk cache throws a NullPointerException
                        try {
                            // The cached file is used only when there is a cache, the card has a
                            // URL and the cache holds a file for it. Otherwise the else branch
                            // downloads through imageLoader.
                            if (cache != null && row.getUrl() != null &&
                                    cache.get(row.getUrl()) != null) {

                                File file = cache.get(row.getUrl());
                                boolean empty = false;

                                final Uri uri = Uri.fromFile(file);
                                // A cached file that no longer exists or is zero bytes long counts
                                // as empty. It is fetched again through the loader instead of
                                // being decoded.
                                if (!file.exists() || file.length() == 0) {
                                    empty = true;
                                }

                                if (!empty) {
                                    // decode the cached file once the view has been measured
                                    ViewTreeObserver vto = imageView.getViewTreeObserver();
                                    // onGlobalLayout can fire on many layout passes. The listener
                                    // does nothing while the measured width is still 0 and
                                    // unregisters itself right after the first decode, so the file
                                    // is decoded once per getView.
                                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                    {
                                        @Override
                                        public void onGlobalLayout()
                                        {
                                            if (imageView != null && imageView.getMeasuredWidth() > 0) {
                                                int finalHeight = imageView.getMeasuredHeight();
                                                int finalWidth = imageView.getMeasuredWidth();
                                                Log.e("hilength", "Height: " + finalHeight + " Width: " + finalWidth);

                                                imageView.setImageBitmap(Utils.decodeImageUriCrop(uri, imageView));
                                                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            }
                                        }
                                    });
                                } else {
                                    Log.d("BaeSwipeAdapter", "using regular display image since uri was empty!");
                                    // The loader shows the spinner when loading starts and hides
                                    // it on failure, completion or cancellation.
                                    imageLoader.displayImage(row.getUrl(), imageView, options, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                            if (circularProgressBar != null) {
                                                circularProgressBar.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                            if (circularProgressBar != null) {
                                                circularProgressBar.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            if (circularProgressBar != null) {
                                                circularProgressBar.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                            if (circularProgressBar != null) {
                                                circularProgressBar.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    });
                                }

                                // The loader's callbacks hide the spinner when they finish.
                                if (!empty && circularProgressBar != null) {
                                    // In the decode path the spinner is hidden right away, before
                                    // the layout listener has actually set the bitmap.
                                    circularProgressBar.setVisibility(View.INVISIBLE);
                                }

                                Log.i("BaeSwipeAdapter", "Loaded a profile picture from the regular display image after catch memory error!");
                            } else {
                                // No file is cached for this URL, so the picture is downloaded
                                // through imageLoader with the same spinner handling as the
                                // empty-file case.
                                imageLoader.displayImage(row.getUrl(), imageView, options, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        if (circularProgressBar != null) {
                                            circularProgressBar.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        if (circularProgressBar != null) {
                                            circularProgressBar.setVisibility(View.INVISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        if (circularProgressBar != null) {
                                            circularProgressBar.setVisibility(View.INVISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        if (circularProgressBar != null) {
                                            circularProgressBar.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            }
                        } catch (NullPointerException e) {
                            // Any NullPointerException raised inside the try, such as one from the
                            // cache lookup or the file checks, falls back to a plain download
                            // through imageLoader.
                            e.printStackTrace();

                            imageLoader.displayImage(row.getUrl(), imageView, options, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    if (circularProgressBar != null) {
                                        circularProgressBar.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    if (circularProgressBar != null) {
                                        circularProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (circularProgressBar != null) {
                                        circularProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    if (circularProgressBar != null) {
                                        circularProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            // load up everything else
            if (nameAndAge != null) {
                // Only the top card shows its name and age at alpha 1. Cards below get the same
                // text at alpha 0. Both branches make the view visible again in case a recycled
                // view was hidden.
                nameAndAge.setText(row.getName_and_age());

                if (position == 0) {
                    convertView.setVisibility(View.VISIBLE);
                    nameAndAge.setAlpha(1.0f);
                    Log.i("BaeSwipeCard", "resetting nameAndAge to 1 alpha!");
                } else {
                    convertView.setVisibility(View.VISIBLE);
                    nameAndAge.setAlpha(0.0f);
                    Log.i("BaeSwipeCard", "resetting nameAndAge to 0 alpha!");
                }
            }

            if (mutualFriends != null) {
                // The tag is what lets the pending mutual-friends callback confirm this view still
                // shows this card. If the callback already ran before this point, its tag check
                // failed, but this line reads the updated count from the card anyway.
                mutualFriends.setTag(row);
                mutualFriends.setText(row.getMutual_friends());

                if (position == 0) {
                    // Same rule as name and age: opaque on the top card, transparent on every card
                    // below.
                    mutualFriends.setAlpha(1.0f);
                    Log.i("BaeSwipeCard", "resetting mutual friends to 1 alpha!");
                } else {
                    mutualFriends.setAlpha(0.0f);
                    Log.i("BaeSwipeCard", "resetting mutual friends to 0 alpha!");
                }
            }
        }

        // Never null at this point, since a missing convertView was inflated above.
        return convertView;
    }
}
