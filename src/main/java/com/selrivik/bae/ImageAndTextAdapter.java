/*
 * Backs a list or grid of rows, each showing an icon resource and, optionally, a title from a row
 * item. The layout, text view and image view ids come from the full constructor or the setters and
 * must be set before getView runs. In getView the title text uses the typeface held by the hosting
 * MainActivity, and the icon is given a fixed 300 by 500 size, centered inside. Items can be
 * replaced, appended, removed by position or cleared in place.
 */
package com.selrivik.bae;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class ImageAndTextAdapter extends BaseAdapter {
    /**
     * Each resource id starts at -1 until set; a text view id of -1 means rows show no title.
     */
    int layout_resource = -1;
    // The first word is the id of the textview to display the text
    // The second is for the id of the imageview to display the image
    // The third is for the id of the layout of the gridview to display the image and text
    int textview_res = -1;
    int imageview_res = -1;
    @Nullable
    ArrayList<RowItem> items = null;

    /**
     * The context serves both to inflate rows and, cast to MainActivity, to supply the title
     * typeface.
     */
    protected Context mContext;

    public ImageAndTextAdapter() { }

    public ImageAndTextAdapter(Context c)
    {
        mContext = c;
    }

    public ImageAndTextAdapter(Context c, int layout_res, int t_res, int img_res, ArrayList<RowItem> i )
    {
        mContext = c;
        layout_resource = layout_res;
        textview_res = t_res;
        imageview_res = img_res;
        items = i;
    }

    public int getCount() {
        return (items != null) ? items.size() : -1;
    }

    @Nullable
    public Object getItem(int position) {
        // An empty list gives null rather than an index error; on a non-empty list an out-of-range
        // position still throws.
        return (items != null && items.size() > 0) ? items.get(position) : null;
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public void setLayout_resource ( int layout_res )
    {
        layout_resource = layout_res;
    }

    public void setTextview_res ( int t_res )
    {
        textview_res = t_res;
    }

    public void setImageview_res ( int img_res )
    {
        imageview_res = img_res;
    }

    public void setItems ( ArrayList<RowItem> i )
    {
        items = i;
    }

    /**
     * The first added item creates the list when none is set yet.
     */
    public void addItem ( RowItem i )
    {
        if ( items != null ) {
            items.add(i);
        }
        else
        {
            items = new ArrayList<RowItem>();
            items.add(i);
        }
    }

    /**
     * The int argument selects the remove-by-index overload, so this removes the row at that
     * position; an out-of-range index throws.
     */
    public void removeItem ( int i )
    {
        if ( items != null ) {
            items.remove(i);
        }
    }

    // create a new ImageView for each item referenced by the Adapter
    @Nullable
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        TextView txtTitle = null;

        // A recycled view is reused, and a new layout is inflated only when none is offered.
        if ( convertView == null )
        {
            LayoutInflater mInflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(layout_resource, null);

        }

        ImageView imageView = (ImageView)convertView.findViewById(imageview_res);

        // The title is looked up only when a text view id was set, so rows without one skip text
        // entirely.
        if ( textview_res != -1 ) {
            txtTitle = (TextView) convertView.findViewById(textview_res);
            // The context must be a MainActivity whenever a text view id is set, because its
            // typeface field is read through a cast.
            txtTitle.setTypeface(((MainActivity)mContext).typeFace);
        }

        // initialize some attributes
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(300,500));
        // Padding is cleared and the icon is centered inside the fixed box without being enlarged.
        imageView.setPadding(0, 0, 0, 0);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if ( items != null ) {
            RowItem row = items.get(position);
            // The row's icon is a drawable resource id, set directly with no image loader.
            imageView.setImageResource(row.getIcon());
            if ( txtTitle != null ) {
                txtTitle.setText(row.getTitle());
            }
        }

        return convertView;
    }

    /**
     * Clearing empties the list in place, so a caller holding the same list also sees it empty.
     */
    public void clear() {
        if ( items != null ) {
            items.clear();
        }
    }

}
