/*
 * ArrayAdapter builds and recycles every row, both the closed spinner view and the drop-down rows.
 * withAppFont then sets the shared app Typeface on the row before it is returned.
 */
package com.selrivik.bae.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over a list of strings, one row per item in list order, shown in the app font.
 * The row layout must be a TextView (e.g. android.R.layout.simple_spinner_dropdown_item).
 */
public class BaeSpinnerAdapter extends ArrayAdapter<String> {

    public BaeSpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return withAppFont(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return withAppFont(super.getDropDownView(position, convertView, parent));
    }

    private View withAppFont(View view) {
        // A row view that is not a TextView is returned unchanged, in the default font.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(BaeTextView.getAppTypeface(getContext()));
        }
        return view;
    }
}
