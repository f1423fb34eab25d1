// Stand-in for Twitter Kit's Result: the data a successful Twitter call hands to Callback.success.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
