/*
 * Test helpers that wait for work on other threads and find views by their text. waitFor drives
 * the main looper between polls, so callbacks posted there run. awaitAsyncTask builds on it with
 * the shared AsyncTask pool's completed-task count, which callers read through asyncTasksDone
 * before starting the work.
 */
package com.bravanex.coolad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** What the tests and the launcher do as the host: wait for the app's threads, find its views. */
final class Host {

    private Host() {
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 polls with a 10 ms sleep each give roughly 10 s plus idle time; the final assert
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.call(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The number of AsyncTasks that have ended so far. */
    static long asyncTasksDone() {
        // The count only grows, so it is useful only compared with a value read earlier.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
    }

    /** Waits until more AsyncTasks than {@code done} have ended, then runs what they posted. */
    static void awaitAsyncTask(long done) throws Exception {
        // Strictly greater: at least one task has finished since done was read.
        waitFor(() -> asyncTasksDone() > done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root showing the text, or null. */
    static View find(View root, String text) {
        // Depth-first search with an exact full-text match; the first match in child order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
