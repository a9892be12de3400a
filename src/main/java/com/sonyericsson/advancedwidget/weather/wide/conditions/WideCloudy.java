/*
 * Shows a cloudy sky as six image components that each drift along a straight path, fading in,
 * holding and fading out once per period, then starting again. onAddedTo builds the cloud
 * container and the clouds' paths from a seed. onRecreate loads their bitmaps and hands this task
 * to the scheduler, and each onUpdate moves every cloud for the given time and invalidates the
 * widget view. onRelease drops the bitmaps, so onRecreate must follow before the clouds show
 * again. The seed is saved and restored through a Bundle, so a rebuilt component gets the same
 * cloud phases.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.wide.ExpandedProtocol;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Handles cloudy weather condition by displaying couple of animated clouds.
 */
public class WideCloudy extends Component implements Scheduler.Task, Recreatable {
    /**
     * Marks that no seed has been chosen or restored yet; onAddedTo generates one only in that
     * case.
     */
    private static final int SEED_NOT_SET = -1;
    private static final int UPDATES_PER_SECOND = 20;
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private Container mAnimatingClouds;
    private final Resources mRes;
    private final View mView;
    private final Scheduler mScheduler;
    /**
     * Seed for the Random that sets each cloud pair's phase; once set it passes through
     * saveToBundle and loadFromBundle, giving the same phases after a rebuild.
     */
    private int mSeed = SEED_NOT_SET;

    /**
     * Create new instance.
     * 
     * @param res Application resources.
     * @param view Widget view.
     * @param scheduler Scheduler.
     */
    public WideCloudy(Resources res, View view, Scheduler scheduler) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        // nextInt(999) + 1 yields 1 to 999, so a generated seed can never equal SEED_NOT_SET.
        if (mSeed == SEED_NOT_SET) {
            Random r = new Random();
            mSeed = r.nextInt(999) + 1;
        }

        // A seeded Random returns the same sequence for the same seed, so the three nextFloat
        // calls below repeat their phases for a restored seed.
        Random random = new Random(mSeed);

