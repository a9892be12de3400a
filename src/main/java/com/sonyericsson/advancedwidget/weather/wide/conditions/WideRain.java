/*
 * Builds a rain scene from a WideFallingRain layer and a WideRunningDrops layer, both created in
 * onAddedTo. Both layers are driven by this component's scheduled onUpdate at 30 updates per
 * second, which also invalidates the view. onRecreate has both layers reload their resources and
 * then schedules the task, while onRelease has both drop them. The running drops seed is saved and
 * restored through a Bundle, so a rebuilt scene reuses it.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

public class WideRain extends Component implements Scheduler.Task, Recreatable {
    private static final String BUNDLE_KEY_RUNNINGDROPS_SEED = "RunningDropsSeed";
    /** Seed not set value */
    private static final int SEED_NOT_SET = -1;
    /**
     * 1000 / 30 truncates to 33 ms for the first delay set in onRecreate.
     */
    private static final int UPDATES_PER_SECOND = 30;

    private final Resources mRes;
    private final View mView;
    private final Scheduler mScheduler;

    private WideFallingRain mFallingRain;
    private WideRunningDrops mRunningDrops;

    private int mRunningDropsSeed = SEED_NOT_SET;

    public WideRain(final Resources res, final View view, final Scheduler scheduler) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);
        // nextInt(9999) + 1 gives 1..9999, never SEED_NOT_SET; a seed restored by loadFromBundle
        // skips this block.
        if (mRunningDropsSeed == SEED_NOT_SET) {
            final Random seed = new Random();
            mRunningDropsSeed = seed.nextInt(9999) + 1;
        }
        mFallingRain = new WideFallingRain(mRes, R.drawable.a_raindrop_blur, 240, 60);
        mFallingRain.setAngle(6, 9);
        mRunningDrops = new WideRunningDrops(mRes, 10, true, true, true, mRunningDropsSeed);
        // The falling rain is added first, ahead of the running drops in the child order.
        addChild(mFallingRain);
        addChild(mRunningDrops);
    }

    @Override
    public void onRelease() {
        mFallingRain.onRelease();
        mRunningDrops.onRelease();
    }

    @Override
    public void onRecreate() {
        mFallingRain.onRecreate();
        mRunningDrops.onRecreate();
        // The scheduler here, and the view in onUpdate, are used without null checks, so both
        // constructor arguments must be non-null.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public boolean onUpdate(final long now) {
        mFallingRain.onUpdate(now);
        mRunningDrops.onUpdate(now);
        mView.invalidate();
        return true;
    }

    @Override
    public void onDraw(final Canvas canvas, final float offsetX, final float offsetY) {
    }

    @Override
    public Bundle saveToBundle() {
        final Bundle b = new Bundle();
        b.putInt(BUNDLE_KEY_RUNNINGDROPS_SEED, mRunningDropsSeed);
        return b;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        if (bundle != null) {
            // A missing key yields SEED_NOT_SET, so onAddedTo draws a new seed.
            mRunningDropsSeed = bundle.getInt(BUNDLE_KEY_RUNNINGDROPS_SEED, SEED_NOT_SET);
        }
    }
}
