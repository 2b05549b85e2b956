/*
 * Stand-in for Account Kit (com.facebook.accountkit; the service is shut down): the token of a
 * login made with ResponseType.TOKEN. The account id is derived from the e-mail address the same
 * way the backend stand-in derives it: "ak" + the first 16 hex digits of its SHA-256.
 */
package com.facebook.accountkit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AccessToken {

    private final String email;

    /**
     * @param email the trimmed, lower-case e-mail address of the account
     */
    public AccessToken(String email) {
        this.email = email;
    }

    String getEmail() {
        return email;
    }

    public String getAccountId() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("ak");
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
