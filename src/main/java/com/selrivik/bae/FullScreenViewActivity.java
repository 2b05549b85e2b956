package com.selrivik.bae;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;

import java.util.ArrayList;

/**
 * Full-screen pager over a user's pictures ("filePaths"), opened at "position". Tapping a
 * picture closes it.
 */
public class FullScreenViewActivity extends Activity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Put as a Serializable by ProfilePictureFragment.
        ArrayList<String> filePaths = (ArrayList<String>) getIntent().getSerializableExtra("filePaths");
        if (filePaths == null) {
            filePaths = new ArrayList<>();
        }
        int position = getIntent().getIntExtra("position", 0);

        ViewPager viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        setContentView(viewPager);

        viewPager.setAdapter(new FullScreenImageAdapter(this, filePaths));
        viewPager.setCurrentItem(position);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
        Apptentive.onStart(this);
        ActiveActivitiesTracker.activityStarted(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
        Apptentive.onStop(this);
        ActiveActivitiesTracker.activityStopped(this);
    }
}
