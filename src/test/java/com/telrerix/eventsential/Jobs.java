package com.telrerix.eventsential;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * What the job tests share: running the main looper while the app's AsyncTasks work on their threads.
 */
public final class Jobs {

    private Jobs() {
    }

    /** Idles the main looper until the condition holds, failing after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Idles the main looper until the app's AsyncTasks queued on the serial executor so far (agenda reconciles,
     * directory, messages, ...) have finished, their results included.
     */
    public static void waitForQueuedTasks() throws Exception {
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        waitFor("the queued tasks", () -> done[0]);
    }
}
