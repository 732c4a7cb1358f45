// Stands in for the Google sign-in service (Play services auth): hands out bearer tokens for the
// device's Google accounts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
    /**
     * Tokens read "stub-<n>-<account name>"; the YouTube stand-in server takes the channel owner
     * from the text after the second '-'.
     */
    private static final String TOKEN_PREFIX = "stub-";
    private static final Map<String, String> sTokens = new HashMap<>();
    private static int sCounter;

    public static String getToken(Context c, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(c, accountName, scope);
    }

    /**
     * Gives the account's current token, or a new one, when the device holds the account as
     * "com.google".
     */
    public static synchronized String getToken(Context c, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean known = false;
        for (Account account : AccountManager.get(c).getAccountsByType("com.google")) {
            known |= account.name.equals(accountName);
        }
        if (!known) {
            throw new GoogleAuthException("Unknown account " + accountName);
        }
        String token = sTokens.get(accountName);
        if (token == null) {
            token = TOKEN_PREFIX + (++sCounter) + "-" + accountName;
            sTokens.put(accountName, token);
        }
        return token;
    }

    public static synchronized void invalidateToken(Context c, String token) {
        sTokens.values().remove(token);
    }
}
