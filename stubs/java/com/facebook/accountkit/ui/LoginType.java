/*
 * Stand-in for Account Kit (com.facebook.accountkit; the service is shut down): how the user
 * identifies at login. Only e-mail is offered.
 */
package com.facebook.accountkit.ui;

public enum LoginType {
    /**
     * Account Kit's LoginType also has PHONE, which is left out here.
     */
    EMAIL
}
