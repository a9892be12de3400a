/*
 * Builds a showers scene from three animated pieces: an embedded WidePartlySunny, a
 * WideFallingRain placed inside it just after its rays image, and a pulsing Rainbow. The embedded
 * partly sunny scene is created without a view or scheduler, so this component's own scheduled
 * onUpdate drives all three pieces and invalidates the view. onAddedTo builds the tree, onRecreate
 * loads the bitmaps and schedules the task, and onRelease drops the bitmaps. The rainbow's random
 * value and the partly sunny seed are saved through a nested Bundle. Right-to-left layouts get a
 * mirrored rainbow shifted to the opposite side.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

public class WidePartlySunnyShowers extends Component implements Scheduler.Task, Recreatable {
    private static final String BUNDLE_PARTLY_SUNNY_BUNDLE = "PartlySunnyBundle";
    private static final String BUNDLE_RAINBOW_VALUE = "RainbowValue";
    /**
     * nextFloat never returns a negative value, so -1 can safely mark the rainbow value as unset.
     */
    private static final float RANDOM_VALUE_NOT_SET = -1.0f;
    private static final int UPDATES_PER_SECOND = 20;

    private final Resources mRes;
    private final View mView;
    private final Scheduler mScheduler;

    private final float mSunPosX;
    private final float mSunPosY;

    private final boolean isRtlLanguage;

    private WidePartlySunny mPartlySunny;
    private WideFallingRain mFallingRain;
    private Rainbow mRainbow;

    private float mRainbowRandomValue = RANDOM_VALUE_NOT_SET;

    public WidePartlySunnyShowers(final Resources res, final View view, final Scheduler scheduler,
            final float sunPosX, final float sunPosY) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
        mSunPosX = sunPosX;
        mSunPosY = sunPosY;
        // Built without a view or scheduler, so it neither invalidates nor schedules itself; this
        // class's onUpdate calls it instead.
        mPartlySunny = new WidePartlySunny(mRes, mSunPosX, mSunPosY);
        // Requires a non-null view, because its context decides the layout direction.
        isRtlLanguage = BidiUtils.isRtlAlphabet(mView.getContext());
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);
        // The value is drawn only once; a value restored by loadFromBundle keeps the rainbow's
        // pulse period across recreation.
        if (mRainbowRandomValue == RANDOM_VALUE_NOT_SET) {
            final Random r = new Random();
            mRainbowRandomValue = r.nextFloat();
        }
        mFallingRain = new WideFallingRain(mRes, R.drawable.a_raindrop_blur, 240, 40);
        mRainbow = new Rainbow(mRainbowRandomValue);
        if (!isRtlLanguage) {
            // Shifts the rainbow by 15% of the parent width, to the left or, for right-to-left
            // layouts, to the right; e.g. -60 px for a 400 px wide parent.
            mRainbow.setPosition(-parent.getWidth() * 0.15f, 0.0f);
        } else {
            mRainbow.setPosition(parent.getWidth() * 0.15f, 0.0f);
        }
        mFallingRain.setAngle(-8, -11);
        mFallingRain.setAlpha(0.7f, 0.9f);

        addChild(mPartlySunny);
        addChild(mRainbow);
        // The rays image is created in WidePartlySunny.onAddedTo, so this lookup runs after
        // mPartlySunny has been added; the rain goes right after the rays among the partly sunny
        // children.
        mPartlySunny.addChildAfter(findById(WidePartlySunny.ANIMATION_RAYS_ID),
                mFallingRain);
    }

    @Override
    public void onRelease() {
        mPartlySunny.onRelease();
        mFallingRain.onRelease();
        mRainbow.setBitmap(null);
    }

    @Override
    public void onRecreate() {
        mPartlySunny.onRecreate();
        mFallingRain.onRecreate();
        Bitmap rainbowBm = BitmapUtils
                .decodeResource(mRes, R.drawable.w_rainbow, 240);
        // The bitmap is mirrored to match the rainbow being placed on the other side in
        // right-to-left layouts.
        if (isRtlLanguage) {
            rainbowBm = BitmapUtils.createMirroredBitmap(rainbowBm);
        }
        mRainbow.setBitmap(rainbowBm);
        // The scaling is the ratio of this component's height to the rainbow's height, computed
        // after setBitmap has assigned the bitmap.
        mRainbow.setScaling(getHeight()/mRainbow.getHeight());
        // Unlike WidePartlySunny, the scheduler is used here without a null check, so this class
        // needs a non-null one.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public void onDraw(final Canvas canvas, final float offsetX, final float offsetY) {
    }

    @Override
    public boolean onUpdate(final long now) {
        mFallingRain.onUpdate(now);
        mPartlySunny.onUpdate(now);
        mRainbow.update(now);
        mView.invalidate();
        return true;
    }

    @Override
    public Bundle saveToBundle() {
        final Bundle bundle = new Bundle();
        bundle.putFloat(BUNDLE_RAINBOW_VALUE, mRainbowRandomValue);
        if (mPartlySunny != null) {
            // The child's seed is nested under its own key, so both states travel in one bundle.
            bundle.putBundle(BUNDLE_PARTLY_SUNNY_BUNDLE, mPartlySunny.saveToBundle());
        }
        return bundle;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        if (bundle != null) {
            mRainbowRandomValue = bundle.getFloat(BUNDLE_RAINBOW_VALUE, RANDOM_VALUE_NOT_SET);
            if (mPartlySunny != null) {
                // getBundle may return null for a missing key; WidePartlySunny.loadFromBundle
                // ignores a null bundle.
                mPartlySunny.loadFromBundle(bundle.getBundle(BUNDLE_PARTLY_SUNNY_BUNDLE));
            }
        }
    }

    /**
     * Rainbow whose alpha pulses between MIN_ALPHA and MAX_ALPHA.
     */
    private static class Rainbow extends Image {
        private static final float MAX_ALPHA = 0.4f;
        private static final float MIN_ALPHA = 0.2f;

        /** ms */
        private static final long MIN_PERIOD_TIME = 10000;
        private static final long MAX_PERIOD_TIME = 15000;
        private float mRandomValue;
        private double mAngularFrequency;

        /**
         * Midpoint of the alpha range, 0.3; with an amplitude of 0.1 the alpha swings between 0.2
         * and 0.4.
         */
        private float mCenterAlpha = (MAX_ALPHA - MIN_ALPHA) / 2 + MIN_ALPHA;
        private float mAmplitudeAlpha = (MAX_ALPHA - MIN_ALPHA) / 2;

        private Rainbow(final float randomness) {
            mRandomValue = randomness;
        }

        @Override
        public void onAddedTo(final Component parent) {
            // The period is interpolated between 10 s and 15 s by the random value: 0.5 gives
            // 12500 ms, for an angular frequency of 2π/12500 rad per ms.
            final float periodTime = MIN_PERIOD_TIME + (mRandomValue
                    * (MAX_PERIOD_TIME - MIN_PERIOD_TIME));
            mAngularFrequency = 2 * Math.PI / periodTime;
        }

        private void update(final long now) {
            // Uses the sine of absolute time, so rainbows with the same random value pulse in
            // step.
            setAlphaf(mCenterAlpha + mAmplitudeAlpha * (float)Math.sin(now * mAngularFrequency));
        }
    }
}
