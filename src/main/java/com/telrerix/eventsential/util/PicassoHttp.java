/*
 * Lazily builds one process-wide Picasso whose downloads go through an OkHttp3 client that sends
 * the app's User-Agent. getInstance creates it on the first call by running the private
 * constructor, which stores the built Picasso in the static field; later calls return that same
 * instance and ignore the Context they are given.
 */
package com.telrerix.eventsential.util;

import android.content.Context;
import android.net.Uri;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/*
 *
 * Shared Picasso instance that loads images through OkHttp3 with the app's
 * User-Agent.
 *
 */
public class PicassoHttp
{
    private static final String TAG = "PicassoHttp";
    private static final boolean debug = false;
    private static Picasso mInstance = null;

    // The constructor stores the built Picasso in the static instance.
    private PicassoHttp(Context context)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A network interceptor runs on each request that goes out over the network, redirects
        // included; the header value is the delegate's User-Agent followed by " OkHttp3".
        builder.networkInterceptors().add(new OkHttp3UserAgentInterceptor(NetworkDelegate.getInstance().getUserAgent(context) + " OkHttp3"));
        OkHttpClient client = builder.build();

        // Picasso logging follows the debug constant, which is false, so logging is off.
        mInstance = new Picasso.Builder(context).loggingEnabled(debug)
                .downloader(new OkHttp3Downloader(client))
                .listener(new Picasso.Listener()
                {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception)
                    {
                    }
                })
                .build();
    }

    public static Picasso getInstance(Context context)
    {
        if(mInstance == null)
        {
            // The created object is discarded; only the constructor's assignment to mInstance
            // matters.
            new PicassoHttp(context);
        }

        return mInstance;
    }
}
