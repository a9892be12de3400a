/*
 * Stand-in for the maker's UI component library: a background thread with a queue. A task's
 * onSetup runs on the posting thread, onExecute on the worker and onFinish back on the posting
 * thread's looper. Workers are pooled: obtain takes one, release gives it back.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Worker {
    public abstract static class Task {
        public void onSetup() {
        }

        public abstract void onExecute();

        public void onFinish() {
        }
    }

    private static final ArrayList<Worker> sPool = new ArrayList<Worker>();

    private final ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "Worker");
        thread.setDaemon(true);
        return thread;
    });
    private final ArrayList<ScheduledFuture<?>> mPending = new ArrayList<ScheduledFuture<?>>();

    private Worker() {
    }

    /** A worker from the pool, or a new one. */
    public static synchronized Worker obtain(int key) {
        return sPool.isEmpty() ? new Worker() : sPool.remove(sPool.size() - 1);
    }

    /** Gives a worker back to the pool, unless it has been closed. */
    public static synchronized void release(Worker worker) {
        if (worker != null && !worker.mExecutor.isShutdown() && !sPool.contains(worker)) {
            sPool.add(worker);
        }
    }

    /** Closes and drops the pooled workers; immediate ones don't finish their queue. */
    public static synchronized void clearPool(boolean immediate) {
        for (Worker worker : sPool) {
            if (immediate) {
                worker.close();
            } else {
                worker.closeWhenEmpty();
            }
        }
        sPool.clear();
    }

    /** Queues the task to start after delay milliseconds. */
    public void post(final Task task, int delay) {
        task.onSetup();
        final Handler client = new Handler(
                Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        synchronized (mPending) {
            mPending.removeIf(ScheduledFuture::isDone);
            try {
                mPending.add(mExecutor.schedule(() -> {
                    task.onExecute();
                    client.post(task::onFinish);
                }, delay, TimeUnit.MILLISECONDS));
            } catch (RejectedExecutionException e) {
                // closed
            }
        }
    }

    /** Drops the tasks that have not started. */
    public void cancelAll() {
        synchronized (mPending) {
            for (ScheduledFuture<?> future : mPending) {
                future.cancel(false);
            }
            mPending.clear();
        }
        mExecutor.purge();
    }

    /** Stops the worker at once, interrupting the running task. */
    public void close() {
        mExecutor.shutdownNow();
    }

    /** Stops the worker once its queue is done. */
    public void closeWhenEmpty() {
        mExecutor.shutdown();
    }
}
