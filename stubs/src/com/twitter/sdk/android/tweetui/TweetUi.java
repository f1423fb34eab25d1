// Stand-in for Twitter Kit's TweetUi kit (handed to Fabric.with).
package com.twitter.sdk.android.tweetui;

import io.fabric.sdk.android.Kit;

/**
 * Twitter Kit's TweetUi also offers getInstance().
 */
public class TweetUi extends Kit {
}
