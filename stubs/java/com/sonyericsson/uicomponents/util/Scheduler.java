/*
 * Stand-in for the maker's UI component library: runs tasks against its clock. Running tasks run
 * on every update(); delayed tasks run on a Handler of the creating thread after their delay and
 * then every interval. A task that returns false is removed. While blocked nothing runs and
 * nothing new is scheduled.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

public class Scheduler {
    public interface Task {
        boolean onUpdate(long now);
    }

    private final ArrayList<Task> mRunning = new ArrayList<Task>();
    private final HashMap<Task, Runnable> mDelayed = new HashMap<Task, Runnable>();
    private final Handler mHandler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private boolean mBlocked;

    /** Milliseconds; the time base given to the tasks. */
    public long getTime() {
        return SystemClock.uptimeMillis();
    }

    /** Runs every running task once. */
    public void update() {
        if (!mBlocked) {
            for (Task task : new ArrayList<Task>(mRunning)) {
                if (mRunning.contains(task) && !task.onUpdate(getTime())) {
                    mRunning.remove(task);
                }
            }
        }
    }

    public void scheduleRunningTask(Task task) {
        if (!mBlocked && !mRunning.contains(task)) {
            mRunning.add(task);
        }
    }

    public void scheduleDelayedTask(Task task, long delay) {
        scheduleDelayedTask(task, delay, delay);
    }

    public void scheduleDelayedTask(final Task task, long delay, final long interval) {
        if (mBlocked) {
            return;
        }
        unscheduleDelayedTask(task);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (mDelayed.get(task) != this) {
                    return;
                }
                if (mBlocked || task.onUpdate(getTime())) {
                    mHandler.postDelayed(this, interval);
                } else {
                    mDelayed.remove(task);
                }
            }
        };
        mDelayed.put(task, run);
        mHandler.postDelayed(run, delay);
    }

    public boolean containsDelayedTask(Task task) {
        return mDelayed.containsKey(task);
    }

    /** Runs the task once now. */
    public void updateTask(Task task) {
        if (!mBlocked) {
            task.onUpdate(getTime());
        }
    }

    public void unscheduleTask(Task task) {
        mRunning.remove(task);
        unscheduleDelayedTask(task);
    }

    public void unscheduleDelayedTask(Task task) {
        Runnable run = mDelayed.remove(task);
        if (run != null) {
            mHandler.removeCallbacks(run);
        }
    }

    public void unscheduleAllTasks() {
        mRunning.clear();
        for (Task task : new ArrayList<Task>(mDelayed.keySet())) {
            unscheduleDelayedTask(task);
        }
    }

    public void block() {
        mBlocked = true;
    }

    public void unblock() {
        mBlocked = false;
    }
}
