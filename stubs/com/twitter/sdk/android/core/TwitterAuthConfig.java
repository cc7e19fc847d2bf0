// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthConfig (consumer key and secret; the stand-in needs neither).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
