/*
 * Stand-in for ParseUI widget's ParseQueryAdapter (com.parse:parseui-widget-android, whose only
 * served version lacks setInverted, getObjects and setObjects): a list adapter that shows the
 * results of a ParseQuery, one page at a time.
 */
package com.parse;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are the loaded objects in query order, or in reverse order when inverted. While the last
 * page was full, one more row, the next-page cell, follows the oldest loaded object: it is the
 * last row, or the first row when inverted. getItem returns null for it.
 */
public class ParseQueryAdapter<T extends ParseObject> extends BaseAdapter {

    public interface QueryFactory<T extends ParseObject> {
        ParseQuery<T> create();
    }

    public interface OnQueryLoadListener<T extends ParseObject> {
        void onLoading();

        void onLoaded(List<T> objects, Exception e);
    }

    private static final int VIEW_TYPE_OBJECT = 0;
    private static final int VIEW_TYPE_NEXT_PAGE = 1;

    private final Context context;
    private final QueryFactory<T> queryFactory;
    private final List<OnQueryLoadListener<T>> onQueryLoadListeners = new ArrayList<>();

    private List<T> objects = new ArrayList<>();
    private int objectsPerPage = 25;
    private int currentPage = 0;
    private boolean hasNextPage = false;
    private boolean inverted = false;
    private boolean loading = false;
    /**
     * Loading always starts on the first observer; the library's adapter can turn this off with
     * setAutoload, which this stub lacks.
     */
    private boolean autoloaded = false;
    // Raised by every load and by clear(); a result whose load is no longer the latest is dropped.
    private int loadGeneration = 0;

    public ParseQueryAdapter(Context context, QueryFactory<T> queryFactory) {
        this.context = context;
        this.queryFactory = queryFactory;
    }

    public Context getContext() {
        return context;
    }

    public void addOnQueryLoadListener(OnQueryLoadListener<T> listener) {
        onQueryLoadListeners.add(listener);
    }

    public void setObjectsPerPage(int objectsPerPage) {
        this.objectsPerPage = objectsPerPage;
    }

    /**
     * When inverted, the first loaded object (index 0 of getObjects()) is shown as the last row.
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * The loaded objects in query order. This is the adapter's own list, not a copy.
     */
    public List<T> getObjects() {
        return objects;
    }

    /**
     * Replaces the loaded objects. Observers are not notified.
     */
    public void setObjects(List<T> objects) {
        this.objects = objects;
    }

    /**
     * The first observer (usually the list view the adapter is set on) starts the first load.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (!autoloaded) {
            autoloaded = true;
            loadObjects();
        }
    }

    /**
     * Loads the first page again; its results replace the loaded objects.
     */
    public void loadObjects() {
        loadPage(0);
    }

    /**
     * Loads the page after the loaded ones and adds its objects, unless a load is running or the
     * last page was not full.
     */
    public void loadNextPage() {
        if (!loading && hasNextPage) {
            loadPage(currentPage + 1);
        }
    }

    /**
     * Drops the loaded objects and any load still running.
     */
    public void clear() {
        loadGeneration++;
        loading = false;
        objects.clear();
        currentPage = 0;
        hasNextPage = false;
        notifyDataSetChanged();
    }

    private void loadPage(final int page) {
        final int generation = ++loadGeneration;
        loading = true;
        for (OnQueryLoadListener<T> listener : new ArrayList<>(onQueryLoadListeners)) {
            listener.onLoading();
        }

        ParseQuery<T> query = queryFactory.create();
        // One object more than a page tells whether another page follows.
        query.setLimit(objectsPerPage + 1);
        query.setSkip(page * objectsPerPage);
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> found, ParseException e) {
                if (generation != loadGeneration) {
                    return;
                }
                loading = false;
                List<T> pageObjects = found;
                if (e == null) {
                    hasNextPage = found.size() > objectsPerPage;
                    if (hasNextPage) {
                        pageObjects = new ArrayList<>(found.subList(0, objectsPerPage));
                    }
                    if (page == 0) {
                        objects.clear();
                    }
                    objects.addAll(pageObjects);
                    currentPage = page;
                    notifyDataSetChanged();
                }
                for (OnQueryLoadListener<T> listener : new ArrayList<>(onQueryLoadListeners)) {
                    listener.onLoaded(pageObjects, e);
                }
            }
        });
    }

    /**
     * Pagination is always on here; the library's adapter can turn it off with
     * setPaginationEnabled.
     */
    private boolean isNextPageCell(int position) {
        if (!hasNextPage) {
            return false;
        }
        return inverted ? position == 0 : position == objects.size();
    }

    @Override
    public int getCount() {
        return objects.size() + (hasNextPage ? 1 : 0);
    }

    @Override
    public T getItem(int position) {
        if (isNextPageCell(position)) {
            return null;
        }
        if (inverted) {
            int row = (hasNextPage) ? position - 1 : position;
            return objects.get(objects.size() - 1 - row);
        }
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isNextPageCell(position) ? VIEW_TYPE_NEXT_PAGE : VIEW_TYPE_OBJECT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isNextPageCell(position)) {
            return getNextPageView(convertView, parent);
        }
        return getItemView(getItem(position), convertView, parent);
    }

    /**
     * The row of one object: a simple text row showing the object id in android.R.id.text1.
     */
    public View getItemView(T object, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) v.findViewById(android.R.id.text1);
        if (text != null && object != null) {
            text.setText(object.getObjectId());
        }
        return v;
    }

    /**
     * The next-page cell: a text row that loads the next page when clicked.
     */
    public View getNextPageView(View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) v.findViewById(android.R.id.text1);
        if (text != null) {
            text.setText("Load more...");
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextPage();
            }
        });
        return v;
    }
}
