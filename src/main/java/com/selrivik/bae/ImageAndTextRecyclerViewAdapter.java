/*
 * Adapts a list of row items, each an icon resource and a title, to a RecyclerView, using the same
 * item storage and setters as the list-based image and text adapter. The type parameter lets a
 * subclass supply its own holder that extends the inner holder class. Holders look up their text
 * and image views by the ids stored in this adapter at the moment they are built, so those ids
 * must be set first. Binding copies the row's title and icon into whichever of the two views the
 * holder found.
 */
package com.selrivik.bae;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * The holder type is bounded by the inner holder, so onBindViewHolder can always read its textView
 * and imageView fields.
 */
public class ImageAndTextRecyclerViewAdapter<T extends ImageAndTextRecyclerViewAdapter.ImageAndTextViewHolder> extends RecyclerView.Adapter<T>{
    int layout_resource = -1;
    // The first word is the id of the textview to display the text
    // The second is for the id of the imageview to display the image
    // The third is for the id of the layout of the gridview to display the image and text
    int textview_res = -1;
    /**
     * Resource ids start at -1 until the constructor or a setter supplies them.
     */
    int imageview_res = -1;
    @Nullable
    ArrayList<RowItem> items = null;

    protected Context mContext;

    public ImageAndTextRecyclerViewAdapter() { }

    public ImageAndTextRecyclerViewAdapter(Context c)
    {
        mContext = c;
    }

    public ImageAndTextRecyclerViewAdapter(Context c, int layout_res, int t_res, int img_res, ArrayList<RowItem> i )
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
        // An empty list gives null rather than an index error; a non-empty list still range-checks
        // the position.
        return (items != null && items.size() > 0) ? items.get(position) : null;
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i("ImageAndTextViewHolder", "Called onCreateViewHolder");
        LayoutInflater.from(parent.getContext()).inflate(layout_resource, parent, false);
        return null;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        // Either view can be null when its id was not found in the row layout, so each is checked
        // before use.
        final TextView textView = holder.textView;
        ImageView imageView = holder.imageView;

        if ( items != null ) {
            RowItem row = items.get(position);
            // Null entries in the list are skipped and leave the holder's views as they were.
            if (row != null) {
                if (textView != null) {
                    textView.setText(row.getTitle());
                }

                if (imageView != null) {
                    imageView.setImageResource(row.getIcon());
                }
            }

        }
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        // The RecyclerView sizes itself from this count, which is 0 when no list is set.
        return (items != null) ? items.size() : 0;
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
     * The int argument selects the remove-by-index overload, so the item at that position is
     * removed; an out-of-range index throws.
     */
    public void removeItem ( int i )
    {
        if ( items != null ) {
            items.remove(i);
        }
    }

    /**
     * Clearing empties the list in place, so a caller holding the same list also sees it empty.
     */
    public void clear() {
        if ( items != null ) {
            items.clear();
        }
    }

    /**
     * The holder is an inner class, so it reads the adapter's current view ids when built;
     * changing the ids later leaves existing holders unchanged.
     */
    public class ImageAndTextViewHolder extends RecyclerView.ViewHolder {

        TextView textView = null;
        ImageView imageView = null;

        public ImageAndTextViewHolder(View itemView) {
            super(itemView);

            // An id that is not present in the row layout leaves the field null, and binding then
            // skips that view.
            textView = (TextView) itemView.findViewById(textview_res);
            imageView = (ImageView) itemView.findViewById(imageview_res);
        }
    }
}
