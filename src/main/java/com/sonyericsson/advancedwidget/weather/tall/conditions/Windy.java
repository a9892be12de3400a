/*
 * Plays a looping 12-frame wind animation in one image, moving to the next frame once more than
 * WIND_SPEED ms have passed since the last change. Frames are decoded lazily, one at a time. A
 * bitmap is loaded ahead into mNextBitmap and shown at the next frame change, so only the upcoming
 * frame is kept besides the one on screen.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing Windy weather.
 * 
 */
public class Windy extends WeatherComponent {
    /**
     * Milliseconds per frame; 12 frames at 83 ms make one loop about one second long.
     */
    private static final int WIND_SPEED = 83;

    private static final int[] RES = {
            R.drawable.windy_00, R.drawable.windy_01, R.drawable.windy_02,
            R.drawable.windy_03, R.drawable.windy_04, R.drawable.windy_05,
            R.drawable.windy_06, R.drawable.windy_07, R.drawable.windy_08,
            R.drawable.windy_09, R.drawable.windy_10, R.drawable.windy_11
    };

    private Image mWind;

    /**
     * Preloaded frame waiting to be shown. Null means the next update() must decode
     * RES[mCurrentImage].
     */
    private Bitmap mNextBitmap;

    private long mLastImageChange;

    /**
     * Index of the frame to decode next, not of the one on screen. On the first update frame 0 is
     * decoded, then the index moves to 1 while frame 0 is set.
     */
    private int mCurrentImage = 0;

    private Resources mRes;

    public Windy(Context context, Component parent) {
        mRes = context.getResources();
        mWind = new Image("Wind", null);
        mWind.setPosition(0, -parent.getHeight() * 0.209f);
        addChild(mWind);
    }

    @Override
    public void update() {
        if (mNextBitmap == null) {
            mNextBitmap = Utils.loadScaledBitmap(
                    mRes, RES[mCurrentImage]);
        }

        // mLastImageChange starts at 0, so the first update swaps straight away if the clock has
        // already passed 83 ms.
        if (mClock.getTime() > mLastImageChange + WIND_SPEED) {
            ++mCurrentImage;
            // Wraps after index 11 so the loop restarts at frame 0.
            if (mCurrentImage == RES.length) {
                mCurrentImage = 0;
            }
            mWind.setBitmap(mNextBitmap);
            // Clearing this makes the next update() decode the frame for the new mCurrentImage.
            mNextBitmap = null;
            mLastImageChange = mClock.getTime();
        }
    }

}
