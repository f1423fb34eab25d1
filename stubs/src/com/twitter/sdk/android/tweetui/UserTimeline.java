// Stand-in for Twitter Kit's UserTimeline: the tweet service can't be had, so every page request calls the
// callback's failure with a TwitterException saying so.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

public class UserTimeline implements Timeline<Tweet> {

    private final String screenName;
    private final Boolean includeReplies;
    private final Boolean includeRetweets;

    private UserTimeline(String screenName, Boolean includeReplies, Boolean includeRetweets) {
        this.screenName = screenName;
        this.includeReplies = includeReplies;
        this.includeRetweets = includeRetweets;
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        callback.failure(new TwitterException("Twitter timeline of @" + screenName + " is not available"));
    }

    @Override
    public void previous(Long maxId, Callback<TimelineResult<Tweet>> callback) {
        callback.failure(new TwitterException("Twitter timeline of @" + screenName + " is not available"));
    }

    public static class Builder {
        private String screenName;
        private Boolean includeReplies;
        private Boolean includeRetweets;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder includeReplies(Boolean includeReplies) {
            this.includeReplies = includeReplies;
            return this;
        }

        public Builder includeRetweets(Boolean includeRetweets) {
            this.includeRetweets = includeRetweets;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, includeReplies, includeRetweets);
        }
    }
}
