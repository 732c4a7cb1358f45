// Stands in for the Google sign-in service (Play services auth): a token request the user was
// notified about.
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {

    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
