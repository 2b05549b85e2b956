package com.selrivik.bae;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView counterpart of ParseQueryAdapter. Each row is inflated from the layout resource
 * and shows the object's id in its text view.
 */
public class ParseQueryRecyclerViewAdapter<T extends ParseObject> extends RecyclerView.Adapter<ParseQueryRecyclerViewAdapter.ViewHolder> {

    public interface QueryFactory<T extends ParseObject> {
        ParseQuery<T> create();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<T> objects = new ArrayList<>();
    private int layoutResource = -1;
    private int textViewResource = -1;

    public ParseQueryRecyclerViewAdapter(Context context, QueryFactory<T> queryFactory) {
    }

    public void setLayout_resource(int layout_res) {
        layoutResource = layout_res;
    }

    public void setTextview_res(int t_res) {
        textViewResource = t_res;
    }

    public void setImageview_res(int img_res) {
    }

    public int getCount() {
        return objects.size();
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public void clear() {
        objects.clear();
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
