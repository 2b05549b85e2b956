/*
 * Stand-in for Account Kit (com.facebook.accountkit; the service is shut down): the token of a
 * login that asks for one. The app asks only for an authorization code (ResponseType.CODE), so
 * no login here gives a token.
 */
package com.facebook.accountkit;

public class AccessToken {

    public String getAccountId() {
        return null;
    }
}
