/*
 * Stand-in for Account Kit (com.facebook.accountkit; the service is shut down): the settings
 * AccountKitActivity is started with, in the extra
 * "com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION".
 */
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitConfiguration implements Parcelable {

    /**
     * Only the title type can be set here; Account Kit's builder has more options, such as a
     * default e-mail address or a UI theme.
     */
    public static class AccountKitConfigurationBuilder {

        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;
        private AccountKitActivity.TitleType titleType = null;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfigurationBuilder setTitleType(AccountKitActivity.TitleType titleType) {
            this.titleType = titleType;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType, titleType);
        }
    }

    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;
    private final AccountKitActivity.TitleType titleType;

    private AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType,
                                    AccountKitActivity.TitleType titleType) {
        this.loginType = loginType;
        this.responseType = responseType;
        this.titleType = titleType;
    }

    AccountKitActivity.TitleType getTitleType() {
        return titleType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginType.name());
        dest.writeString(responseType.name());
        dest.writeString(titleType != null ? titleType.name() : null);
    }

    public static final Creator<AccountKitConfiguration> CREATOR = new Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel source) {
            LoginType loginType = LoginType.valueOf(source.readString());
            AccountKitActivity.ResponseType responseType = AccountKitActivity.ResponseType.valueOf(source.readString());
            String titleType = source.readString();
            return new AccountKitConfiguration(loginType, responseType,
                    titleType != null ? AccountKitActivity.TitleType.valueOf(titleType) : null);
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) {
            return new AccountKitConfiguration[size];
        }
    };
}
