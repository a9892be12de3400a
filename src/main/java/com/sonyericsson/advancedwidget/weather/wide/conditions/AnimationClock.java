/*
 * Running, the time is uptime minus a start mark; paused, it is the frozen value in mPausedTime,
 * where -1 means running. Resuming moves the start mark so the clock continues from the frozen
 * value.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.os.SystemClock;

/**
 * A pausable animation clock in milliseconds. It runs from 0 at construction and stands still
 * while paused.
 */
public class AnimationClock {
    private long mStart = SystemClock.uptimeMillis();
    private long mPausedTime = -1;

    public long getTime() {
        return mPausedTime >= 0 ? mPausedTime : SystemClock.uptimeMillis() - mStart;
    }

    public void setTime(long time) {
        if (mPausedTime >= 0) {
            mPausedTime = time;
        } else {
            // Moves the start mark back by time, so setTime(500) makes getTime() return 500 now
            // and count on from there.
            mStart = SystemClock.uptimeMillis() - time;
        }
    }

    public void pauseTime() {
        if (mPausedTime < 0) {
            mPausedTime = getTime();
        }
    }

    public void resumeTime() {
        if (mPausedTime >= 0) {
            mStart = SystemClock.uptimeMillis() - mPausedTime;
            mPausedTime = -1;
        }
    }
}
