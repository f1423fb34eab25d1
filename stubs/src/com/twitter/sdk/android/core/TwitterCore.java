// Stand-in for Twitter Kit's TwitterCore kit (handed to Fabric.with): keeps the auth config; no Twitter service is
// reached.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
