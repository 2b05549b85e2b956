/*
 * Intro slide that links a Facebook login to the account described by the parent activity's
 * account-kit fields. The connect button shows the parent's spinner and then runs three
 * asynchronous steps in order. First comes Parse's Facebook login with the configured read
 * permissions, then the cloud function accountKitLinkWithExistingFBUser, whose string answer is a
 * session token, and finally ParseUser.becomeInBackground with that token. On success a fresh
 * BaeIntroActivity is started and the current one finished. Each failure stops the spinner and is
 * logged, and most are passed to ParseErrorHandler.
 */
package com.selrivik.bae;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.HashMap;

public class BaeAccountUpdateFragment extends BaeIntroFragment {

    /**
     * Stores only the layout argument; the title and desc keys are left unset.
     */
    public static BaeAccountUpdateFragment newInstance() {
        BaeAccountUpdateFragment sampleSlide = new BaeAccountUpdateFragment();
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.account_update);

        sampleSlide.setArguments(args);
        return sampleSlide;

    }

    /**
     * Stores title and desc under those keys and, like the no-argument factory, sets the layout
     * key to R.layout.account_update whatever layoutRes holds.
     */
    public static BaeAccountUpdateFragment newInstance(CharSequence title, CharSequence description,
                                               int layoutRes) {
        BaeAccountUpdateFragment sampleSlide = new BaeAccountUpdateFragment();

        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("desc", description);
        args.putInt("layout", R.layout.account_update);
        sampleSlide.setArguments(args);
        return sampleSlide;

    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // layoutResource is inherited from BaeIntroFragment. A null view skips all wiring and is
        // returned as is.
        View v = inflater.inflate(layoutResource, container, false);
        if(v != null) {
            // Captured once at view creation and used by the callbacks below, which requires the
            // hosting activity to be a BaeIntroActivity.
            final BaeIntroActivity parent = (BaeIntroActivity) getActivity();
            Button connectWithFacebook = (Button) v.findViewById(R.id.connectWithFacebook);
            connectWithFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parent.startLoadingSpinner();
                    // Runs in the background. The callback receives either an exception, or a user
                    // that may be null.
                    ParseFacebookUtils.logInWithReadPermissionsInBackground(BaeAccountUpdateFragment.this.getActivity(),
                            Arrays.asList(BaeAccountUpdateFragment.this.getResources().getStringArray(R.array.my_facebook_permissions)),
                            new LogInCallback() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    if (e == null) {
                                        if (user != null) {
                                            HashMap<String, Object> params = new HashMap<String, Object>();
                                            // The cloud function receives the account-kit ID and
                                            // email held by the parent, the logged-in user's
                                            // object ID and the staging flag from resources.
                                            params.put("accountKitUserId", parent.accountKitUserId);
                                            params.put("accountKitUserEmail", parent.accountKitUserEmail);
                                            params.put("userId", user.getObjectId());
                                            params.put("isStaging", parent.getResources().getBoolean(R.bool.is_staging_fb));

                                            // On success, the function's string result is used as
                                            // the session token for the final step.
                                            ParseCloud.callFunctionInBackground("accountKitLinkWithExistingFBUser", params, new FunctionCallback<String>() {
                                                @Override
                                                public void done(final String sessionToken, ParseException e) {
                                                    if (e == null) {
                                                        // Cloud function success

                                                        ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
                                                            public void done(ParseUser user, ParseException e) {
                                                                if (e == null) {
                                                                    // The activity is looked up again here instead of
                                                                    // reusing the parent captured at view creation.
                                                                    final BaeIntroActivity parent = (BaeIntroActivity) getActivity();
                                                                    // Detached meanwhile: no screen is left to restart.
                                                                    if (parent == null) {
                                                                        return;
                                                                    }

                                                                    // The current user is now set to user.
                                                                    try {
                                                                        Intent intent = new Intent(parent, BaeIntroActivity.class);
                                                                        // The new intro activity is started before the
                                                                        // current one is finished.
                                                                        BaeAccountUpdateFragment.this.startActivity(intent);
                                                                    } catch (NullPointerException error) {
                                                                        error.printStackTrace();
                                                                        Crashlytics.logException(error);
                                                                    }
                                                                    parent.stopLoadingSpinner();
                                                                    parent.finish();
                                                                } else {
                                                                    // This branch uses the parent captured at view
                                                                    // creation, because the fresh lookup above exists
                                                                    // only inside the success branch.
                                                                    parent.stopLoadingSpinner();
                                                                    // The login failed. Check the error to see why.
                                                                    e.printStackTrace();
                                                                    Crashlytics.logException(e);
                                                                    ParseErrorHandler.handleParseError(e, parent);
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        // Cloud function error
                                                        parent.stopLoadingSpinner();
                                                        Crashlytics.logException(e);
                                                        e.printStackTrace();
                                                        ParseErrorHandler.handleParseError(e, parent);
                                                    }
                                                }
                                            });

                                        } else {
                                            // The Facebook dialog was cancelled.
                                            parent.stopLoadingSpinner();
                                        }
                                    } else {
                                        parent.stopLoadingSpinner();
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                        // Here the activity comes from getActivity rather than the
                                        // captured parent, so it is null if the fragment has
                                        // detached by now.
                                        ParseErrorHandler.handleParseError(e, BaeAccountUpdateFragment.this.getActivity());
                                    }
                                }
                            });
                }

            });
        }
        return v;
    }
}
