package com.calvirio.offline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Holds the app's AsyncTasks on an executor the test runs, so a test sees them end as the app
 * does: the background work, then the result on the main thread.
 */
public final class AppTasks {
    private static PausedExecutorService sExecutor;

    /**
     * Call before the app starts its tasks.
     */
    public static void hold() {
        sExecutor = new PausedExecutorService();
        // Every AsyncTask started after this waits on the paused executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(sExecutor);
    }

    /**
     * Runs the held tasks and what they post to the main thread, until none is left.
     */
    public static void runAll() {
        // Running the main thread can start new tasks, so this loops until the executor stays
        // empty.
        do {
            sExecutor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (sExecutor.hasQueuedTasks());
    }
}
