/*
 * Stand-in for Account Kit (com.facebook.accountkit; the service is shut down): the login screen.
 * It asks for an e-mail address and returns an AccountKitLoginResult in the extra
 * "account_kit_log_in_result". With ResponseType.CODE the result's authorization code is
 * "akcode:" + the trimmed, lower-case address, which the backend stand-in redeems.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;

import java.util.Locale;

/**
 * Views (made in code): the e-mail field android.R.id.edit, OK android.R.id.button1 and Cancel
 * android.R.id.button2. OK with an address ends with RESULT_OK; OK without one ends with
 * RESULT_CANCELED and an error result; Cancel or Back end with RESULT_CANCELED and a cancelled
 * result.
 */
public class AccountKitActivity extends Activity {

    public enum ResponseType {
        CODE
    }

    public enum TitleType {
        APP_NAME
    }

    private static final String CONFIGURATION_EXTRA = "com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION";
    private static final String RESULT_EXTRA = "account_kit_log_in_result";

    private AccountKitConfiguration configuration;
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configuration = getIntent().getParcelableExtra(CONFIGURATION_EXTRA);
        if (configuration == null) {
            configuration = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.EMAIL, ResponseType.CODE).build();
        }
        if (configuration.getTitleType() == TitleType.APP_NAME) {
            setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        }

        // Leaving the screen any other way than through OK cancels the login.
        setResult(RESULT_CANCELED, resultIntent(new AccountKitLoginResult(null, null, null, true)));

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        emailField = new EditText(this);
        emailField.setId(android.R.id.edit);
        emailField.setHint("E-mail address");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(this);
        okButton.setId(android.R.id.button1);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        layout.addView(okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button cancelButton = new Button(this);
        cancelButton.setId(android.R.id.button2);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancelButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    private void logIn() {
        String email = emailField.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty()) {
            AccountKitError error = new AccountKitError(AccountKitError.Type.ARGUMENT_ERROR);
            setResult(RESULT_CANCELED, resultIntent(new AccountKitLoginResult(null, null, error, false)));
        } else {
            // Ends at once with a code made from the typed address, whereas Account Kit first
            // e-mails a confirmation link, waits until it is opened and takes the code from its
            // servers.
            setResult(RESULT_OK, resultIntent(new AccountKitLoginResult("akcode:" + email, null, null, false)));
        }
        finish();
    }

    private static Intent resultIntent(AccountKitLoginResult result) {
        return new Intent().putExtra(RESULT_EXTRA, result);
    }
}
