/*
 * Animates hazy sunshine: four sun-reflection images circle on small ellipses around a point near
 * the sun while sharing one pulsing alpha, and two clouds drift across. onAddedTo builds a
 * reflection container and a cloud container, picks x coordinates for a mirrored or normal parent,
 * and takes the cloud timing offsets from a Random built from a stored seed. onRecreate decodes
 * the bitmaps and schedules this task; each onUpdate repositions the reflections, updates the
 * clouds and invalidates the view. onRelease clears the bitmaps, and saveToBundle and
 * loadFromBundle carry the seed across restores.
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
 * Draws sun shine reflections and moving cloud animations.
 */
public class WideHazySunshine extends Component implements Scheduler.Task, Recreatable {

    /**
     * Gives an initial delay of 1000 / 10 = 100 ms.
     */
    private static final int UPDATES_PER_SECOND = 10;

    /**
     * The cloud bitmaps are decoded with this factor and the clouds are scaled by its inverse.
     */
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private static final int SEED_NOT_SET = -1;

    private final Resources mRes;

    private final View mView;

    private final Scheduler mScheduler;

    private Container mAnimatingClouds;

    /**
     * Phase added in the alpha formula of setReflectionPositions: π for a normal layout, 0 for a
     * mirrored one.
     */
    private float mLRMaxPos;

    /**
     * Reflection x centres are fractions of the width; the mirrored layout flips their signs.
     */
    private float mReflect4X;

    private float mReflect2X;

    private float mReflect1X;

    private float mReflect3X;

    private float mCloud1X;

    private float mCloud2X;

    private Container mHazySunCenter;

    /**
     * Reflections
     */
    private Image mSunreflect1;

    /**
     * Reflections
     */
    private Image mSunreflect2;

    /**
     * Reflections
     */
    private Image mSunreflect3;

    /**
     * Reflections
     */
    private Image mSunreflect4;

    /**
     * Sun position fractions used with layoutInside to place the reflection container.
     */
    private final float mSunPosX;

    private final float mSunPosY;

    private int mSeed = SEED_NOT_SET;

