/*
 * Binds MutualFriend rows into a RecyclerView. Each row shows the friend's first name, either a
 * fixed icon resource or the picture URL loaded through the supplied Universal Image Loader, and
 * an indicator image shown only when the friend has an id. The view holder adds that indicator to
 * the base image-and-text holder. Binding checks each view for null, so layouts that lack one
 * still bind.
 */
package com.selrivik.bae;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class MutualFriendAdapter extends ImageAndTextRecyclerViewAdapter<MutualFriendAdapter.MutualFriendViewHolder> {
	int nameTextView;

    @Nullable ImageLoader imageLoader = null;

	
	/**
	 * t_res is kept as nameTextView as well as passed to the base class. A null imageLoader leaves
	 * the image view untouched on every bind.
	 */
	public MutualFriendAdapter(Context c, int layout_res, int t_res, int img_res, ArrayList<RowItem> items_arg, ImageLoader imageLoader){
		super(c, layout_res, t_res, img_res, items_arg);
		nameTextView = t_res;
        this.imageLoader = imageLoader;
	}

    @Override
    public MutualFriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Log.i("ImageAndTextViewHolder", "Called onCreateViewHolder");
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself; the
        // layout comes from the layout_resource given at construction.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(this.layout_resource, viewGroup, false);
        return new MutualFriendViewHolder(v);
    }
	@Override
	public void onBindViewHolder(MutualFriendViewHolder vh, int position) {

        Log.i("BaeSwipeCardActivity", "Called onBindViewHolder with position " + position);

        TextView textView = vh.textView;
        ImageView imageView = vh.imageView;
        ImageView baeFriendIndicatorImageView = vh.baeFriendIndicator;

		if (items != null) {
			// Every item must be a MutualFriend, since this cast fails for any other RowItem in
			// the list.
			MutualFriend row = (MutualFriend) items.get(position);
			if (row != null) {
                if (textView != null) {
                    textView.setText(row.getName());
                }

                if (imageLoader != null && imageView != null) {
                    // An icon other than -1 is shown as a local resource. MutualFriend's
                    // constructors give RowItem -1, and for -1 the picture URL is loaded instead:
                    // decoded as RGB_565, scaled exactly to the view and cached on disk, with a
                    // circular progress drawable shown while loading.
                    if (row.getIcon() != -1) {
                        imageView.setImageResource(row.getIcon());
                    } else {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .showImageOnLoading(new CircularProgressDrawable.Builder(mContext)
                                        .colors(mContext.getResources().getIntArray(R.array.bae_progress_bar))
                                        .sweepSpeed(1f)
                                        .strokeWidth(20f)
                                        .style(CircularProgressDrawable.STYLE_ROUNDED)
                                        .build())
                                .cacheOnDisk(true)
                                .build();

                        imageLoader.displayImage(row.getPicture(), imageView, options);
                    }
                }

                // Visibility is set in both cases because recycled holders keep the state from
                // their previous row.
                if (row.getId() != null) {
                    if (baeFriendIndicatorImageView != null)
                        baeFriendIndicatorImageView.setVisibility(View.VISIBLE);
                } else {
                    if (baeFriendIndicatorImageView != null)
                        baeFriendIndicatorImageView.setVisibility(View.GONE);
                }
			}
		}
	}

    public class MutualFriendViewHolder extends ImageAndTextRecyclerViewAdapter.ImageAndTextViewHolder {
        ImageView baeFriendIndicator = null;

        public MutualFriendViewHolder(View v) {
            super(v);

            baeFriendIndicator = (ImageView) v.findViewById(R.id.bae_friend_indicator);
        }
    }
}
