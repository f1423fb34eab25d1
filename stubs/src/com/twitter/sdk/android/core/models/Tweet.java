// Stand-in for Twitter Kit's Tweet model: opaque here (the app only passes tweets on to CompactTweetView).
package com.twitter.sdk.android.core.models;

public class Tweet {
}
