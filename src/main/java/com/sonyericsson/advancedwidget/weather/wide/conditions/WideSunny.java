package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

/**
 * Drawing of sunny background with two layers of rotating sun rays
 */
public class WideSunny extends Component implements Scheduler.Task, Recreatable {

    /** Bitmap animation frames per second */
    private static final int UPDATES_PER_SECOND = 10;

    // constants to define sun ray animation...
    private static final int RAYS_1_ROTATION_PERIOD = 40000;
    /**
     * Rotation periods in ms: layer 1 turns a full circle every 40 s and layer 2 every 60 s, so
     * the two ray sets keep drifting against each other.
     */
    private static final int RAYS_2_ROTATION_PERIOD = 60000;

    // rays alpha pulsating animation...
    private static final float RAYS_1_ALPHA_AMPLITUDE = .2f;
    /**
     * Alpha swings in opposite phase with a 4 s period. Layer 1 stays in 0.6..1.0 (0.8 ± 0.2) and
     * layer 2 in 0..1.0 (0.5 ∓ 0.5). At now = 0, 4000 or 8000 ms, layer 1 is at 1.0 while layer 2
     * is at 0.
     */
    private static final float RAYS_2_ALPHA_AMPLITUDE = .5f;
    private static final int RAYS_1_ALPHA_PERIOD = 4000;
    private static final int RAYS_2_ALPHA_PERIOD = 4000;

    /** Layer with first set of sun rays */
    private Image3d mRays1;

    /** Layer with second set of sun rays */
    private Image3d mRays2;

    /** resources */
    private final Resources mRes;

    /** View */
    private final View mView;

    /** Scheduler */
    private final Scheduler mScheduler;

    /** sunPosX */
    private final float mSunPosX;

    /** sunPosY */
    private final float mSunPosY;

    /**
     * Constructor
     *
     * @param res resources
     * @param view parent view
     * @param scheduler scheduler
     * @param sunPosX horizontal position of the sun
     * @param sunPosY vertical position of the sun
     */
    public WideSunny(Resources res, View view, Scheduler scheduler, float sunPosX, float sunPosY) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
        mSunPosX = sunPosX;
        mSunPosY = sunPosY;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true); // i.e. fill parent
        Container sun = new Container();
        addChild(sun);

        mRays1 = new Image3d();
        sun.addChild(mRays1);

        mRays2 = new Image3d();
        sun.addChild(mRays2);
        sun.layout(this, mSunPosX, mSunPosY);
    }

    @Override
    public void onRelease() {
        mRays1.setBitmap(null);
        mRays2.setBitmap(null);
    }

    @Override
    public void onRecreate() {
        Bitmap bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_sunny_rays_1);
        mRays1.setBitmap(bitmap);
        mRays1.setScaling(1.5f);
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_sunny_rays_2);
        mRays2.setBitmap(bitmap);
        mRays2.setScaling(1.5f);
        // This needs onAddedTo to have run, because the ray layers are created there. The first
        // update comes after 1000 / 10 = 100 ms.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public boolean onUpdate(long now) {
        // The angle comes from absolute time and is not accumulated. At now = 10000 ms layer 1 is
        // at -90 degrees and layer 2 at -60.
        mRays1.setRotation(0, 0, -now / (float)RAYS_1_ROTATION_PERIOD * 360f);
        mRays2.setRotation(0, 0, -now / (float)RAYS_2_ROTATION_PERIOD * 360f);
        float alpha = (float)(RAYS_1_ALPHA_AMPLITUDE * Math.cos((now / (float)RAYS_1_ALPHA_PERIOD)
                * Math.PI * 2));
        mRays1.setAlphaf(0.8f + alpha);
        alpha = (float)(RAYS_2_ALPHA_AMPLITUDE * Math.cos((now / (float)RAYS_2_ALPHA_PERIOD) * Math.PI * 2));
        mRays2.setAlphaf(0.5f - alpha);
        mView.invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, float parentX, float parentY) {
        // Nothing to do
    }

    @Override
    public Bundle saveToBundle() {
        return null;
    }

    @Override
    public void loadFromBundle(Bundle state) {
        // Nothing to do
    }

}
