/*
 * Extends the Parse login fragment with two Account Kit email buttons. Each button records sign-up
 * or login in BaeLoginActivity.authMethod, opens AccountKitActivity to get an email authorization
 * code, and starts the host's loading dialog. onActivityResult then either shows the error or
 * cancellation and stops the dialog, or passes the code to the host's accountKitAuthenticate. The
 * fragment casts its host to BaeLoginActivity, so it must be hosted there.
 */
package com.selrivik.bae;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.parse.ui.ParseLoginFragment;

public class BaeLoginFragment extends ParseLoginFragment {
	public static final String TAG = "BaeLoginFragment";
	
	private Button accountKitEmailLoginButton;
    private Button accountKitEmailSignupButton;

	/**
	 * The configuration bundle passed in becomes the fragment's arguments unchanged.
	 */
	public static BaeLoginFragment newInstance(Bundle configOptions) {
		BaeLoginFragment loginFragment = new BaeLoginFragment();
		loginFragment.setArguments(configOptions);
		return loginFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, parent, savedInstanceState);

		Log.i(TAG, "onCreateView");
		// The buttons are wired only when both are present in the inflated layout; otherwise the
		// stock Parse view is returned untouched.
		if (v != null) {
			
		    accountKitEmailLoginButton = (Button) v.findViewById(R.id.account_kit_email_login);
		    accountKitEmailSignupButton = (Button) v.findViewById(R.id.account_kit_email_signup);

            
            if (accountKitEmailLoginButton != null && accountKitEmailSignupButton != null) {
    			setUpAccountKitEmailLoginAndSignup();
		    }
		}
		return v;
	}
    
    public void accountKitEmailLogin() {
    	Intent intent = new Intent(getActivity(), AccountKitActivity.class);
    	// EMAIL with response type CODE makes Account Kit return an authorization code rather than
    	// an access token, which is what accountKitAuthenticate sends to the cloud function.
    	AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.EMAIL,AccountKitActivity.ResponseType.CODE);
        configurationBuilder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
    	// The configuration travels under the extra key that AccountKitActivity reads.
    	intent.putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION", configurationBuilder.build());
    	startActivityForResult(intent, Globals.APP_REQUEST_CODE);
        // The spinner is started after launching, and the cast throws ClassCastException if the
        // host is not a BaeLoginActivity.
        BaeLoginActivity parentLoginActivity = (BaeLoginActivity) getActivity();
        parentLoginActivity.startLoadingSpinner();
	}
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.d(TAG, "onActivityResult");
        
        BaeLoginActivity parentLoginActivity = (BaeLoginActivity) getActivity();
        
        AccountKitLoginResult loginResult;
        String toastMessage;
        
        // Only results for the Account Kit request code are handled, and data is read from without
        // a null check.
        if (requestCode == Globals.APP_REQUEST_CODE) {
            loginResult = (AccountKitLoginResult) data.getParcelableExtra("account_kit_log_in_result");
            
            // Checked in order: an error wins over cancellation, and only a result that is neither
            // proceeds to authentication.
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                Toast.makeText(parentLoginActivity, toastMessage, Toast.LENGTH_LONG).show();
                parentLoginActivity.stopLoadingSpinner();
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled";
                parentLoginActivity.stopLoadingSpinner();
                Toast.makeText(parentLoginActivity, toastMessage, Toast.LENGTH_LONG).show();
            } else {
                if (loginResult.getAccessToken() != null) {
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                }

                // The host chooses sign-up or login from the authMethod the clicked button stored,
                // and dismisses the spinner when that finishes.
                parentLoginActivity.accountKitAuthenticate(loginResult.getAuthorizationCode());
            }
        
        }
    }
    
    private void setUpAccountKitEmailLoginAndSignup() {
        Log.i(TAG, "called setUpAccountKitEmailLoginAndSignup");
        accountKitEmailSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Email Signup Clicked!");
                // Set before launching so the value is already in place when the result reaches
                // accountKitAuthenticate.
                BaeLoginActivity.authMethod = Globals.SIGNUP;
                accountKitEmailLogin();
            }
        });
        accountKitEmailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Email Login Clicked!");
                BaeLoginActivity.authMethod = Globals.LOGIN;
                accountKitEmailLogin();
            }
        });
    }
    
    public void beginBaeIntro() {
    	// Opens the intro screen as a new activity on top of the login screen.
    	Intent i = new Intent(getActivity(), BaeIntroActivity.class);
        startActivity(i);
    }
}
