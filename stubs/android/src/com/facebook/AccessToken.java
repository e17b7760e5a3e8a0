// Stand-in for the Facebook SDK's AccessToken: the current token is only one a caller has set with setCurrentAccessToken; changes go to the started AccessTokenTrackers.
package com.facebook;

public class AccessToken {
    private static volatile AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        if (old != token) {
            AccessTokenTracker.notifyTrackers(old, token);
        }
    }
}
