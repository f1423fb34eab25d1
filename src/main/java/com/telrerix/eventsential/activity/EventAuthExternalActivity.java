/*
 * Signs the user into an event's external login page inside a WebView and moves on to loading the
 * event once the page navigates to the event's success URL. onCreate reads the login and success
 * URLs from the stored event. It requires a complete account token and loads the login URL with
 * authorization headers. The WebViewClient injects the token into the page once through a
 * JavaScript call, intercepts the success URL, and shows a retry snackbar on load errors. The
 * injectedToken flag is shared between those callbacks.
 */
package com.telrerix.eventsential.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.model.ESAuthToken;
import com.telrerix.eventsential.util.Tools;

import java.util.HashMap;
import java.util.Map;

public class EventAuthExternalActivity extends EventBaseActivity {
    private final static String TAG = "EvAuthExtAct";

    private Long eventId = 0L;
    private Event event = null;
    /**
     * Compared case-insensitively against each finished page's URL. Only an exact match triggers
     * the token injection.
     */
    private String loginUrl = null;
    /**
     * Compared case-insensitively against each navigation. An exact match ends this screen; a URL
     * that differs by, e.g., a trailing slash or query string does not.
     */
    private String successUrl = null;
    private WebView webView;
    private LinearLayout snackbar;
    private TextView snackbarLabel;
    private Button snackbarButton;
    private ProgressBar spinner;
    private ESAuthToken token;
    /**
     * Filled once in onCreate and passed only to the single loadUrl call at the end of onCreate.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Ensures the token is injected only once, even if the login page finishes loading again.
     * Tapping retry after a load error clears it so the reloaded page receives the token.
     */
    private boolean injectedToken = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_eventauth_external);

        //Figure out which event we're supposed to be loading
        eventId = getIntent().getLongExtra("EventID", 0);
        try {
            event = getApplicationManager().getDaoSession().getEventDao().queryBuilder()
                    .where(EventDao.Properties.Id.eq(eventId)).uniqueOrThrow();
            loginUrl = event.getExternalAuthLoginUrl();
            successUrl = event.getExternalAuthSuccessUrl();
        } catch (Exception e) {
            Log.e(TAG, "Unable to load event");
            Toast.makeText(this, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //Verify user is properly logged in to Eventsential & go fetch the auth token
        token = ESAccountManager.getInstance().getToken(this, false);
        // The screen only opens with a token that is non-null and reports itself complete.
        // Otherwise it finishes with a login-required message.
        if (token == null || !token.isComplete()) {
            Toast.makeText(this, R.string.ErrorLoginRequired, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        headers.put("Authorization", "Bearer " + token.getToken());
        headers.put("X-Palermo-Client", this.getPackageName());
        headers.put("X-Android-Version", String.valueOf(Build.VERSION.SDK_INT));

        //Build basic activity skeleton (ActionBar + Progress Spinner + WebView + Snackbar Error Display)
        int brandingColor = getBrandingColor();
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(mToolbar, brandingColor, false);
        // The spinner lives inside the toolbar and is driven solely by the WebChromeClient's
        // progress callback.
        spinner = (ProgressBar) mToolbar.findViewById(R.id.progress_spinner);
        webView = (WebView) findViewById(R.id.webView);
        snackbar = (LinearLayout) findViewById(R.id.snackbar);
        snackbarLabel = (TextView) snackbar.findViewById(R.id.label);
        snackbarButton = (Button) snackbar.findViewById(R.id.button);

        //Style controls on the screen
        spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
        snackbar.setVisibility(View.GONE);

        //Configure WebView
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        // JavaScript must be on for the javascript: URL in onPageFinished to call the page's
        // function.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the success URL itself, so that
                // page is never shown.
                if (url.equalsIgnoreCase(successUrl)) {
                    //Authentication succeeded, show event
                    Intent i = new Intent(EventAuthExternalActivity.this, EventLoaderActivity.class);
                    i.putExtra("EventID", eventId);
                    startActivity(i);
                    // Finishing removes the login screen from the back stack, so back from the
                    // event does not return here.
                    finish();
                    return true;
                } else {
                    //Process normally
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both conditions are required. The token goes only to the login URL, and only
                // once per load attempt, because the flag stays set until retry clears it.
                if (!injectedToken && url.equalsIgnoreCase(loginUrl)) {
                    //Once on the login page, hand the auth token to a JS function
                    injectedToken = true;
                    // Passes the value as a quoted "Bearer <token>" string to the page's
                    // authenticationWorkaround function.
                    view.loadUrl("javascript:authenticationWorkaround( 'Bearer " + token.getToken() + "' );");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                Log.e(TAG, "WebView received error code " + errorCode + ": " + description);
                // 48 dp converted to pixels. The snackbar slides by half of that (24 dp) when it
                // appears and disappears.
                final float panelHeight = Tools.convertDipsIntoPx(EventAuthExternalActivity.this, 48);

                snackbarLabel.setText(getString(R.string.ErrorUnableToConnectFatalShort));
                snackbarButton.setText(getString(R.string.SnackbarButtonRetry));
                snackbarButton.setVisibility(View.VISIBLE);
                snackbarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Reload!
                        injectedToken = false;
                        webView.reload();

                        //Animate panel out of view
                        ObjectAnimator shiftAnimation = ObjectAnimator.ofFloat(snackbar, View.TRANSLATION_Y, 0, panelHeight / 2);
                        ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(snackbar, View.ALPHA, 1, 0);
                        AnimatorSet cardTransitionSet = new AnimatorSet();
                        cardTransitionSet.playTogether(shiftAnimation, fadeOutAnimation);
                        cardTransitionSet.setDuration(200);
                        cardTransitionSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                //Unused
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                snackbar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                //Unused
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                //Unused
                            }
                        });
                        cardTransitionSet.start();
                    }
                });
                // Made visible before the animation so the slide up and fade in over 200 ms are
                // drawn.
                snackbar.setVisibility(View.VISIBLE);

                //Animate snackbar into view
                ObjectAnimator shiftAnimation = ObjectAnimator.ofFloat(snackbar, View.TRANSLATION_Y, panelHeight / 2, 0);
                ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(snackbar, View.ALPHA, 0, 1);
                AnimatorSet cardTransitionSet = new AnimatorSet();
                cardTransitionSet.playTogether(shiftAnimation, fadeOutAnimation);
                cardTransitionSet.setDuration(200);
                cardTransitionSet.start();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs up to 100, so the spinner shows for every partial load and hides
                // once loading completes.
                if (progress >= 100) {
                    spinner.setVisibility(View.GONE);
                } else {
                    spinner.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Requests focus on press and release so page inputs can take the keyboard.
                // Returning false leaves the touch for the WebView to handle as usual.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        webView.setVisibility(View.VISIBLE);

        //Load the login URL with additional HTTP headers carrying the auth token
        webView.loadUrl(loginUrl, headers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Loads a blank page before dropping the reference, stopping whatever the login page
            // was running.
            webView.loadUrl("about:blank");
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home simply finishes this screen, unlike the success path, which starts
            // EventLoaderActivity.
            returnToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnToParent() {
        finish();
    }

}
