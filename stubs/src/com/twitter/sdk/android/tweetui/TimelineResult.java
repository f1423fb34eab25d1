// Stand-in for Twitter Kit's TimelineResult: the items of one timeline page.
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {

    public final List<T> items;

    /**
     * Twitter Kit's also takes a TimelineCursor.
     */
    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
