/*
 * Waiting helpers for Robolectric tests in which the app's AsyncTasks run on real threads while
 * their results arrive through the paused main looper. waitFor idles that looper between polls of
 * a condition, settle adds ShadowCountedAsyncTask's count of unfinished tasks, and nextScreen
 * follows the first activity a screen starts by building it as Android would.
 */
package com.telrerix.eventsential;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * What the job tests share: running the main looper while the app's AsyncTasks work on their threads.
 */
public final class Jobs {

    private Jobs() {
    }

    /** Idles the main looper until the condition holds, failing after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition that holds right at the
        // deadline still passes.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Boolean.TRUE.equals counts a null result as false instead of failing on unboxing.
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            // The short sleep lets worker threads progress between runs of the looper.
            Thread.sleep(20);
        }
    }

    /** Idles the main looper until no AsyncTask of the app is queued or running, and their results are in. */
    public static void settle() throws Exception {
        while (true) {
            // A zero count means every task has run, but their results may still wait on the main
            // looper, and handling them can start new tasks, so the loop idles and checks the
            // count again.
            waitFor("the app's tasks to finish", () -> ShadowCountedAsyncTask.unfinished.get() == 0);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowCountedAsyncTask.unfinished.get() == 0) return;
        }
    }

    /**
     * Idles the main looper until the screen starts another activity, then starts that one as Android does;
     * null when none was started within the given time.
     */
    public static Activity nextScreen(Activity screen, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // peek leaves the Intent queued, so getNextStartedActivity below takes it.
        while (shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) return null;
        // Loads the started activity's class by name and builds it from its own Intent, through
        // create, start and resume.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
}
