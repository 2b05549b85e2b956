package com.selrivik.bae;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView counterpart of ParseQueryAdapter: runs the factory's query a page at a time and
 * keeps the loaded objects. Each row is inflated from the layout resource and shows the object's
 * id in its text view.
 */
public class ParseQueryRecyclerViewAdapter<T extends ParseObject> extends RecyclerView.Adapter<ParseQueryRecyclerViewAdapter.ViewHolder> {
    public static final String TAG = "ParseQueryRecyclerView";
    private static final int OBJECTS_PER_PAGE = 25;

    public interface QueryFactory<T extends ParseObject> {
        ParseQuery<T> create();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final QueryFactory<T> queryFactory;
    private final List<T> objects = new ArrayList<>();
    private int currentPage = 0;
    private int layoutResource = -1;
    private int textViewResource = -1;
    private int imageViewResource = -1;

    public ParseQueryRecyclerViewAdapter(Context context, QueryFactory<T> queryFactory) {
        this.queryFactory = queryFactory;
    }

    public void setLayout_resource(int layout_res) {
        layoutResource = layout_res;
    }

    public void setTextview_res(int t_res) {
        textViewResource = t_res;
    }

    public void setImageview_res(int img_res) {
        imageViewResource = img_res;
    }

    public int getCount() {
        return objects.size();
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Loads the first page again, replacing the loaded objects.
     */
    public void loadObjects() {
        loadPage(0, true);
    }

    public void loadNextPage() {
        loadPage(currentPage + 1, false);
    }

    private void loadPage(final int page, final boolean replace) {
        ParseQuery<T> query = queryFactory.create();
        query.setLimit(OBJECTS_PER_PAGE);
        query.setSkip(page * OBJECTS_PER_PAGE);
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> found, ParseException e) {
                if (e == null) {
                    if (replace) {
                        objects.clear();
                    }
                    objects.addAll(found);
                    currentPage = page;
                    notifyDataSetChanged();
                } else {
                    Log.e(TAG, "Tried to load page " + page + ": " + e.getCode() + ": " + e.getMessage());
                }
            }
        });
    }

    public void clear() {
        objects.clear();
        currentPage = 0;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResource, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView textView = (TextView) holder.itemView.findViewById(textViewResource);
        if (textView != null && position < objects.size()) {
            textView.setText(objects.get(position).getObjectId());
        }
    }
}
