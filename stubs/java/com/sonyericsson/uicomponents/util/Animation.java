/*
 * Stand-in for the maker's UI component library: a scheduler task that runs over its duration,
 * giving onUpdate the interpolated progress from 0 to 1, then onFinish.
 */
package com.sonyericsson.uicomponents.util;

import android.view.animation.Interpolator;

public abstract class Animation implements Scheduler.Task {
    private int mDuration;
    private Interpolator mInterpolator;
    private long mStart = -1;

    public Animation() {
    }

    public Animation(int duration) {
        mDuration = duration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void onStart() {
    }

    public void onUpdate(float interpolation, float time) {
    }

    public void onFinish() {
    }

    @Override
    public final boolean onUpdate(long now) {
        if (mStart < 0) {
            mStart = now;
            onStart();
        }
        float time = mDuration <= 0 ? 1 : Math.max(0, Math.min(1, (now - mStart) / (float)mDuration));
        onUpdate(mInterpolator != null ? mInterpolator.getInterpolation(time) : time, time);
        if (time < 1) {
            return true;
        }
        mStart = -1;
        onFinish();
        return false;
    }
}
