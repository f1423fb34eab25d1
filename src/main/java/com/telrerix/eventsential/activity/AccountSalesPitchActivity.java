/*
 * Presents a pitch that urges the user to log in or sign up. The rider, title, body text and
 * button visibility are chosen from the LoginMessage extra and from whether the selected event has
 * social features. Both action buttons forward EventID, TenantID, IsOneTimeUpgrade and the
 * restricted-event flag to AccountLoginActivity and then finish this screen. When LoginMessage is
 * OneTimeUpgrade, the close button, back and the unlink button all lead to displayUnlinkPrompt.
 * Confirming that prompt clears ES2 authentication data and records the sync-account migration as
 * done before finishing.
 */
package com.telrerix.eventsential.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ES2AuthDataManager;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.util.SettingsManager;

public class AccountSalesPitchActivity extends BaseActivity {
    private static final String TAG = "AcctSalesPitchAct";

    /**
     * Zero means no event or tenant was supplied, because getLongExtra defaults to 0; the button
     * handlers mostly forward these only when they are positive.
     */
    private long eventId = 0;
    private long tenantId = 0;
    /**
     * Selects the rider text and the close/back behaviour. Null, empty or "none" fall through to
     * the generic login rider.
     */
    private String loginMessage;
    /**
     * Only forwarded to AccountLoginActivity; it does not affect the layout of this screen.
     */
    private boolean isOneTimeUpgrade;

