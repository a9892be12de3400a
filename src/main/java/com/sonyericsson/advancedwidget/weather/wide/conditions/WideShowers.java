/*
 * Builds a showers scene from a falling-rain layer and a layer of drops running down the glass,
 * and drives both from one scheduled update that passes the timestamp to each layer and then
 * invalidates the host view. onRelease frees the layers' bitmaps, and onRecreate reloads them and
 * puts this task back on the scheduler. The running-drops seed is saved and restored through the
 * bundle methods. loadFromBundle must run before onAddedTo, because the seed is read only when the
 * layers are built.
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

public class WideShowers extends Component implements Scheduler.Task, Recreatable {
    private static final int UPDATES_PER_SECOND = 30;

    private static final int SEED_NOT_SET = -1;
    private static final String BUNDLE_KEY_RUNNINGDROPS_SEED = "RunningDropsSeed";

    private final Resources mRes;
    private final Scheduler mScheduler;
    private final View mView;

    private WideRunningDrops mRunningDrops;
    private WideFallingRain mFallingRain;
    private int mRunningDropsSeed = SEED_NOT_SET;

    public WideShowers(Resources res, View view, Scheduler scheduler) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        // A restored seed is kept, so the running drops get the same random timings as before.
        // Otherwise a new seed in 1..9999 is drawn, which can never equal SEED_NOT_SET.
        if (mRunningDropsSeed == SEED_NOT_SET) {
            mRunningDropsSeed = new Random().nextInt(9999) + 1;
        }

        mFallingRain = new WideFallingRain(mRes, R.drawable.a_raindrop_blur, 240, 30);
        mFallingRain.setAngle(6, 9);
        // Five drops with small, medium and big sizes all enabled give six drop types: a plain and
        // a mirrored variant per size.
        mRunningDrops = new WideRunningDrops(mRes, 5, true, true, true, mRunningDropsSeed);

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
        mScheduler.updateTask(this);
        // 1000 / 30 gives a delay of 33 ms, in integer division.
        mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND);
    }

    @Override
    public boolean onUpdate(long now) {
        mFallingRain.onUpdate(now);
        mRunningDrops.onUpdate(now);
        mView.invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, float parentX, float parentY) {
    }

    @Override
    public Bundle saveToBundle() {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_KEY_RUNNINGDROPS_SEED, mRunningDropsSeed);
        return b;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            mRunningDropsSeed = bundle.getInt(BUNDLE_KEY_RUNNINGDROPS_SEED, SEED_NOT_SET);
        }
    }
}
