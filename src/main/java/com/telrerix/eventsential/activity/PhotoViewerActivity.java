/*
 * Shows one remote photo full screen, loading the URL passed in the launching intent into an
 * ImageView through a shared Picasso instance. The request asks the server for a copy no larger
 * than the current display. A spinner stays visible until loading ends, whether it succeeds or
 * fails. The close button finishes the activity.
 */
package com.telrerix.eventsential.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.util.PicassoHttp;
import com.squareup.picasso.Callback;

public class PhotoViewerActivity extends BaseActivity {
    private static final String TAG = "PhotoViewerAct";

    private ImageView photo;
    private ImageButton close;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoviewer);
        setUpStatusBar(Color.TRANSPARENT);

        photo = (ImageView) findViewById(R.id.photo);
        close = (ImageButton) findViewById(R.id.close);
        progress = (ProgressBar) findViewById(R.id.progress);

        // The address comes from the "URL" string extra; a missing or empty value shows the same
        // error toast used for a failed load.
        String url = getIntent().getStringExtra("URL");
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(PhotoViewerActivity.this, R.string.ErrorUnableToLoadPhoto, Toast.LENGTH_SHORT).show();
        }

        // The display's pixel size is appended as query parameters, so a 1080x1920 screen requests
        // url + "?maxWidth=1080&maxHeight=1920". This expects the URL to carry no query string of
        // its own.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        PicassoHttp.getInstance(getApplicationContext())
                .load(url + "?maxWidth=" + metrics.widthPixels + "&maxHeight=" + metrics.heightPixels)
                .error(R.drawable.image_loading_failed)
                .into(photo, new Callback() {
                    // The spinner is hidden on both outcomes. On error, the image_loading_failed
                    // drawable is also shown, and a toast explains the failure.
                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        Log.e(TAG, "Failed to load photo");
                        progress.setVisibility(View.GONE);
                        Toast.makeText(PhotoViewerActivity.this, R.string.ErrorUnableToLoadPhoto, Toast.LENGTH_SHORT).show();
                    }
                });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