    private ImageButton close;
    private TextView rider;
    private TextView title;
    private TextView body1;
    private TextView body2;
    private RelativeLayout bulletPoints;
    private AppCompatButton switchToLoginModeButton;
    private AppCompatButton startButton;
    private AppCompatButton unlinkButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountsalespitch);

        setUpStatusBar(ContextCompat.getColor(this, R.color.SystemHeaderBackground));

        loginMessage = getIntent().getStringExtra("LoginMessage");
        isOneTimeUpgrade = getIntent().getBooleanExtra("IsOneTimeUpgrade", false);
        eventId = getIntent().getLongExtra("EventID", 0);
        tenantId = getIntent().getLongExtra("TenantID", 0);

        close = findViewById(R.id.close);
        rider = findViewById(R.id.rider);
        title = findViewById(R.id.title);
        body1 = findViewById(R.id.body1);
        body2 = findViewById(R.id.body2);
        bulletPoints = findViewById(R.id.bulletPoints);
        switchToLoginModeButton = findViewById(R.id.switchToLoginModeButton);
        startButton = findViewById(R.id.startButton);
        unlinkButton = findViewById(R.id.unlinkButton);

        // Only the OneTimeUpgrade message makes close open the unlink prompt instead of just
        // finishing. The null check is needed because the extra may be absent.
        if (loginMessage != null && loginMessage.equals("OneTimeUpgrade")) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayUnlinkPrompt();
                }
            });
        } else {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The no-social check takes precedence over every LoginMessage. A selected event whose
        // getHasSocial is null or false always shows the login rider and hides the title and
        // bullet points, even for OneTimeUpgrade. This branch leaves unlinkButton as the layout
        // inflated it.
        if (getApplicationManager().getSelectedEvent() != null &&
                (getApplicationManager().getSelectedEvent().getHasSocial() == null || !getApplicationManager().getSelectedEvent().getHasSocial())) {
            rider.setVisibility(View.VISIBLE);
            rider.setText(R.string.SalesPitchRiderLogin);

            title.setVisibility(View.GONE);

            body1.setText(R.string.AccountSalesPitchBody1NoSocial);
            body2.setText(R.string.AccountSalesPitchBody2NoSocial);

            bulletPoints.setVisibility(View.GONE);

        } else if (!TextUtils.isEmpty(loginMessage) && !loginMessage.equals("none")) {
            // Each known message picks its own rider string and hides the title, and only
            // OneTimeUpgrade shows the unlink button. For example, "Messaging" gives
            // SalesPitchRiderMessaging with no unlink button.
            if (loginMessage.equals("RestrictedEvent")) {
                rider.setVisibility(View.VISIBLE);
                rider.setText(R.string.SalesPitchRiderRestrictedEvent);

                title.setVisibility(View.GONE);
                unlinkButton.setVisibility(View.GONE);

            } else if (loginMessage.equals("Messaging")) {
                rider.setVisibility(View.VISIBLE);
                rider.setText(R.string.SalesPitchRiderMessaging);

                title.setVisibility(View.GONE);
                unlinkButton.setVisibility(View.GONE);

            } else if (loginMessage.equals("TimelinePost")) {
                rider.setVisibility(View.VISIBLE);
                rider.setText(R.string.SalesPitchRiderTimelineCompose);

                title.setVisibility(View.GONE);
                unlinkButton.setVisibility(View.GONE);

            } else if (loginMessage.equals("LikeOrComment")) {
                rider.setVisibility(View.VISIBLE);
                rider.setText(R.string.SalesPitchRiderLikeOrComment);

                title.setVisibility(View.GONE);
                unlinkButton.setVisibility(View.GONE);

            } else if (loginMessage.equals("OneTimeUpgrade")) {
                rider.setVisibility(View.VISIBLE);
                rider.setText(R.string.SalesPitchRiderOneTimeUpgrade);

                title.setVisibility(View.GONE);
                unlinkButton.setVisibility(View.VISIBLE);

            } else if (loginMessage.equals("ReportContent")) {
                rider.setVisibility(View.VISIBLE);
                rider.setText(R.string.SalesPitchRiderReport);

                title.setVisibility(View.GONE);
                unlinkButton.setVisibility(View.GONE);

            } else {
                // An unrecognised non-empty message, such as "Foo", hides the rider and shows the
                // title instead.
                rider.setVisibility(View.GONE);

                title.setVisibility(View.VISIBLE);
                unlinkButton.setVisibility(View.GONE);
            }
        } else {
            // Reached when LoginMessage is null, empty or "none" and either no event is selected
            // or the selected event has social features.
            rider.setVisibility(View.VISIBLE);
            rider.setText(R.string.SalesPitchRiderLogin);

            title.setVisibility(View.GONE);
            unlinkButton.setVisibility(View.GONE);
        }

        // Opens AccountLoginActivity in login mode, and finish() takes this pitch off the back
        // stack so returning does not land here.
        switchToLoginModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), AccountLoginActivity.class);
                intent.putExtra("AccountAction", "AccountLogin");
                if (isOneTimeUpgrade) {
                    intent.putExtra("IsOneTimeUpgrade", true);
                }
                if (tenantId > 0) {
                    intent.putExtra("TenantID", tenantId);
                }
                // IsAuthenticatingForRestricted is set only for RestrictedEvent; the block further
                // down sets it again together with EventID.
                if (loginMessage != null && loginMessage.equals("RestrictedEvent")) {
                    intent.putExtra("IsAuthenticatingForRestricted", true);
                }
                if (eventId > 0) {
                    intent.putExtra("EventID", eventId);
                }
                // For RestrictedEvent, EventID is put even when it is 0, so the login screen
                // always receives that key in this case.
                if (loginMessage != null && loginMessage.equals("RestrictedEvent")) {
                    intent.putExtra("IsAuthenticatingForRestricted", true);
                    intent.putExtra("EventID", eventId);
                }
                startActivity(intent);
                finish();
            }
        });

        // Forwards the same extras as the login button but with AccountAction AccountSignup. Here
        // EventID is sent only when positive, restricted events included.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), AccountLoginActivity.class);
                intent.putExtra("AccountAction", "AccountSignup");
                if (isOneTimeUpgrade) {
                    intent.putExtra("IsOneTimeUpgrade", true);
                }
                if (tenantId > 0) {
                    intent.putExtra("TenantID", tenantId);
                }
                if (eventId > 0) {
                    intent.putExtra("EventID", eventId);
                }
                if (loginMessage != null && loginMessage.equals("RestrictedEvent")) {
                    intent.putExtra("IsAuthenticatingForRestricted", true);
                }
                startActivity(intent);
                finish();
            }
        });

        unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayUnlinkPrompt();
            }
        });

        // The tints are applied in code so the start button uses ThemeColor and the unlink button
        // uses SystemRed on every API level ViewCompat supports.
        ViewCompat.setBackgroundTintList(startButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ThemeColor)));
        ViewCompat.setBackgroundTintList(unlinkButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed)));
    }

    /**
     * During a one-time upgrade, back is intercepted so the user must confirm or cancel unlinking
     * rather than leave without a choice.
     */
    @Override
    public void onBackPressed() {
        if (loginMessage != null && loginMessage.equals("OneTimeUpgrade")) {
            displayUnlinkPrompt();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a MultiButtonDialogFragment from bundle arguments plus a listener. The tag it is
     * shown with must match the tag the callbacks use to find and dismiss it.
     */
    private void displayUnlinkPrompt() {
        MultiButtonDialogFragment dialog = MultiButtonDialogFragment.newInstance();

        Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.SalesPitchOneTimeUpgradeDialogTitle));
        args.putString("message", getString(R.string.SalesPitchOneTimeUpgradeDialogMessage));
        // The positive (yes) slot carries the No Thanks text, so declining the upgrade is the
        // positive action and Cancel is the negative one.
        args.putString("yesButtonText", getString(R.string.SalesPitchOneTimeUpgradeNoThanksButton));
        args.putString("noButtonText", getString(android.R.string.cancel));
        dialog.setArguments(args);

        dialog.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                try {
                    // A failed dismissal is only logged, so the unlink steps below still run.
                    MultiButtonDialogFragment fragment = (MultiButtonDialogFragment)getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if (fragment != null) {
                        fragment.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }

                // Declining clears the stored ES2 authentication data and sets the ES2
                // sync-account migration flag to true, and only then closes this screen.
                ES2AuthDataManager.clearES2AuthenticationData(AccountSalesPitchActivity.this);
                SettingsManager.setHasPerformedES2SyncAccountMigration(AccountSalesPitchActivity.this,true);
                finish();
            }
            // The neutral action does nothing, and no neutral button text is supplied in the
            // arguments.
            @Override
            public void onNeutralActionSelected() {
            }
            @Override
            public void onNegativeActionSelected() {
                // Cancel only dismisses the dialog and leaves the user on the sales pitch.
                try {
                    MultiButtonDialogFragment fragment = (MultiButtonDialogFragment)getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if (fragment != null) {
                        fragment.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
            }
        });

        // This tag is the one both listener callbacks look up.
        dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }
}
