package com.twitter.sdk.android.core;

/** Stand-in for the Twitter Kit for Android, which no registry here serves: only what MAPITwitterActivity calls. */
public class TwitterSession {
    private final AuthToken authToken;
    private final String userName;

    /**
     * Unlike Twitter Kit's, it takes no user id and builds its own auth token.
     */
    public TwitterSession(String token, String secret, String userName) {
        this.authToken = new AuthToken(token, secret);
        this.userName = userName;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public String getUserName() {
        return userName;
    }

    public static class AuthToken {
        public final String token;
        public final String secret;

        AuthToken(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }
}
