// Stand-in for Twitter Kit's TwitterLoginButton: a Button whose click signs in without the Twitter service. The
// callback gets failure unless a signed-in user was named with setSignedInUser (only tests call it), then success
// with that session.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    private Callback<TwitterSession> callback;
    private TwitterSession signedInUser;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This sign-in listener is set on the plain Button, so a later setOnClickListener replaces
        // it. Twitter Kit's button keeps its own listener and calls the one set after starting
        // sign-in.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (signedInUser == null) {
                    callback.failure(new TwitterException("Twitter sign-in is not available"));
                } else {
                    callback.success(new Result<>(signedInUser));
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** Names the user a click signs in (tests only). */
    public void setSignedInUser(TwitterSession session) {
        signedInUser = session;
    }

    /** No sign-in activity is started here, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
