/*
 * Animates a partly sunny scene: a sun container holding a rays image whose alpha pulses, and a
 * container of four clouds that each drift on their own period. onAddedTo builds the component
 * tree and must run before onRecreate, onUpdate and onRelease, because all three use the rays
 * image and cloud container it creates. onRecreate decodes the bitmaps and, when a scheduler was
 * given, registers this object as a task; onUpdate then sets the rays alpha and advances each
 * cloud. onRelease drops the bitmaps so that onRecreate can load them again. The cloud seed is
 * saved to and restored from a Bundle, so a rebuilt scene keeps the same cloud phases.
 */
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

import java.util.Random;

public class WidePartlySunny extends Component implements Scheduler.Task, Recreatable {
    public static final String ANIMATION_RAYS_ID = "Rays";
    /** Marks the seed as not set */
    private static final int SEED_NOT_SET = -1;
    /**
     * Factor passed to each cloud bitmap decode in onRecreate; its inverse is applied as cloud
     * scaling in onAddedTo.
     */
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();
    /**
     * onRecreate passes 1000 / 20 = 50 ms to scheduleDelayedTask.
     */
    private static final int UPDATES_PER_SECOND = 20;

    /**
     * The rays alpha swings ±0.4 around 0.6, so it ranges from 0.2 to 1.0 over each
     * RAYS_1_ALPHA_PERIOD.
     */
    private static final float RAYS_1_ALPHA_AMPLITUDE = 0.4f;
    /** ms */
    private static final int RAYS_1_ALPHA_PERIOD = 4000;

    private final Resources mRes;
    /**
     * Null when built with the three-argument constructor; onUpdate then skips invalidation, and
     * onRecreate skips scheduling because mScheduler is null too.
     */
    private final View mView;
    private final Scheduler mScheduler;

    private final float mSunPosX;
    private final float mSunPosY;

    /**
     * Seed for the cloud phases; stays SEED_NOT_SET until onAddedTo draws one or loadFromBundle
     * restores one.
     */
    private int mSeed = SEED_NOT_SET;

    private Image3d mRays1;

    private Container mAnimatingClouds;

