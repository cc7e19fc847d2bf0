// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterCore: no session is kept, so logging out has nothing to clear.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore instance = new TwitterCore();

    public static TwitterCore getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
