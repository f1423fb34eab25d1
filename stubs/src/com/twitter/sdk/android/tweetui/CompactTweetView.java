// Stand-in for Twitter Kit's CompactTweetView: one tweet's author (name and @screen name) and text, in the style given.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends TextView {

    private final Tweet tweet;

    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context, null, 0, styleResId);
        this.tweet = tweet;
        // Twitter Kit's version also draws the avatar and timestamp.
        setText(tweet.name + " @" + tweet.screenName + "\n" + tweet.text);
    }
}
