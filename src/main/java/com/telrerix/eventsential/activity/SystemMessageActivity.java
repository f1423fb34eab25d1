/*
 * Displays a full-screen system message chosen by the MessageType intent extra. For a recognised
 * type it fills the title, body and button colour; a missing or unknown type closes the activity
 * immediately. Only "ES2ProtectedEventsPrompt" is handled. The OK button, the close button and the
 * back key all go through dismiss, which for that type stores false via
 * SettingsManager.setShouldShowES2ProtectedEventsPrompt before finishing.
 */
package com.telrerix.eventsential.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;

public class SystemMessageActivity extends BaseActivity {

    private static final String TAG = "SystemMessageAct";
    private String messageType;
    private ImageButton close;
    private TextView rider;
    private TextView title;
    private TextView body;
    private AppCompatButton okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_message);

        setUpStatusBar(Color.BLACK);

        messageType = getIntent().getStringExtra("MessageType");

        close = (ImageButton) this.findViewById(R.id.close);
        rider = (TextView) this.findViewById(R.id.rider);
        title = (TextView) this.findViewById(R.id.title);
        body = (TextView) this.findViewById(R.id.body);
        okButton = (AppCompatButton) this.findViewById(R.id.okButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Covers both a missing extra (null) and an empty string; passing this check keeps
        // messageType non-null for the equals calls here and in dismiss.
        if (TextUtils.isEmpty(messageType)) {
            Log.e(TAG, "Unable to display system message: no messageType specified.");
            finish();
            return;
        }

        // Each recognised type sets this flag inside its own block; a type that matches none of
        // the blocks leaves it false and is rejected below.
        boolean messageRecognized = false;
        if (messageType.equals("ES2ProtectedEventsPrompt")) {
            messageRecognized = true;
            // The rider line is hidden because this message type uses only the title and body.
            rider.setVisibility(View.GONE);
            title.setText(R.string.RestrictedEventsUpgradePromptTitle);
            body.setText(R.string.RestrictedEventsUpgradePromptBody);

            // Tools.getPressableColorStateList derives a colour state list from the theme colour,
            // and it is applied as the OK button's background tint.
            ColorStateList backgroundColors = Tools.getPressableColorStateList(ContextCompat.getColor(this, R.color.ThemeColor));
            okButton.setSupportBackgroundTintList(backgroundColors);
        }

        if (messageRecognized == false) {
            Log.e(TAG, "Unable to display system message: unrecognized messageType.");
            finish();
            return;
        }
    }

    /**
     * Every exit route funnels here, so the prompt setting is stored whichever way the user
     * leaves; other types just finish.
     */
    private void dismiss() {
        if (messageType.equals("ES2ProtectedEventsPrompt")) {
            SettingsManager.setShouldShowES2ProtectedEventsPrompt(this, false);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Back is routed through dismiss instead of the default behaviour, so closing with the back
     * key also records the dismissal.
     */
    @Override
    public void onBackPressed() {
        dismiss();
    }

}
