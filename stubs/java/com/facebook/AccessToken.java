// Stand-in for the Facebook SDK's AccessToken (com.facebook), written from the app's callers.
// Facebook login is not available here, so there is never a current token.
package com.facebook;

public final class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
