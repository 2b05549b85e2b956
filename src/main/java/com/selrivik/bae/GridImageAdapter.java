/*
 * Backs a grid of rounded photo thumbnails from a list of photo items, each carrying a URI. The
 * layout id and image view id must be set through the full constructor or the setters before the
 * first getView, because getView inflates the layout and finds the image view by those ids. Each
 * cell becomes a square a third of the grid's width and is filled by the image loader with disk
 * caching. Items can be replaced as a whole or appended one at a time.
 */
package com.selrivik.bae;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GridImageAdapter extends BaseAdapter {
    /**
     * Resource ids start at -1, meaning unset, until the constructor or a setter supplies them.
     */
    int layout_resource = -1;
    int imageview_res = -1;
    @Nullable
    ArrayList<PhotoItem> items = null;

    /**
     * The context is used only to obtain the layout inflater in getView.
     */
    protected Context mContext;

    public GridImageAdapter() { }

    public GridImageAdapter(Context c)
    {
        mContext = c;
    }

    public GridImageAdapter(Context c, int layout_res, int img_res, ArrayList<PhotoItem> i )
    {
        mContext = c;
        layout_resource = layout_res;
        imageview_res = img_res;
        items = i;
    }

    public int getCount() {
        return (items != null) ? items.size() : -1;
    }

    @Nullable
    public Object getItem(int position) {
        // The position is not range-checked here; the list throws for an index out of range.
        return (items != null) ? items.get(position) : null;
    }

    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    public void setLayout_resource ( int layout_res )
    {
        layout_resource = layout_res;
    }

    public void setImageview_res ( int img_res )
    {
        imageview_res = img_res;
    }

    public void setItems ( ArrayList<PhotoItem> i )
    {
        items = i;
    }

    /**
     * The first added item creates the list when none is set yet.
     */
    public void addItem ( PhotoItem i )
    {
        if ( items != null ) {
            items.add(i);
        }
        else
        {
            items = new ArrayList<PhotoItem>();
            items.add(i);
        }
    }

    // create a new ImageView for each item referenced by the Adapter
    @Nullable
    public View getView(int position, @Nullable View convertView, @NotNull ViewGroup parent) {

        // A recycled view is reused as is, and a new layout is inflated only when none is offered.
        if ( convertView == null )
        {
            LayoutInflater mInflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout's root parameters are not applied from
            // a parent.
            convertView = mInflater.inflate(layout_resource, null);

        }

        // The cell is then sized to a third of the parent's width with integer division, so a 900
        // px grid gives 300 by 300 and a 1000 px grid gives 333 by 333.
        RoundedImageView imageView = (RoundedImageView)convertView.findViewById(imageview_res);

        // initialize some attributes
        imageView.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth()/3, parent.getWidth()/3));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(5, 5, 5, 5);
        ImageLoader imageLoader = ImageLoader.getInstance();

        // RGB_565 stores 2 bytes per pixel, EXACTLY scales the decoded image to the view's size,
        // and cacheOnDisk keeps the download for later loads.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        if ( items != null ) {
            PhotoItem row = items.get(position);
            // The image loader fills the view asynchronously from the item's URI.
            imageLoader.displayImage(row.getUri(), imageView, options);
        }

        return imageView;
    }
}
