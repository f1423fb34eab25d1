// Stand-in for Twitter Kit's UserTimeline: a user's tweets, newest first, from the stand-in tweet service (TweetService).
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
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
        TweetService.page("Twitter timeline of @" + screenName, "statuses/user_timeline.json", sinceId, callback,
                "screen_name", screenName, "exclude_replies", String.valueOf(!includeReplies), "include_rts", String.valueOf(includeRetweets));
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
            // Twitter Kit's builder also takes userId and maxItemsPerRequest; here only the screen
            // name picks the user.
            return new UserTimeline(screenName, includeReplies, includeRetweets);
        }
    }
}
