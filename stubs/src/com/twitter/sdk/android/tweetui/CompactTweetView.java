// Stand-in for Twitter Kit's CompactTweetView: a View for one tweet (the opaque stand-in Tweet has nothing to draw).
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends View {

    private final Tweet tweet;

    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context, null, 0, styleResId);
        this.tweet = tweet;
    }
}
