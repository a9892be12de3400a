/*
 * Shows a spinning image while weather data loads. show schedules two tasks, each starting after
 * 250 ms and ticking every 33 ms: a one-second fade-in and a repeating task that rotates the image
 * according to the timestamp. hide unschedules both tasks and hides the image. A lock stops show
 * and hide from interleaving, and the contains checks stop repeated show calls from scheduling
 * duplicate tasks.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.Animation;
import com.sonyericsson.uicomponents.util.Scheduler;

public class LoadingIndicator extends Image3d {
    private static final int ANIMATION_DELAY = 250;
    private static final int ANIMATION_INTERVAL = 33;

    private final Object mLock = new Object();

    private Scheduler.Task mUpdateTask;

    private Animation mStartAnim;

    public LoadingIndicator(Resources res, int drawableId) {
        super(res, drawableId);
        init();
    }

    public LoadingIndicator(Bitmap bitmap) {
        super(bitmap);
        init();
    }

    private void init() {
        mUpdateTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long timestamp) {
                LoadingIndicator.this.update(timestamp);
                return true;
            }
        };

        mStartAnim = new Animation(1000) {
            @Override
            public void onStart() {
                // Visibility is switched on only when the fade starts, so update leaves the image
                // alone during the 250 ms delay.
                setVisible(true);
            }

            @Override
            public void onUpdate(float interpolation, float delta) {
                setAlphaf(interpolation);
            }
        };

        // The indicator starts hidden, so it appears only once show's fade-in begins.
        setVisible(false);
        setFiltering(true);
    }

    public void show(Scheduler scheduler) {
        synchronized (mLock) {
            // The fade-in is skipped if the image is already visible, so a second call to show
            // after the fade has finished does not restart it from transparent.
            if (!isVisible() && !scheduler.containsDelayedTask(mStartAnim)) {
                scheduler.scheduleDelayedTask(mStartAnim, ANIMATION_DELAY, ANIMATION_INTERVAL);
            }
            if (!scheduler.containsDelayedTask(mUpdateTask)) {
                scheduler.scheduleDelayedTask(mUpdateTask, ANIMATION_DELAY, ANIMATION_INTERVAL);
            }
        }
    }

    public void hide(Scheduler scheduler) {
        synchronized (mLock) {
            scheduler.unscheduleTask(mUpdateTask);
            scheduler.unscheduleTask(mStartAnim);
            if (isVisible()) {
                setVisible(false);
            }
        }
    }

    public void update(long timestamp) {
        if (isVisible()) {
            // The angle depends only on the timestamp, at 0.3 degrees per ms, negated. For
            // example, t=1000 gives -300. Java's % keeps the sign, so the angle stays in (-360,
            // 0].
            setRotation(0, 0, -(0.3f * timestamp) % 360);
        }
    }
}
