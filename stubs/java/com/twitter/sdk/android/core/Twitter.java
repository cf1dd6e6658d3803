// Stand-in for Twitter Kit's Twitter (com.twitter.sdk.android.core), written from the app's
// callers: initialize only keeps the configuration.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
