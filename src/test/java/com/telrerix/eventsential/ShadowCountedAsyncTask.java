/*
 * Every AsyncTask is started through a wrapper executor that raises a shared counter when a task
 * is handed on and lowers it when the task's run ends, whether it returns or throws. Jobs.settle
 * and awaitAll poll that counter to know when no task can still post a result.
 */
package com.telrerix.eventsential;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AsyncTask as Robolectric runs it, counting the tasks handed to their executor and not yet run through, so
 * that a test's app can wait until none of its tasks can still post a result (TestApplicationManager.afterTest,
 * Jobs.settle).
 * A task counts from the moment it is handed on, on the thread that starts it, so no task is missed while its
 * executor's thread is still starting. robolectric.properties puts it in place of Robolectric's own shadow.
 */
@Implements(AsyncTask.class)
public class ShadowCountedAsyncTask<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {

    /**
     * Static, so it counts the tasks of every test in the process; tasks a test leaves running
     * keep it above 0 for the next one.
     */
    static final AtomicInteger unfinished = new AtomicInteger();

    @Implementation
    @Override
    @SafeVarargs
    protected final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        // Only a wrapper is passed to super; the given executor still runs each task, so the
        // thread a task runs on is unchanged.
        return super.executeOnExecutor(task -> {
            // Raised on the calling thread before handing on, so a waiter never sees 0 while a
            // task is still queued.
            unfinished.incrementAndGet();
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still counts as finished and waits do not
                    // run out their time for it.
                    unfinished.decrementAndGet();
                }
            });
        }, params);
    }

    /** Waits until every task started so far has run, its result posted to the main looper. */
    static void awaitAll(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Polls every 10 ms; with a timeout of 0 or less it throws at the first check while any
        // task remains.
        while (unfinished.get() > 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(unfinished.get() + " tasks still run " + timeoutMillis + " ms after their test");
            }
            Thread.sleep(10);
        }
    }
}
