/*
 * Stand-in for Google Play services' auth exception (a sign-in service that can't be had here):
 * only what this SDK and google-api-client-android use.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
