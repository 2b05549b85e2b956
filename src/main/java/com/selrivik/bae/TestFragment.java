/*
 * Builds a login-screen page that splits its content text at spaces: the first three words go to
 * the top text view and the rest to the second. When an icon resource is given, it is shown with
 * padding. Content and icon are written to the saved-state bundle and read back in onCreate, so
 * they survive recreation.
 */
package com.selrivik.bae;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestFragment extends Fragment {
    private static final String KEY_CONTENT = "TestFragment:Content";
    private static final String KEY_ICON = "TestFragment:Icon";

    /**
     * "???" shows only when the fragment is created without newInstance and without saved state.
     */
    private String mContent = "???";
    private int mIcon = -1;

    @NotNull
    public static TestFragment newInstance(String content, int res) {
        TestFragment fragment = new TestFragment();

        fragment.mContent = content;
        fragment.mIcon = res;

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved values replace the factory values only when the bundle holds the key.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_ICON)) {
            mIcon = savedInstanceState.getInt(KEY_ICON);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View loginView = inflater.inflate(R.layout.login_screen, container, false);

        TextView text1 = (TextView) loginView.findViewById(R.id.login_screen_text1);
        TextView text2 = (TextView) loginView.findViewById(R.id.login_screen_text2);
        // Splitting on single spaces turns double spaces into empty words, which still count
        // toward the first three.
        String[] splitString = mContent.split(" ");
        String text1String = "", text2String = "";
        // Trace for "Find your match today now": text1 becomes "Find your match". text2 gets
        // "today" plus a space and, since it is not the last word, a second space, then "now "
        // ending in one space. With only two words, text1 keeps a trailing space because index 1
        // is not 2.
        for (int index = 0; index < splitString.length; index++) {
            if (index < 3) {
                text1String += splitString[index];
                if (index != 2) {
                    text1String +=  " ";
                }
            }
            else {
                text2String += (splitString[index] + " ");
                if (index != (splitString.length-1)) {
                    text2String +=  " ";
                }
            }
        }

        text1.setText(text1String);
        text2.setText(text2String);

        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(false)
                .build();

        LinearLayout layout = (LinearLayout) loginView.findViewById(R.id.login_screen_layout);
        ImageView imageView = (ImageView) loginView.findViewById(R.id.login_screen_imageView);

        // -1 means no icon; setPadding takes pixels, so the 20-pixel inset varies in size with
        // screen density.
        if (mIcon != -1) {
            imageView.setImageResource(mIcon);
            imageView.setPadding(20, 20, 20, 20);
        }

        return loginView;
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are what onCreate checks when the fragment is recreated.
        outState.putString(KEY_CONTENT, mContent);
        outState.putInt(KEY_ICON, mIcon);
    }
}
