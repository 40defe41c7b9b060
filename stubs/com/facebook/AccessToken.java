package com.facebook;

/*
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt here). Nobody is
 * signed in unless a test's own call sets the current token.
 */
public final class AccessToken {

    private static AccessToken sCurrent;

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Held only in memory; the SDK also persists the token.
        sCurrent = accessToken;
    }
}
