// Stand-in for Twitter Kit's Timeline: pages of items newer than an id.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {

    /**
     * Twitter Kit's also declares previous.
     */
    void next(Long sinceId, Callback<TimelineResult<T>> callback);
}
