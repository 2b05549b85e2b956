/*
 * Extends ParseQueryAdapter with three resource ids and a string-keyed map of ParseRowItem kept
 * beside the queried Parse objects. The ids start at -1 until set by the six-argument constructor
 * or a setter. The map is created on the first addItem if none was given, and clear empties both
 * the query results and the map.
 */
package com.selrivik.bae;

import android.content.Context;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ParseQueryImageAndTextAdapter<T extends ParseObject> extends ParseQueryAdapter<T> {

    protected Context mContext;
    /**
     * Each resource id stays -1 until set.
     */
    int layout_resource = -1;
    int textview_res = -1;
    int imageview_res = -1;
    /**
     * Null until setItems, the constructor or addItem supplies a map. setItems stores the caller's
     * map itself, so later changes by either side are shared.
     */
    @Nullable
    Map<String, ParseRowItem> items = null;

    public ParseQueryImageAndTextAdapter(Context context, QueryFactory<T> queryFactory){
        super(context, queryFactory);
        mContext = context;
    }

    public ParseQueryImageAndTextAdapter(Context context, QueryFactory<T> queryFactory, int layout_res, int t_res, int img_res, Map<String, ParseRowItem> items) {
        super(context, queryFactory);
        mContext = context;
        this.layout_resource = layout_res;
        this.textview_res = t_res;
        this.imageview_res = img_res;
        this.items = items;
    }

    @Override
    public int getCount(){
        return super.getCount();
    }

    @Override
    public long getItemId(int pos) {
        // Every position reports id 0.
        return 0;
    }

    public void setLayout_resource(int layout_res) {
        this.layout_resource = layout_res;
    }

    public void setTextview_res(int t_res) {
        this.textview_res = t_res;
    }

    public void setImageview_res(int img_res) {
        this.imageview_res = img_res;
    }

    public void setItems(Map<String, ParseRowItem> items){
        this.items = items;
    }

    public int getItemCount(){
        // Returns -1 when there is no map, which tells it apart from an empty map (0). This is
        // independent of getCount, which counts the queried objects.
        return items != null ? items.size() : -1;
    }

    public ParseRowItem getParseRowItem(String identifier){
        return items != null ? items.get(identifier) : null;
    }

    /**
     * A missing map is created as a HashMap on the first add. Adding an identifier that is already
     * present replaces its item.
     */
    public void addItem(String identifier, ParseRowItem item) {
        if (items != null) {
            items.put(identifier, item);
        }else{
            items = new HashMap<>();
            items.put(identifier, item);
        }
    }

    public void removeItem(String identifier) {
        if (items != null) {
            items.remove(identifier);
        }
    }

    @Override
    public void clear(){
        clearParseObjects();
        clearParseRowItems();
    }

    public void clearParseRowItems(){
        if(items != null){
            items.clear();
        }
    }

    public void clearParseObjects(){
        super.clear();
    }
}
