/*
 * Turns Parse errors into what the user sees or where the app goes next. A cloud-script failure
 * (141) carries an inner error as JSON in its message. When the inner code is 210, the user is
 * sent to BaeIntroActivity with the account-kit id and email. Any other inner code is wrapped in a
 * new ParseException and run back through the same switch. Codes 206 and 209 log the user out in
 * the background and restart at BaeDispatchActivity, 202 and 203 show one shared toast, and a null
 * exception or any other code does nothing.
 */
package com.selrivik.bae;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseErrorHandler {

    //parse error codes
    public final static int SCRIPT_FAILED = 141;
    public final static int USERNAME_TAKEN = 202;
    public final static int EMAIL_TAKEN = 203;
    public final static int SESSION_MISSING = 206;
    public final static int INVALID_SESSION_TOKEN = 209;
    /**
     * Matched only against the inner code parsed out of a SCRIPT_FAILED message, never at the top
     * level of the switch.
     */
    public final static int ACCOUNT_KIT_USER_NOT_FOUND = 210;

    /**
     * The context must be usable for toasts and startActivity on the 141, 202 and 203 paths,
     * because only the session path checks it for null.
     */
    public static void handleParseError(ParseException ex, Context context) {
        if (ex != null) {
            switch (ex.getCode()) {
                case SCRIPT_FAILED:

                    String message = ex.getMessage();

                    try {
                        // The cloud script error message carries the inner Parse error as JSON
                        JSONObject parseErrorObject = new JSONObject(message);
                        // A message that is not JSON, or has no "code" or "message", throws
                        // JSONException here. It is caught below and only printed, so the user
                        // sees nothing.
                        int innererrorCode = parseErrorObject.getInt("code");
                        String errorMessage = parseErrorObject.getString("message");
                        // Rebuilding the exception lets the default branch reuse the outer switch.
                        // For example, a message {"code":202,"message":"taken"} becomes
                        // ParseException(202), which shows the email-taken toast.
                        ParseException error = new ParseException(innererrorCode, errorMessage);

                        switch (innererrorCode) {

                            case ACCOUNT_KIT_USER_NOT_FOUND:
                                Intent goToSignInAndSignUpActivity = new Intent(context, BaeIntroActivity.class);
                                goToSignInAndSignUpActivity.putExtra("accountKitUserWasNotFound", true);
                                // Both extras are read before startActivity. If "accountKitUserId"
                                // or the nested "accountKitUserEmail"."address" is missing, a
                                // JSONException ends the branch and no navigation happens.
                                goToSignInAndSignUpActivity.putExtra("accountKitUserId", parseErrorObject.getString("accountKitUserId"));
                                goToSignInAndSignUpActivity.putExtra("accountKitUserEmail", parseErrorObject.getJSONObject("accountKitUserEmail").getString("address"));
                                // Starting an activity from a context that is not an Activity
                                // requires FLAG_ACTIVITY_NEW_TASK.
                                if (!(context instanceof Activity)) {
                                    goToSignInAndSignUpActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                context.startActivity(goToSignInAndSignUpActivity);
                                // Finishing the caller keeps it from remaining under the intro
                                // screen.
                                if(context instanceof Activity){
                                    ((Activity)context).finish();
                                }

                                break;

                            default:
                                handleParseError(error, context); //handle the inner error
                                break;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;

                case INVALID_SESSION_TOKEN: //Log out user that doesn't exist on Parse, and redirect them to login page
                    handleInvalidSessionToken(context);
                    break;
                case SESSION_MISSING: //Log out user that doesn't exist on Parse, and redirect them to login page
                    handleInvalidSessionToken(context);
                    break;
                // Codes 202 and 203 show the same long toast.
                case USERNAME_TAKEN:
                    Toast.makeText(context, "A user with your email address already exists. Please either login with that email address or sign up using a different one.", Toast.LENGTH_LONG).show();

                    break;
                case EMAIL_TAKEN:
                    Toast.makeText(context, "A user with your email address already exists. Please either login with that email address or sign up using a different one.", Toast.LENGTH_LONG).show();

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The logout runs asynchronously, and the context is captured for the callback, which runs
     * later.
     */
    private static void handleInvalidSessionToken(final Context context) {
        if (context != null) {
            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(@Nullable ParseException e) {
                    if (e == null) {
                        //If logout successful, redirect to main activity, where user will be redirected to login
                        Intent goToBaeDispatchActivity = new Intent(context, BaeDispatchActivity.class);
                        // Outside an activity the screen needs a task of its own.
                        if (!(context instanceof Activity)) {
                            goToBaeDispatchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(goToBaeDispatchActivity);
                        if(context instanceof Activity){
                            ((Activity)context).finish();
                        }
                        Toast.makeText(context, "Please login again so we can re-authenticate your account.", Toast.LENGTH_SHORT).show();

                    } else { //If logout fails, handle error
                        // The logout failure's own exception goes back through handleParseError.
                        // If it is 206 or 209 again, another background logout is started.
                        ParseErrorHandler.handleParseError(e, context);
                    }
                }
            });

        }
    }
}