    public WidePartlySunny(final Resources res, final View view, final Scheduler scheduler,
            final float sunPosX, final float sunPosY) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
        mSunPosX = sunPosX;
        mSunPosY = sunPosY;
    }

    /**
     * For use inside a component that drives this one: with no view or scheduler, the owner must
     * call onUpdate itself, as WidePartlySunnyShowers does.
     */
    public WidePartlySunny(final Resources res, final float sunPosX, final float sunPosY) {
        this(res, null, null, sunPosX, sunPosY);
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);
        final Container sun = new Container();
        addChild(sun);
        {
            mRays1 = new Image3d();
            mRays1.setId(ANIMATION_RAYS_ID);
            sun.addChild(mRays1);
            // Places the sun container at the given sun coordinates relative to this component.
            sun.layout(this, mSunPosX, mSunPosY);
        }
        // nextInt(999) + 1 yields 1..999, so a generated seed never equals SEED_NOT_SET; a seed
        // restored from a bundle skips this block and reproduces the same phases.
        if (mSeed == SEED_NOT_SET) {
            final Random seed = new Random();
            mSeed = seed.nextInt(999) + 1;
        }
        // Each cloud's phase is drawn from this seeded generator in a fixed order, so the same
        // seed gives the same four phases.
        final Random r = new Random(mSeed);
        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        {
            mAnimatingClouds.setSizeToParent(true);

            // Start positions and travel are fractions of the parent size, and vertical travel is
            // derived from horizontal travel; e.g. a 400 px wide parent gives cloud1 a start x of
            // 180, distanceX of -160 and distanceY of -16.
            final float startPosX1 = mParent.getWidth() * 0.45f;
            final float startPosY1 = mParent.getHeight() * 0.4f;
            final float distanceX1 = mParent.getWidth() * -0.4f;
            final float distanceY1 = distanceX1 * 0.1f;
            final long period1 = 33000L;
            // The phase is a random point within the period: nextFloat 0.5 gives 16500 ms for this
            // 33000 ms cloud.
            final long phase1 = (long)(period1 * r.nextFloat());
            final WideCloudy.AnimatedCloud cloud1 = new WideCloudy.AnimatedCloud(null, startPosX1,
                    startPosY1, distanceX1, distanceY1, period1, phase1);
            final float startPosX2 = mParent.getWidth() * 0.03f;
            final float startPosY2 = mParent.getHeight() * 0.35f;
            final float distanceX2 = mParent.getWidth() * -0.47f;
            final float distanceY2 = distanceX2 * 0.05f;
            final long period2 = 30000L;
            final long phase2 = (long)(period2 * r.nextFloat());
            final WideCloudy.AnimatedCloud cloud2 = new WideCloudy.AnimatedCloud(null, startPosX2,
                    startPosY2, distanceX2, distanceY2, period2, phase2);
            final float startPosX3 = mParent.getWidth() * 0.25f;
            final float startPosY3 = mParent.getHeight() * 0.5f;
            final float distanceX3 = mParent.getWidth() * -0.55f;
            final float distanceY3 = distanceX3 * 0.2f;
            final long period3 = 28000L;
            final long phase3 = (long)(period3 * r.nextFloat());
            final WideCloudy.AnimatedCloud cloud3 = new WideCloudy.AnimatedCloud(null, startPosX3,
                    startPosY3, distanceX3, distanceY3, period3, phase3);
            final float startPosX4 = mParent.getWidth() * -0.19f;
            final float startPosY4 = mParent.getHeight() * 0.45f;
            final float distanceX4 = mParent.getWidth() * -0.4f;
            final float distanceY4 = distanceX4 * 0.25f;
            final long period4 = 24000L;
            final long phase4 = (long)(period4 * r.nextFloat());
            final WideCloudy.AnimatedCloud cloud4 = new WideCloudy.AnimatedCloud(null, startPosX4,
                    startPosY4, distanceX4, distanceY4, period4, phase4);

            // Clouds are scaled by the inverse of SCALE_FACTOR, which is the factor their bitmaps
            // are decoded with in onRecreate.
            final float descaleFactor = 1 / SCALE_FACTOR;
            cloud1.setScaling(descaleFactor);
            cloud2.setScaling(descaleFactor);
            cloud3.setScaling(descaleFactor);
            cloud4.setScaling(descaleFactor);
            cloud1.setResizefactor(0.8);
            cloud2.setResizefactor(0.8);
            cloud3.setResizefactor(0.8);
            cloud4.setResizefactor(0.8);

            // Insertion order fixes the child indices 0..3 that onRecreate and the update and
            // release loops rely on.
            mAnimatingClouds.addChild(cloud1);
            mAnimatingClouds.addChild(cloud2);
            mAnimatingClouds.addChild(cloud3);
            mAnimatingClouds.addChild(cloud4);
        }
    }

    @Override
    public void onRelease() {
        // Clears the bitmaps but keeps the components, so onRecreate can fill them again.
        mRays1.setBitmap(null);

        final int nbrChildren = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            // The cast holds because onAddedTo adds only AnimatedCloud instances to
            // mAnimatingClouds.
            final WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(i);
            cloud.setBitmap(null);
        }
    }

    @Override
    public void onRecreate() {
        // The rays are decoded with a fixed factor of 1.5 rather than SCALE_FACTOR.
        final Bitmap rays1Bm = BitmapUtils.decodeResource(mRes, R.drawable.a_sunny_rays_1, 1.5f);
        mRays1.setBitmap(rays1Bm);

        // Bitmaps are assigned by child index: index 0 (cloud1) gets cloud_03, index 1 cloud_01,
        // index 2 partly_sunny_05 and index 3 cloud_02, whatever the local variable names say.
        final Bitmap cloud3Bm = BitmapUtils
                .decodeResource(mRes, R.drawable.a_cloudy_cloud_03, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(0)).setBitmap(cloud3Bm);

        final Bitmap cloud2Bm = BitmapUtils
                .decodeResource(mRes, R.drawable.a_cloudy_cloud_01, 240, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(1)).setBitmap(cloud2Bm);

        final Bitmap cloud4Bm = BitmapUtils
                .decodeResource(mRes, R.drawable.a_partly_sunny_05, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(2)).setBitmap(cloud4Bm);

        final Bitmap cloud1Bm = BitmapUtils
                .decodeResource(mRes, R.drawable.a_cloudy_cloud_02, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(3)).setBitmap(cloud1Bm);

        // Only the five-argument constructor supplies a scheduler, so an embedded instance is
        // never scheduled by itself.
        if (mScheduler != null) {
            mScheduler.updateTask(this);
            mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
        }
    }

    @Override
    public void onDraw(final Canvas canvas, final float offsetX, final float offsetY) {
    }

    @Override
    public boolean onUpdate(final long now) {
        // Cosine of the elapsed fraction of the 4000 ms period: now = 0 gives 0.4 (alpha 1.0), now
        // = 1000 gives 0 (alpha 0.6), and now = 2000 gives -0.4 (alpha 0.2).
        final float alpha = (float)(RAYS_1_ALPHA_AMPLITUDE
                * Math.cos((now / (float)RAYS_1_ALPHA_PERIOD) * Math.PI * 2));
        mRays1.setAlphaf(0.6f + alpha);
        // The clouds advance only while this component has a parent.
        if (mParent != null) {
            final int nbrChildren = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < nbrChildren; i++) {
                final WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(i);
                cloud.update(now);
            }
        }
        if (mView != null) {
            mView.invalidate();
        }
        return true;
    }

    private static final String BUNDLE_KEY_RAYS_SEED = "AnimationSeed";

    @Override
    public Bundle saveToBundle() {
        final Bundle bundle = new Bundle();
        // Only the seed is saved; the cloud layout is rebuilt from it in onAddedTo, so
        // loadFromBundle must run before the component is added for the phases to match.
        bundle.putInt(BUNDLE_KEY_RAYS_SEED, mSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        if (bundle != null) {
            // A bundle without the key yields SEED_NOT_SET, which makes onAddedTo draw a fresh
            // seed.
            mSeed = bundle.getInt(BUNDLE_KEY_RAYS_SEED, SEED_NOT_SET);
        }

    }
}
