package com.selrivik.bae;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.branch.referral.Branch;

/**
 * Sets up every SDK the screens use before the first activity starts. The keys and the build
 * flavour come from res/values/settings.xml.
 */
public class BaeApplication extends Application {
    public static final String TAG = "BaeApplication";
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

    public String mixpanelToken = null;
    public String appFlavor = null;
    public String appType = null;
    private Tracker mTracker = null;
    private RefWatcher refWatcher = null;

    /**
     * Activities and fragments pass themselves; the watcher is the application's.
     */
    public static RefWatcher getRefWatcher(Context context) {
        BaeApplication application = (BaeApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mixpanelToken = getString(R.string.mixpanel_token);
        appFlavor = getString(R.string.app_flavor);
        appType = getString(R.string.app_type);

        // Subclasses must be registered before Parse is initialized, so pointers to these
        // classes come back as Match, Message, Settings and ProfilePrivacy objects.
        ParseObject.registerSubclass(Match.class);
        ParseObject.registerSubclass(Message.class);
        ParseObject.registerSubclass(Settings.class);
        ParseObject.registerSubclass(ProfilePrivacy.class);

        // With a Configuration, the local datastore is switched on through the builder;
        // initialize(Configuration) overrides an earlier Parse.enableLocalDatastore call.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        // The domain must be set before the SDK builds its first Graph URL.
        FacebookSdk.setFacebookDomain(getString(R.string.facebook_domain));
        FacebookSdk.sdkInitialize(this);
        ParseFacebookUtils.initialize(this);

        // Several screens read files straight from the disk cache, so it must always exist.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheSize(DISK_CACHE_SIZE)
                .build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        MixpanelHelper.init(this, mixpanelToken);

        // Creates the singleton that Branch.getInstance() returns.
        Branch.getAutoInstance(this);

        refWatcher = LeakCanary.install(this);

        Log.i(TAG, "Initialized (" + appFlavor + ", " + appType + ")");
    }

    /**
     * The tracker is created on first use and shared by every screen.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
