/*
 * Animates a full-size thunderstorm layer: a falling-rain child, five lightning images and a back
 * plate that brightens with them, driven by the scheduler at 30 updates per second. onAddedTo
 * creates and positions the children, mirrored about x = 0 for right-to-left alphabets. onRecreate
 * loads the bitmaps (mirrored when needed), scales them to at least the component height and
 * starts the task; it uses the images and mParent set up by onAddedTo, so it must come after it.
 * onRelease drops the bitmaps again. Each onUpdate advances the rain, may start one of five
 * lightning slots by storing the current time in mLightningTiming, then fades every image from 255
 * to 0 and lights the back plate from the brightest flash.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Drawing of a thunderstorm backdrop with rain and lightning
 */
public class WideThunderstorm extends Component implements Scheduler.Task, Recreatable {

    /** Bitmap animation frames per second */
    private static final int UPDATES_PER_SECOND = 30;

    /**
     * Milliseconds a lightning image takes to fade from full alpha to zero in updateLightning.
     */
    private static final int LIGHTNING_DURATION = 333;

    private static final int LIGHTNING_BG_CLOUD_WIDTH_DP = 230;

    /** Cloud origin left */
    private Image mLightning1;

    /** Cloud Middle left go */
    private Image mLightning2;

    /** Cloud Middle right go */
    private Image mLightning3;

    /** Thunder lightning explotions */
    private Image mBigLightning1;

    /** 2nd Thunder lightning explotions */
    private Image mBigLightning2;

    /** Falling rain in front of the canvas */
    private WideFallingRain mFallingRain;

    /** Brighter back background */
    private Image mBackLight;

    private final Random mRandom = new Random();

    /** last lightning... */
    private final long[] mLightningTiming = new long[5];

    /** resources */
    private final Resources mRes;

    /**
     * Cloud width in pixels, e.g. density 2 gives 2 * 230 = 460.
     */
    private final float mBgImageWidth;

    /** View */
    private final View mView;

    /** Scheduler */
    private final Scheduler mScheduler;
    /**
     * Sets the sign of every horizontal offset and whether lightning bitmaps are mirrored.
     */
    private final boolean isRtlLanguage;

    /**
     * Per-update chance that a lightning starts; recomputed in each onUpdate, between 0 and 0.05.
     */
    private double mLightningRandomness;

    /**
     * Largest weighted lightning alpha of the current update, applied to mBackLight once all five
     * images are updated.
     */
    private int mMaxBacklightAlpha;

