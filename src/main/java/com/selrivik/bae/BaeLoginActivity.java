/*
 * Login screen built on the Parse login activity that shows BaeLoginFragment, forwards lifecycle
 * events to Batch, Apptentive and ActiveActivitiesTracker, and completes Account Kit email sign-up
 * or login. The fragment sets the static authMethod and launches Account Kit, then hands the
 * returned authorization code to accountKitAuthenticate. That method calls a Parse cloud function
 * that returns a session token, makes the token's user current, and calls onLoginSuccess. The
 * loading dialog the fragment starts is dismissed on the success path and on each failure path of
 * the two cloud calls.
 */
package com.selrivik.bae;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;
import com.squareup.leakcanary.RefWatcher;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class BaeLoginActivity extends ParseLoginActivity implements BaeDialogFragment.BaeDialogListener {
    
    public static final String TAG = "BaeLoginActivity";
    
    /**
     * Static so the fragment's button handlers can set it before Account Kit opens; it keeps its
     * value across activity instances, and -1 falls into the default branch of
     * accountKitAuthenticate.
     */
    static int authMethod = -1;

    /**
     * Created lazily by startLoadingSpinner and reused afterwards, so stopLoadingSpinner always
     * dismisses the same instance.
     */
    public BaeDialogFragment baeProgressBar = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh launch passes null, so a Bundle is created here so that the "custom" flag can be
        // placed in the bundle the superclass receives.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
    
        savedInstanceState.putBoolean("custom", true);
    
        super.onCreate(savedInstanceState);

        // configOptions is the inherited login configuration; it becomes the new fragment's
        // arguments.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, BaeLoginFragment.newInstance(configOptions))
                .commit();

        Log.i(TAG, "onCreate");
        setContentView(R.layout.com_parse_ui_parse_login_fragment);

        // The null check lets the layout omit the legal text; LinkMovementMethod makes links
        // inside that text clickable.
        TextView legal_agreement = (TextView) findViewById(R.id.legal_agreement);
        if (legal_agreement != null)
            legal_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
    }
    
    @Override
    protected void onDestroy() {
        // Batch is told before super.onDestroy, and the leak watcher gets the activity only after
        // teardown has finished.
        Batch.onDestroy(this);
        super.onDestroy();
    
        // After you are done with the memory object,
        // pass it to the RefWatcher to check for leaks.
        RefWatcher refWatcher = BaeApplication.getRefWatcher(this);
        refWatcher.watch(this);
    }
    
    @Override
    protected void onStop() {
        // Stop is the mirror of onStart: Batch before super, Apptentive after, and the activity
        // tracker is updated last.
        Batch.onStop(this);
        super.onStop();
        Apptentive.onStop(this);
    
        ActiveActivitiesTracker.activityStopped(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
        Apptentive.onStart(this);
        
        ActiveActivitiesTracker.activityStarted(this);
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        // The shared tracker records whether this window currently has focus.
        ActiveActivitiesTracker.isWindowFocused = hasFocus;
    
        // losing focus right after a back press resets the flag and keeps the window marked as focused
        if (ActiveActivitiesTracker.isBackPressed && !hasFocus == true) {
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }
    
    @Override
    public void onLoginSuccess() {
        Log.i(TAG, "Login succeeded!");

        // Flag is set before the spinner is stopped and the superclass finishes the login.
        MixpanelHelper.loginOrRegisterOccurred = true;

        // Both Account Kit success paths reach here, so this is where their loading dialog is
        // dismissed.
        stopLoadingSpinner();
        super.onLoginSuccess();
    }
    
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed " + ActiveActivitiesTracker.isBackPressed + getLocalClassName());
        super.onBackPressed();
    }

    protected void showToast(int message) {
        // Resolves the string resource id first, then shows a short toast.
        showToast(getString(message));
    }

    protected void showToast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Exchanges an Account Kit authorization code for a Parse session: authMethod picks the
     * sign-up or login cloud function, each of which returns a session token on success.
     */
    public void accountKitAuthenticate(final String authorizationCode) {
        // the Parse cloud function expects these parameters to be sent as a HashMap
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("authorizationCode", authorizationCode);
        // The staging flag comes from a boolean resource, so build variants can differ without
        // code changes.
        params.put("isStaging", getResources().getBoolean(R.bool.is_staging_fb));

        // check if we're signing up (0) or logging in (1)
        switch (authMethod) {
            case Globals.SIGNUP:
                ParseCloud.callFunctionInBackground("accountKitSignUp", params, new FunctionCallback<String>() {
                    @Override
                    public void done(String sessionToken, ParseException e) {
                        if (e == null) {
    
                            // Becoming the session token's user makes it the current Parse user
                            // before onLoginSuccess runs.
                            ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    if (e == null) {
                                        Log.d(TAG, "There were no exceptions with AccountKit signUp through Parse! ");
                                        Log.d(TAG, "User from Account Kit signUp with Parse: " +
                                                "ObjectId: " + user.getObjectId() + " " +
                                                "AccountKitId: " + user.getString("accountKitUserId") + " " +
                                                "Email: " + user.getEmail());
                                        onLoginSuccess();
    
                                    } else {
                                        Log.e(TAG, "Exception with AccountKit signUp through Parse: " + e.toString());
    
                                        // signUp failed -- present relevant toast and let the user try again
                                        Toast.makeText(getApplicationContext(), "Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
    
                                        stopLoadingSpinner();
                                    }
                                }
                            });
                            
                        } else {
    
                            // The cloud error is reported to Crashlytics and passed to the shared
                            // handler before any generic toast is chosen.
                            Crashlytics.logException(e);
    
                            // error in signUp cloud code -- handle the error normally if we can and let the user try again.
                            ParseErrorHandler.handleParseError(e, BaeLoginActivity.this);
                            Log.e(TAG, "Tried to signUp via accountKit: " + e.toString());
    
                            // account already exists error, other signup error or code 210 are custom made and will present the
                            // correct toast messages -- all others we don't care about.
                            if (e.getCode() != 210 && e.getCode() != ParseException.USERNAME_TAKEN && e.getCode() != ParseException.EMAIL_TAKEN) {
    
                                // signUp failed -- present relevant toast and let the user try again
                                Toast.makeText(getApplicationContext(), "Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
                            }
    
                            stopLoadingSpinner();
                        }
                    }
                });
                break;
            // Same sequence as sign-up but with the login function, and a different set of error
            // codes suppresses the generic toast.
            case Globals.LOGIN:
                ParseCloud.callFunctionInBackground("accountKitLogin", params, new FunctionCallback<String>() {
                    @Override
                    public void done(String sessionToken, ParseException e) {
                        if (e == null) {
            
                            ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    if (e == null) {
                                        Log.d(TAG, "There were no exceptions with AccountKit login through Parse! ");
                                        Log.d(TAG, "User from Account Kit Login with Parse: " +
                                                "ObjectId: " + user.getObjectId() + " " +
                                                "AccountKitId: " + user.getString("accountKitUserId") + " " +
                                                "Email: " + user.getEmail());
                                        onLoginSuccess();
                    
                                    } else {
                                        Log.e(TAG, "Exception with AccountKit Login through Parse: " + e.toString());
                    
                                        // login failed -- present relevant toast and let the user try again
                                        Toast.makeText(getApplicationContext(), "Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
    
                                        stopLoadingSpinner();
                                    }
                                }
                            });
                        } else {
        
                            Crashlytics.logException(e);
        
                            // error in login cloud code -- handle the error normally if we can and let the user try again.
                            ParseErrorHandler.handleParseError(e, BaeLoginActivity.this);
                            Log.e(TAG, "Tried to login via accountKit: " + e.toString());
        
                            // codes 210 and 141 get no generic toast -- all others do.
                            if (e.getCode() != 210 && e.getCode() != ParseException.SCRIPT_ERROR) {
            
                                // login failed -- present relevant toast and let the user try again
                                Toast.makeText(getApplicationContext(), "Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
                            }
    
                            stopLoadingSpinner();
                        }
                    }
                });
                break;
            // Any other authMethod value, including the initial -1, only logs; no cloud function
            // is called.
            default:
                Log.i(TAG, "Login was successful!");
        }
    }
    
    /**
     * show can throw IllegalStateException; it is printed and reported to Crashlytics instead of
     * crashing the activity.
     */
    public void displayDialog(DialogFragment dialog) {
        
        try {
            dialog.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
            
            Log.d("Manual_Input", "dialog fragment is null: " + Boolean.toString(dialog == null));
            
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    
    public void startLoadingSpinner() {
        // The same dialog instance is reused, so repeated starts show one shared fragment.
        if (baeProgressBar == null) {
            baeProgressBar = BaeDialogFragment.newInstance(BaeDialogFragment.DIALOG_LOADING_SCREEN_NEW);
        }
        
        displayDialog(baeProgressBar);
    }
    
    public void stopLoadingSpinner() {
        // Does nothing if the spinner was never created; a failed dismiss is reported instead of
        // thrown.
        if (baeProgressBar != null) {
            try {
                baeProgressBar.dismiss();
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The dialog callbacks only log; neither button changes login state.
     */
    @Override
    public void onDialogPositiveClick(@NotNull com.selrivik.bae.BaeDialogFragment dialog) {
        Log.i(TAG, "detected positive dialog click!");
    }
    
    @Override
    public void onDialogNegativeClick(@NotNull com.selrivik.bae.BaeDialogFragment dialog) {
        Log.i(TAG, "detected negative dialog click!");
        
        int dialog_id = dialog.dialog_id;
    }
}
