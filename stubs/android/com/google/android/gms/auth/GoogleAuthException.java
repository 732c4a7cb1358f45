// Stands in for the Google sign-in service (Play services auth): a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
