/*
 * Stand-in for Account Kit (com.facebook.accountkit; the service is shut down): the outcome of
 * AccountKitActivity, returned in its result extra "account_kit_log_in_result". Exactly one of
 * error, cancelled and success holds; a success carries an authorization code (ResponseType.CODE).
 */
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitLoginResult implements Parcelable {

    private final String authorizationCode;
    private final AccessToken accessToken;
    private final AccountKitError error;
    private final boolean cancelled;

    public AccountKitLoginResult(String authorizationCode, AccessToken accessToken, AccountKitError error, boolean cancelled) {
        this.authorizationCode = authorizationCode;
        this.accessToken = accessToken;
        this.error = error;
        this.cancelled = cancelled;
    }

    public AccountKitError getError() {
        return error;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The access token is not written, so a result read back from a parcel always has a null
        // token, whereas Account Kit's result keeps its token when parcelled.
        dest.writeString(authorizationCode);
        dest.writeString(error != null ? error.getErrorType().name() : null);
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel source) {
            String authorizationCode = source.readString();
            String errorType = source.readString();
            boolean cancelled = source.readInt() != 0;
            return new AccountKitLoginResult(authorizationCode, null,
                    errorType != null ? new AccountKitError(AccountKitError.Type.valueOf(errorType)) : null,
                    cancelled);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
