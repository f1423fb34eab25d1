// Stand-in for Twitter Kit's SearchTimeline: the tweet service can't be had, so every page request calls the
// callback's failure with a TwitterException saying so.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

public class SearchTimeline implements Timeline<Tweet> {

    private final String query;

    private SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        callback.failure(new TwitterException("Twitter search for \"" + query + "\" is not available"));
    }

    @Override
    public void previous(Long maxId, Callback<TimelineResult<Tweet>> callback) {
        callback.failure(new TwitterException("Twitter search for \"" + query + "\" is not available"));
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}