    public WideHazySunshine(Resources res, View view, Scheduler scheduler, float sunPosX,
            float sunPosY) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
        mSunPosX = sunPosX;
        mSunPosY = sunPosY;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);
        // Wall-clock time used for the first placement, before any update runs.
        long currentTime = System.currentTimeMillis();
        mHazySunCenter = new Container();
        addChild(mHazySunCenter);
        // The reflection centre is offset by +0.023 and -0.02 from the given sun position.
        mHazySunCenter.layoutInside(this, mSunPosX + 0.023f, mSunPosY - 0.02f);

        if (parent.isMirrored()) {
            // load coordinates for the mirrored layout
            mReflect1X = 0.30f;
            mReflect2X = 0.22f;
            mReflect3X = 0.15f;
            mReflect4X = -0.18f;
            mCloud1X = -0.20f;
            mCloud2X = 0.40f;
            mLRMaxPos = 0.0f;
        } else {
            // load coordinates for the normal (non mirrored) layout
            mReflect1X = -0.30f;
            mReflect2X = -0.22f;
            mReflect3X = -0.15f;
            mReflect4X = 0.18f;
            mCloud1X = 0.45f;
            mCloud2X = 0.07f;
            mLRMaxPos = (float) Math.PI;
        }

        // Reflection layers
        mSunreflect1 = new Image();
        // Each reflection gets its own scale: 0.8, 0.6, 0.4 and 0.5.
        mSunreflect1.setScaling(0.8f);
        mSunreflect1.setFiltering(true);

        mSunreflect2 = new Image();
        mSunreflect2.setScaling(0.6f);
        mSunreflect2.setFiltering(true);

        mSunreflect3 = new Image();
        mSunreflect3.setScaling(0.4f);
        mSunreflect3.setFiltering(true);

        mSunreflect4 = new Image();
        mSunreflect4.setScaling(0.5f);
        mSunreflect4.setFiltering(true);

        mHazySunCenter.addChild(mSunreflect4);
        mHazySunCenter.addChild(mSunreflect3);
        mHazySunCenter.addChild(mSunreflect2);
        mHazySunCenter.addChild(mSunreflect1);

        // This needs the four images created above.
        setReflectionPositions(currentTime);

        // Seeds run from 1 to 999; a seed restored before this call is kept.
        if (mSeed == SEED_NOT_SET) {
            Random seedSource = new Random();
            mSeed = seedSource.nextInt(999) + 1;
        }
        Random random = new Random(mSeed);

        // Cloud Top
        final float start1x = mParent.getWidth() * mCloud1X;
        // These use the inherited mParent field rather than the parameter.
        final float start1y = mParent.getHeight() * 0.20f;
        final float end1x = mParent.getWidth() * -0.4f;

        // cloud1 becomes child 0 and cloud2 child 1; onRecreate assigns the bitmaps by these
        // indices.
        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        WideCloudy.AnimatedCloud cloud1 = new WideCloudy.AnimatedCloud(null, start1x, start1y,
                end1x, end1x * 0.05f, 26000, (long) (26000 * random.nextFloat()));

        // Each cloud's last argument is a random fraction of its 26000 or 23000, drawn in this
        // order from the seeded Random, so the same seed gives both clouds the same values again.
        final float start2x = mParent.getWidth() * mCloud2X;
        final float start2y = mParent.getHeight() * 0.28f;
        final float end2x = mParent.getWidth() * -0.47f;
        WideCloudy.AnimatedCloud cloud2 = new WideCloudy.AnimatedCloud(null, start2x, start2y,
                end2x, end2x * 0.2f, 23000, (long) (23000 * random.nextFloat()));

        // scale the clouds
        float cloudsScalingFactor = 1.0f / SCALE_FACTOR;
        // This inverts SCALE_FACTOR, the factor used when decoding the cloud bitmaps.
        cloud1.setScaling(cloudsScalingFactor);
        cloud2.setScaling(cloudsScalingFactor);

        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);

    }

    @Override
    public void onRelease() {
        // The images exist only after onAddedTo, so this must not run earlier.
        mSunreflect1.setBitmap(null);
        mSunreflect2.setBitmap(null);
        mSunreflect3.setBitmap(null);
        mSunreflect4.setBitmap(null);

        // The clouds are touched only while a parent is set.
        if (mParent != null) {
            final int children = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < children; i++) {
                ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i)).setBitmap(null);
            }
        }
    }

    @Override
    public void onRecreate() {
        // One decoded bitmap is shared by all four reflections.
        Bitmap reflections = BitmapUtils.decodeResource(mRes, R.drawable.a_sunreflect_01, 240);
        mSunreflect1.setBitmap(reflections);
        mSunreflect2.setBitmap(reflections);
        mSunreflect3.setBitmap(reflections);
        mSunreflect4.setBitmap(reflections);

        Bitmap cloud = BitmapUtils.decodeResource(mRes, R.drawable.hazy_sunshine_cloud01, 160,
                SCALE_FACTOR);
        // Child 0 gets cloud01 and child 1 gets cloud03.
        WideCloudy.AnimatedCloud acloud = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(0);
        acloud.setBitmap(cloud);

        cloud = BitmapUtils.decodeResource(mRes, R.drawable.hazy_sunshine_cloud03, 160,
                SCALE_FACTOR);
        acloud = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(1);
        acloud.setBitmap(cloud);

        // Scheduling comes after every bitmap is set.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public boolean onUpdate(long now) {
        // The reflections move on every tick, before the clouds are updated.
        setReflectionPositions(now);

        if (mParent != null) {
            final int children = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < children; i++) {
                ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i)).update(now);
            }
        }
        mView.invalidate();
        // keep this task alive until getting released.
        return true;
    }

    /**
     * Sets the current reflections positions and alpha values.
     * @param mAnimationTime current time.
     */
    void setReflectionPositions(long mAnimationTime) {
        // Both x and y offsets are multiplied by the width, so the ellipses keep their shape
        // whatever the height.
        final float w = getWidth();

        // The phase grows by 0.00035 per unit of time, so one full cycle takes 2π / 0.00035 ≈
        // 17952 units.
        double period = mAnimationTime * 0.00035;

        // Alpha spans 0.25 to 0.9 and peaks where mLRMaxPos - 0.2 + period is a multiple of 2π.
        // For a normal layout that is period = π + 0.2, which puts reflection 1 at (-0.30 +
        // 0.076)·w; for a mirrored layout it is period = 0.2, which puts it at (0.30 - 0.076)·w.
        // In both cases reflections 1 to 3 are then nearest the container's x origin.
        final float reflAlpha = 0.25f + 0.65f
                * Math.abs((float) Math.cos(0.5 * (mLRMaxPos - 0.2 + period)));

        // Reflection 1 moves on an ellipse with radii 0.076·w and 0.0253·w around (mReflect1X·w,
        // 0.060·w).
        mSunreflect1.setPosition(
                (mReflect1X + (float) (0.076 * Math.cos(Math.PI - 0.2 + period))) * w,
                (0.060f + (float) (0.0253 * Math.sin(Math.PI - 0.2 + period))) * w);
        mSunreflect1.setAlphaf(reflAlpha);

        mSunreflect2.setPosition(
                (mReflect2X + (float) (0.054 * Math.cos(Math.PI - 0.2 + period))) * w,
                (0.044f + (float) (0.0180 * Math.sin(Math.PI - 0.2 + period))) * w);
        mSunreflect2.setAlphaf(reflAlpha);

        mSunreflect3.setPosition(
                (mReflect3X + (float) (0.040 * Math.cos(Math.PI - 0.2 + period))) * w,
                (0.030f + (float) (0.0133 * Math.sin(Math.PI - 0.2 + period))) * w);
        mSunreflect3.setAlphaf(reflAlpha);

        // The phase of reflection 4 lacks the π term, so it sits on the opposite side of its
        // ellipse from reflections 1 to 3.
        mSunreflect4.setPosition(
                (mReflect4X + (float) (0.056 * Math.cos(-0.2 + period))) * w,
                (-0.036f + (float) (0.0187 * Math.sin(-0.2 + period))) * w);
        mSunreflect4.setAlphaf(reflAlpha);
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
    }

    @Override
    public Bundle saveToBundle() {
        Bundle state = new Bundle();
        // Only the seed is saved; no animation id is stored.
        state.putInt(ExpandedProtocol.KEY_ANIMATION_SEED, mSeed);
        return state;
    }

    @Override
    public void loadFromBundle(Bundle state) {
        // Any non-null bundle is accepted. A missing key yields SEED_NOT_SET, so the next
        // onAddedTo draws a new seed; this only takes effect if it is called before onAddedTo.
        if (state != null) {
            mSeed = state.getInt(ExpandedProtocol.KEY_ANIMATION_SEED, SEED_NOT_SET);
        }
    }
}
