/*
 * Intro slide that reads its title, description, colors, drawable and optional layout id from its
 * arguments bundle in onCreate, then builds its view from them in onCreateView. With no layout id
 * it inflates the stock intro layout and applies only the values that were supplied; with a layout
 * id it inflates that layout unchanged. Sentinel values mark "not supplied": -1 for the drawable,
 * background color and layout, and 0 for the two text colors. newInstance writes only the title,
 * description and layout keys; the other keys are read when present.
 */
package com.selrivik.bae;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntroFragment;

/**
 * Intro slide based on {@link AppIntroFragment} that can be customized with the title,
 * description, background color and image resource, or replaced entirely by a custom layout resource.
 */
public class BaeIntroFragment extends AppIntroFragment {
    /**
     * Bundle keys shared by newInstance, which writes some of them, and onCreate, which reads them
     * all back into the fields below.
     */
    protected static final String ARG_BG_COLOR = "bg_color";
    protected static final String ARG_DESC = "desc";
    protected static final String ARG_DESC_COLOR = "desc_color";
    protected static final String ARG_DRAWABLE = "drawable";
    protected static final String ARG_LAYOUT = "layout";
    protected static final String ARG_TITLE = "title";
    protected static final String ARG_TITLE_COLOR = "title_color";

    /**
     * Filled in onCreate; a background color of -1 is treated as unset, and since -1 is opaque
     * white (0xFFFFFFFF), that exact color is never applied.
     */
    protected int bgColor;
    /**
     * A text color of 0 means unset, so fully transparent black cannot be applied to either text
     * view.
     */
    protected int descColor;
    protected CharSequence description;
    protected int drawable;
    protected CharSequence title;
    protected int titleColor;
    protected int layoutResource;
    

    /**
     * Starts at -1 so a fragment created without arguments still takes the stock-layout branch in
     * onCreateView.
     */
    public BaeIntroFragment() {
        this.layoutResource = -1;
    }
    
    /**
     * For example, newInstance("Hi", "Welcome", -1) shows the stock layout with both texts set.
     * Passing a real layout id replaces the whole view, and the title and description are then not
     * displayed by this class.
     */
    public static BaeIntroFragment newInstance(CharSequence title, CharSequence description, int layoutResource) {
        BaeIntroFragment baeIntroFragment = new BaeIntroFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_DESC, description);
        args.putInt(ARG_LAYOUT, layoutResource);
        baeIntroFragment.setArguments(args);
        return baeIntroFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null or empty bundle skips every read, leaving layoutResource at the -1 set by the
        // constructor.
        if (getArguments() != null && getArguments().size() != 0) {
            drawable = getArguments().getInt(ARG_DRAWABLE, -1);
            title = getArguments().getCharSequence(ARG_TITLE, null);
            description = getArguments().getCharSequence(ARG_DESC, null);
            bgColor = getArguments().getInt(ARG_BG_COLOR, -1);
            // containsKey makes a missing color become 0, the value onCreateView treats as "keep
            // the layout's color".
            titleColor = getArguments().containsKey(ARG_TITLE_COLOR)
                    ? getArguments().getInt(ARG_TITLE_COLOR)
                    : 0;
            descColor = getArguments().containsKey(ARG_DESC_COLOR)
                    ? getArguments().getInt(ARG_DESC_COLOR)
                    : 0;
            layoutResource = getArguments().getInt(ARG_LAYOUT, -1);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        
        View view = null;
        // -1 selects the stock layout, whose title, description, image and main views are looked
        // up by id and then optionally filled.
        if (layoutResource == -1) {
            view = inflater.inflate(R.layout.fragment_intro, container, false);
            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            TextView descTextView = (TextView) view.findViewById(R.id.description);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            LinearLayout main = (LinearLayout) view.findViewById(R.id.main);
    
            if (title != null) {
                titleTextView.setText(title);
            }
    
            if (titleColor != 0) {
                titleTextView.setTextColor(titleColor);
            }
    
            if (description != null) {
                descTextView.setText(description);
            }
    
            if (descColor != 0) {
                descTextView.setTextColor(descColor);
            }
    
            // The drawable resource is resolved against the hosting activity, so this runs only
            // while attached.
            if (drawable != -1) {
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawable));
            }
            
            if (bgColor != -1) {
                main.setBackgroundColor(bgColor);
            }
        } else {
            // A custom layout is inflated as is; none of the argument values are applied to it.
            view = inflater.inflate(layoutResource, container, false);
        }

        return view;
    }
}
