package com.google.android.apps.authenticator;

/**
 * Stand-in for Google Authenticator's OtpSourceException: a one-time code could not be made.
 */
public class OtpSourceException extends Exception {
    public OtpSourceException(String message) {
        super(message);
    }

    public OtpSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
