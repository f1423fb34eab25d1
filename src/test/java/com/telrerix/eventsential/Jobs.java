package com.telrerix.eventsential;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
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

    /** Idles the main looper until no AsyncTask of the app is queued or running, and their results are in. */
    public static void settle() throws Exception {
        while (true) {
            waitFor("the app's tasks to finish", () -> ShadowCountedAsyncTask.unfinished.get() == 0);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowCountedAsyncTask.unfinished.get() == 0) return;
        }
    }

    /** Does what the action does while the AsyncTasks that it starts wait; hands those back for finish. */
    public static List<Runnable> holdingTasks(Callable<?> action) throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            action.call();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return held;
    }

    /** Runs held tasks through on threads of their own, then their results on the main looper. */
    public static void finish(List<Runnable> held) throws Exception {
        for (Runnable task : held) {
            Thread thread = new Thread(task);
            thread.start();
            thread.join();
        }
        settle();
    }

    /** Taps "check status" on the approval prompt that the screen shows. */
    public static Void checkApproval(FragmentActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return null;
    }

    public static boolean showsLoading(FragmentActivity screen) {
        DialogFragment loading = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
        return loading != null && loading.getDialog() != null && loading.getDialog().isShowing();
    }

    /**
     * Idles the main looper until the screen starts another activity, then starts that one as Android does;
     * null when none was started within the given time.
     */
    public static Activity nextScreen(Activity screen, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) return null;
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
}
