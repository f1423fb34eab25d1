/*
 * Launches the app from its launcher intent and follows it screen by screen, printing each
 * screen's visible text while the class rule keeps the local server up. start builds the launcher
 * activity, then asks Jobs.nextScreen, with a limit of 3000, for the screen the current one opens;
 * a null answer ends the loop. texts walks a view tree depth-first and collects the text it finds.
 */
package com.telrerix.eventsential;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrerix.eventsential.activity.AppLoaderActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does on a fresh install, against the stub server: the manifest's application, then
 * the launcher activity; it follows each screen the app opens and prints what it shows (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void start() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(AppLoaderActivity.class, launcher).setup().get();
        while (screen != null) {
            Activity next = Jobs.nextScreen(screen, 3000);
            System.out.println("== " + screen.getClass().getSimpleName() + "\n" + texts(screen.getWindow().getDecorView(), new StringBuilder()));
            screen = next;
        }
    }

    static StringBuilder texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so text inside a
        // hidden container never prints.
        if (view == null || view.getVisibility() != View.VISIBLE) return out;
        // Empty text is skipped, and every other text prints on its own line, indented two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
