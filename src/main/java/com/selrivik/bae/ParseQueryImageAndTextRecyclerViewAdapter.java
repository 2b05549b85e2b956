/*
 * Mirrors the list adapter's resource ids and string-keyed ParseRowItem map on top of
 * ParseQueryRecyclerViewAdapter. The @Override markers show that the superclass declares getCount,
 * getItemId, the three resource setters, getItemCount and clear. The map is created on the first
 * addItem if none was given, and clear empties the queried objects and then the map.
 */
package com.selrivik.bae;

import android.content.Context;

import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ParseQueryImageAndTextRecyclerViewAdapter<T extends ParseObject> extends ParseQueryRecyclerViewAdapter<T> {


        public ParseQueryImageAndTextRecyclerViewAdapter(Context context, QueryFactory<T> queryFactory){
            super(context, queryFactory);
            mContext = context;
        }

        /**
         * Field initializers run after super() and before the rest of this body, so the
         * assignments here are not reset to -1 or null by the declarations further down.
         */
        public ParseQueryImageAndTextRecyclerViewAdapter(Context context, QueryFactory<T> queryFactory, int layout_res, int t_res, int img_res, Map<String, ParseRowItem> items) {
            super(context, queryFactory);
            mContext = context;
            this.layout_resource = layout_res;
            this.textview_res = t_res;
            this.imageview_res = img_res;
            this.items = items;
        }

        int layout_resource = -1;
        int textview_res = -1;
        int imageview_res = -1;
        @Nullable
        Map<String, ParseRowItem> items = null;
        protected Context mContext;

        @Override
        public int getCount(){
            return super.getCount();
        }

        @Override
        public long getItemId(int pos) {
            // Every position reports id 0.
            return 0;
        }

        @Override
        public void setLayout_resource(int layout_res) {
            this.layout_resource = layout_res;
        }

        @Override
        public void setTextview_res(int t_res) {
            this.textview_res = t_res;
        }

        @Override
        public void setImageview_res(int img_res) {
            this.imageview_res = img_res;
        }

        public void setItems(Map<String, ParseRowItem> items){
            this.items = items;
        }

        @Override
        public int getItemCount(){
            // getItemCount returns the row-item map's size, or -1 when no map is set. It is not
            // the number of queried objects, which getCount returns.
            return items != null ? items.size() : -1;
        }

        public ParseRowItem getParseRowItem(String identifier){
            return items != null ? items.get(identifier) : null;
        }

        /**
         * A missing map is created as a HashMap on the first add. A repeated identifier replaces
         * its item.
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
            // Clears the Parse objects through super.clear, then empties the map while keeping the
            // map object.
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
