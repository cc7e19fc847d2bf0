// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException (the stand-in sign-in never fails).
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
