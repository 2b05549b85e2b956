/*
 * Feeds a ViewPager with ProfilePictureFragment pages built from two static lists, picture URIs
 * and placeholder resources, which every adapter instance shares. ProfilePictureFragment also
 * reads URIS when opening the full-screen viewer. getItem wraps each position by the size of each
 * list, and setUris and setDefaultPics replace a list and set the page count from its size, so
 * whichever was called last decides the count.
 */
package com.selrivik.bae;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.LruCache;

import com.viewpagerindicator.IconPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

class ProfilePictureFragmentAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
    protected static final ArrayList<String> URIS = new ArrayList<>();
    protected static final ArrayList<Integer> RES = new ArrayList<>();
    /**
     * Read from the static list when the adapter is built, so entries left by an earlier adapter
     * set the starting count.
     */
    private int mCount = URIS.size();
    private String mUserId = null;
    protected WeakReference<LruCache> cacheRef = null;

    public ProfilePictureFragmentAdapter(FragmentManager fm, String id) {
        super(fm);
        mUserId = id;
    }

    public ProfilePictureFragmentAdapter(FragmentManager fm, String id, WeakReference<LruCache> ref) {
        super(fm);
        mUserId = id;
        cacheRef = ref;
    }



    /**
     * Example: with 3 URIs and 2 resources, position 4 gets URI index 1 and resource index 0. An
     * empty list yields "" or -1, which the fragment treats as nothing to show.
     */
    @Override
    @NotNull
    public Fragment getItem(int position) {
        String uri = "";
        int res = -1;
        if(URIS.size() > 0) {
            uri = URIS.get(position % URIS.size());
        }
        if(RES.size() > 0) {
            res = RES.get(position % RES.size());
        }

        ProfilePictureFragment fragment = ProfilePictureFragment.newInstance(uri, mUserId, position, res);
        fragment.setCacheRef(cacheRef);
        return fragment;
    }

    public void setUris(ArrayList<String> uris) {
          URIS.clear();
          URIS.addAll(uris);
         this.setCount(URIS.size());
         this.notifyDataSetChanged();
    }

    public void setDefaultPics(ArrayList<Integer> res) {
        RES.clear();
        RES.addAll(res);
        this.setCount(RES.size());
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mCount;
    }

    /**
     * Counts outside 1..10 are ignored. For example, setUris with an empty list or with 12 URIs
     * keeps the previous count.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the URI itself as the title, wrapped the same way as getItem.
        return URIS.get(position % URIS.size());
    }
    @Override
    public int getIconResId(int index) {
        // Without default pictures there is no icon (0).
        return RES.isEmpty() ? 0 : RES.get(index % RES.size());
    }
}
