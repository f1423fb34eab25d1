// Stand-in for Twitter Kit's SearchTimeline: the tweets holding a query, newest first, from the stand-in tweet
// service (TweetService).
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

public class SearchTimeline implements Timeline<Tweet> {

    private final String query;

    private SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        TweetService.page("Twitter search for \"" + query + "\"", "search/tweets.json", sinceId, callback, "q", query);
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            // Twitter Kit's build throws IllegalStateException on a null query; here it is passed
            // on.
            return new SearchTimeline(query);
        }
    }
}