    /**
     * Constructor
     *
     * @param res resources
     * @param view parent view
     * @param scheduler scheduler
     */
    public WideThunderstorm(Resources res, View view, Scheduler scheduler) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
        // Checked once here, so a later change of alphabet direction is only picked up by a new
        // instance.
        isRtlLanguage = BidiUtils.isRtlAlphabet(mView.getContext());
        mBgImageWidth = res.getDisplayMetrics().density * LIGHTNING_BG_CLOUD_WIDTH_DP;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true); // i.e. fill parent

        float layoutDirection;

        if (isRtlLanguage) {
            layoutDirection = -1;
        } else {
            layoutDirection = 1;
        }
        // Left edge of the cloud area: with a width of 720 and a 460 px cloud, left-to-right gives
        // (360 - 460) * 1 = -100 and right-to-left gives +100. mLightning1 then sits at 460 * 0.6
        // - 100 = 176.
        float bgCloudsLeft = (0.5f * getWidth() - mBgImageWidth) * layoutDirection;

        mFallingRain = new WideFallingRain(mRes, R.drawable.a_raindrop_blur, 240, 40);
        mFallingRain.setAngle(-12, -15);

        mBackLight = new Image();
        // The back plate starts invisible; onUpdate sets its alpha from the lightning.
        mBackLight.setAlpha(0);

        mLightning1 = new Image();
        mLightning1.setPosition(mBgImageWidth * layoutDirection * 0.6f + bgCloudsLeft, 0);
        // This alpha is overwritten by the first onUpdate, which computes every image alpha from
        // mLightningTiming.
        mLightning1.setAlpha(255);
        mLightning2 = new Image();
        mLightning2.setPosition(mBgImageWidth * layoutDirection * 0.25f + bgCloudsLeft, 0);
        mLightning2.setAlpha(0);
        mLightning3 = new Image();
        mLightning3.setPosition(mBgImageWidth * layoutDirection * 0.5f + bgCloudsLeft, 0);
        mLightning3.setAlpha(0);
        mBigLightning1 = new Image();
        mBigLightning1.setPosition(mBgImageWidth * layoutDirection * 0.4f + bgCloudsLeft, 0);
        mBigLightning1.setAlpha(0);
        mBigLightning2 = new Image();
        mBigLightning2.setPosition(mBgImageWidth * layoutDirection * 0.5f + bgCloudsLeft, 0);
        mBigLightning2.setAlpha(0);

        addChild(mFallingRain);
        addChild(mBackLight);
        addChild(mLightning1);
        addChild(mLightning2);
        addChild(mLightning3);
        addChild(mBigLightning1);
        addChild(mBigLightning2);
    }

    @Override
    public void onRelease() {
        // The rain goes through its own onRelease, the images by dropping their bitmaps;
        // onRecreate restores both.
        mFallingRain.onRelease();
        mBackLight.setBitmap(null);
        mLightning1.setBitmap(null);
        mLightning2.setBitmap(null);
        mLightning3.setBitmap(null);
        mBigLightning1.setBitmap(null);
        mBigLightning2.setBitmap(null);
    }

    @Override
    public void onRecreate() {
        mFallingRain.onRecreate();
        // The back plate is built at half the parent size and drawn with scaling 2, so it covers
        // the parent.
        Bitmap bitmap = Elements.createBackPlate(mRes, R.drawable.w_back_plate,
                R.drawable.w_back_plate_gradient_mask, (int)(mParent.getWidth() * 0.5f),
                (int)(mParent.getHeight() * 0.5f), 0, -1, 1f, Integer.MAX_VALUE, null);
        mBackLight.setBitmap(bitmap);
        mBackLight.setScaling(2f);
        mBackLight.setFiltering(true);
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_thunder_lightning_1);
        if (isRtlLanguage) {
            // Mirroring the bitmap keeps its shape in line with the mirrored positions from
            // onAddedTo.
            bitmap = BitmapUtils.createMirroredBitmap(bitmap);
        }
        mLightning1.setBitmap(bitmap);
        // Scales up only: a component 300 high and a bitmap 200 high give 1.5, while a taller
        // bitmap keeps its own size.
        if (mLightning1.getHeight() < getHeight()) {
            mLightning1.setScaling(getHeight() / (float)mLightning1.getHeight());
        }
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_thunder_lightning_3);
        if (isRtlLanguage) {
            bitmap = BitmapUtils.createMirroredBitmap(bitmap);
        }
        mLightning2.setBitmap(bitmap);
        if (mLightning2.getHeight() < getHeight()) {
            mLightning2.setScaling(getHeight() / (float)mLightning2.getHeight());
        }
        // mLightning2 and mLightning3 share one bitmap and differ only in x position.
        mLightning3.setBitmap(bitmap);
        if (mLightning3.getHeight() < getHeight()) {
            mLightning3.setScaling(getHeight() / (float)mLightning3.getHeight());
        }
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_thunder_lightning_2);
        if (isRtlLanguage) {
            bitmap = BitmapUtils.createMirroredBitmap(bitmap);
        }
        mBigLightning1.setBitmap(bitmap);
        // Both big images share one bitmap and take one scaling factor, computed from
        // mBigLightning1.
        mBigLightning2.setBitmap(bitmap);
        // if the background images are not big enough, scale them to fill it.
        if (mBigLightning1.getHeight() < getHeight()) {
            float scaling = getHeight() / (float)mBigLightning1.getHeight();
            mBigLightning1.setScaling(scaling);
            mBigLightning2.setScaling(scaling);
        }
        // The first run is scheduled 1000 / 30 = 33 ms after the task is registered.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public boolean onUpdate(long now) {
        mFallingRain.onUpdate(now);

        // lightning probability slowly oscillates over time
        mLightningRandomness = 0.5 * (0.05 + 0.05 * Math.cos(now * 1. / 1000 / 2.));
        // With the cosine at 1 the chance is 0.05 per update, about 1.5 starts a second at 30
        // updates; at -1 no lightning starts.
        if (Math.random() < mLightningRandomness) {
            // Slots 0 to 2 restart at once, even in the middle of a flash; slots 3 and 4 ignore a
            // start while their image is still visible.
            int rand = mRandom.nextInt(5);
            switch (rand) {
                case 0:
                    mLightningTiming[0] = now;
                    break;
                case 1:
                    mLightningTiming[1] = now;
                    break;
                case 2:
                    mLightningTiming[2] = now;
                    break;
                case 3:
                    // start big ones only when the alpha is 0, no flickering anymore.
                    if (mBigLightning1.getAlpha() == 0) {
                        mLightningTiming[3] = now;
                    }
                    break;
                default:
                    // start big ones only when the alpha is 0, no flickering anymore.
                    if (mBigLightning2.getAlpha() == 0) {
                        mLightningTiming[4] = now;
                    }
                    break;
            }
        }

        // Reset so the backlight follows only this update's flashes.
        mMaxBacklightAlpha = 0;
        updateLightning(now, 0, mLightning1, 0.08f);
        updateLightning(now, 1, mLightning2, 0.15f);
        updateLightning(now, 2, mLightning3, 0.15f);
        updateLightning(now, 3, mBigLightning1, 0.33f);
        updateLightning(now, 4, mBigLightning2, 0.33f);
        mBackLight.setAlpha(mMaxBacklightAlpha);

        mView.invalidate();
        return true;
    }

    /**
     * @param now time
     * @param index what lightning
     * @param image to use
     * @param lightningBrightupFactor how much to lightup the backplate
     */
    private void updateLightning(long now, int index, Image image, float lightningBrightupFactor) {
        int alpha = 0;
        // A start time later than now, e.g. after the clock has moved back, clears the slot, and
        // the alpha stays 0 for this update.
        if (now < mLightningTiming[index] && mLightningTiming[index] != 0) {
            // bigger than now, no more lightning
            mLightningTiming[index] = 0;
        }
        else if (now < mLightningTiming[index] + LIGHTNING_DURATION) {
            // within the lightning time
            long elapsed = now - mLightningTiming[index];
            // Linear fade in long arithmetic: an elapsed 0 gives 255, 111 gives 255 - 28305 / 333
            // = 170, and 332 gives 1.
            alpha = (int)(255 - (255 * elapsed / LIGHTNING_DURATION));
        }
        image.setAlpha(alpha);
        // At full alpha a big flash (0.33) lights the back plate to 84, mLightning2 and
        // mLightning3 (0.15) to 38, and mLightning1 (0.08) to 20.
        int alphaBright = (int)(alpha * lightningBrightupFactor);
        if (alphaBright > mMaxBacklightAlpha) {
            mMaxBacklightAlpha = alphaBright;
        }
    }

    @Override
    public void onDraw(Canvas canvas, float parentX, float parentY) {
        // Nothing to do
    }

    @Override
    public Bundle saveToBundle() {
        // Nothing is saved: the lightning timings and alphas are rebuilt from the clock as it
        // runs.
        return null;
    }

    @Override
    public void loadFromBundle(Bundle state) {
        // Nothing to do
    }

}