        // Start points and travel distances are fractions of the parent's size, and each vertical
        // distance is a fixed share of the negative horizontal one, so every cloud moves toward
        // negative X and negative Y.
        float startPosX = mParent.getWidth() * 0.65f;
        float startPosY = mParent.getHeight() * 0.5f;
        float distanceX = mParent.getWidth() * -0.6f;
        float distanceY = distanceX * 0.25f;
        long period = 32000;
        // The phase is a random point within the period, from 0 up to but not including 32000.
        long phase = (long)(period * random.nextFloat());
        AnimatedCloud cloud1 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);
        // Shifts the second cloud of the pair by half a period, wrapping around: a first phase of
        // 20000 gives (16000 + 20000) % 32000 = 4000, so the two clouds on this path stay half a
        // cycle apart.
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud2 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);

        startPosX = mParent.getWidth() * 0.24f;
        startPosY = mParent.getHeight() * 0.45f;
        distanceX = mParent.getWidth() * -0.55f;
        distanceY = distanceX * 0.3f;
        period = 28000;
        phase = (long)(period * random.nextFloat());
        AnimatedCloud cloud3 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud4 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);

        startPosX = mParent.getWidth() * -0.13f;
        startPosY = mParent.getHeight() * 0.55f;
        distanceX = mParent.getWidth() * -0.52f;
        distanceY = distanceX * 0.35f;
        period = 24000;
        phase = (long)(period * random.nextFloat());
        AnimatedCloud cloud5 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud6 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);

        // update() reaches this reciprocal scaling at mid-period; the value set here holds only
        // until the first update replaces it.
        float descaleFactor = 1.0f / SCALE_FACTOR;

        cloud1.setScaling(descaleFactor);
        cloud2.setScaling(descaleFactor);
        cloud3.setScaling(descaleFactor);
        cloud4.setScaling(descaleFactor);
        cloud5.setScaling(descaleFactor);
        cloud6.setScaling(descaleFactor);

        // Child order is fixed here: onRecreate and onRelease address the clouds by index 0 to 5,
        // and each consecutive pair shares one path.
        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);

        mAnimatingClouds.addChild(cloud3);
        mAnimatingClouds.addChild(cloud4);

        mAnimatingClouds.addChild(cloud5);
        mAnimatingClouds.addChild(cloud6);
    }

    @Override
    public void onRelease() {
        // Requires onAddedTo to have run, since mAnimatingClouds is created there; the clouds keep
        // their positions and only lose their bitmaps.
        int nbrChildren = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < nbrChildren; ++i) {
            AnimatedCloud cloud = (AnimatedCloud)mAnimatingClouds.getChild(i);
            cloud.setBitmap(null);
        }
    }

    @Override
    public void onRecreate() {
        Bitmap cloud1 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_03, SCALE_FACTOR);
        Bitmap cloud2 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_01, 240, SCALE_FACTOR);

        ((AnimatedCloud)mAnimatingClouds.getChild(0)).setBitmap(cloud1);
        ((AnimatedCloud)mAnimatingClouds.getChild(1)).setBitmap(cloud2);

        // Children 2 and 3 get these two bitmaps, and children 4 and 5 reuse the very same two
        // objects, so the third path shows the same images as the second.
        cloud1 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_04, SCALE_FACTOR);
        cloud2 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_02, SCALE_FACTOR);

        ((AnimatedCloud)mAnimatingClouds.getChild(2)).setBitmap(cloud1);
        ((AnimatedCloud)mAnimatingClouds.getChild(3)).setBitmap(cloud2);

        ((AnimatedCloud)mAnimatingClouds.getChild(4)).setBitmap(cloud1);
        ((AnimatedCloud)mAnimatingClouds.getChild(5)).setBitmap(cloud2);

        // Comes after all six bitmaps are set, so the first scheduled onUpdate moves clouds that
        // already have images.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 50);
    }

    @Override
    public boolean onUpdate(long now) {
        // With no parent nothing moves and the view is not invalidated, yet the method still
        // returns true.
        if (mParent != null) {
            int nbrChildren = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < nbrChildren; ++i) {
                AnimatedCloud cloud = (AnimatedCloud)mAnimatingClouds.getChild(i);
                cloud.update(now);
            }

            // One redraw request per tick, after every cloud's position, alpha and scaling have
            // changed.
            mView.invalidate();
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
    }

    @Override
    public Bundle saveToBundle() {
        final Bundle bundle = new Bundle();
        // mSeed may still be SEED_NOT_SET if this runs before onAddedTo.
        bundle.putInt(ExpandedProtocol.KEY_ANIMATION_SEED, mSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        // Only takes effect if called before onAddedTo, which reads mSeed; a bundle without the
        // key gives SEED_NOT_SET, so a new seed is generated.
        if (bundle != null) {
            mSeed = bundle.getInt(ExpandedProtocol.KEY_ANIMATION_SEED, SEED_NOT_SET);
        }
    }

    /**
     * Animated cloud image. No user interaction.
     * Simulates perspective by shrinking the cloud as it's fading out.
     */
    protected static class AnimatedCloud extends Image {

        private final float mStartX;
        private final float mStartY;
        private final float mDistanceX;
        private final float mDistanceY;
        private final long mPeriodLength;
        private final long mPhase;

        /**
         * Index of the period seen by the last update; it starts at 0, so an update that falls in
         * period 0 keeps mOffsetX at 0.
         */
        private long mPeriod;
        /**
         * Horizontal shift for the current sweep, between -0.1 and 0.1 of the parent's width,
         * fixed for the whole period.
         */
        private float mOffsetX;
        private double mResizefactor;

        /**
         * Create new instance.
         * 
         * @param image The image.
         * @param startPosX Start position on x-axis.
         * @param startPosY Start position  on y-axis.
         * @param distanceX Movement distance on x-axis.
         * @param distanceY Movement distance on y-axis.
         * @param periodLength Length of one animation period. (milliseconds)
         * @param phase Initial phase. (milliseconds)
         */
        public AnimatedCloud(Bitmap image, float startPosX, float startPosY, float distanceX,
                float distanceY, long periodLength, long phase) {
            super(image);
            mStartX = startPosX;
            mStartY = startPosY;
            mDistanceX = distanceX;
            mDistanceY = distanceY;
            mPeriodLength = periodLength;
            mPhase = phase;
            setPivotPoint(0.5f, 0.5f);
            setPosition(startPosX, startPosY);
            setFiltering(true);
            mResizefactor = 1.0;
        }

        /**
         * Update position and alpha.
         * 
         * @param now Current time in milliseconds.
         */
        public final void update(long now) {
            // Adding the phase moves this cloud along its cycle. Example: period 32000, phase 4000
            // and now 100000 give time 104000, period index 3 and periodTime 8000, so part below
            // is 0.25.
            long time = now + mPhase;
            long period = time / mPeriodLength;
            long periodTime = time % mPeriodLength;
            if (period != mPeriod) {
                mPeriod = period;
                // now - periodTime is the same for every update within one period, so the offset
                // changes only when a new sweep begins. Continuing the example, 92000 % 1499 = 561
                // and 561 / 1499 ≈ 0.374; times 0.2 minus 0.1 gives about -0.025, so the cloud
                // runs about 2.5% of the width left of its base path.
                mOffsetX = (((((now - periodTime) % 1499) / 1499f) * 0.2f) - 0.1f)
                        * mParent.getWidth();
            }

            // part runs from 0 toward 1 across one period for non-negative time, and drives alpha,
            // position and size alike.
            float part = (float)periodTime / mPeriodLength;
            setAlpha(calculateAlpha(part));
            float posX = mStartX + mOffsetX + (mDistanceX * part);
            float posY = mStartY + (mDistanceY * part);
            setPosition(posX, posY);
            // With mResizefactor 1 the scaling is 1 at both ends of the period and 1 /
            // SCALE_FACTOR at part 0.5, where sin(PI * 0.5) is 1.
            setScaling(1 / SCALE_FACTOR
                    * (SCALE_FACTOR + (float)Math.sin(Math.PI * part * mResizefactor)
                    * (1 - SCALE_FACTOR)));
        }

        private static int calculateAlpha(float elapsed) {
            // The 0.25 to 0.75 range holds full opacity; anything outside 0 to 1 is fully
            // transparent.
            if (elapsed < 0 || elapsed > 1) {
                return 0;
            } else if (elapsed < 0.25f) {
                // Linear fade-in: part 0.1 gives 0.1 * 255 / 0.25 = 102.
                return (int)(elapsed * 255 / 0.25f);
            } else if (elapsed > 0.75f) {
                // Sine fade-out that is 255 at part 0.75 and reaches 0 at part 1; part 0.875 gives
                // sin(PI / 4) * 255 ≈ 180.
                return (int)(Math.sin(Math.PI * (1 - elapsed) * 0.5 / 0.25f) * 255);
            } else {
                return 255;
            }
        }

        /**
         * Multiplies the angle in the scaling sine; at 1 the cloud swells and shrinks back once
         * per period, and other values change how many half-waves fit in one period.
         */
        public void setResizefactor(double resizefactor) {
            mResizefactor = resizefactor;
        }
    }
}
