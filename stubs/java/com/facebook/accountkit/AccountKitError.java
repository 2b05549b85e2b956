/*
 * Stand-in for Account Kit (com.facebook.accountkit; the service is shut down): why a login
 * failed.
 */
package com.facebook.accountkit;

public class AccountKitError {

    public enum Type {
        /**
         * Only this kind exists here, while Account Kit's Type has several more, such as network
         * and server errors.
         */
        ARGUMENT_ERROR("Please enter an e-mail address");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }
}
