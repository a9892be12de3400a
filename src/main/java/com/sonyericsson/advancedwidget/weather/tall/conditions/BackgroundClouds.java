/*
 * Distant clouds behind the sun or the moon: two copies of one cloud band on either side of the
 * sky row, drifting slowly towards and away from each other.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing the rear cloud layer.
 */
public class BackgroundClouds extends WeatherComponent {
    private Image mLeftClouds;

    private Image mRightClouds;

    private float mSkyY;

    public BackgroundClouds(Context context, Component parent) {
        Resources res = context.getResources();
        mSkyY = -parent.getHeight() * 0.349f;
        mLeftClouds = new Image("BackgroundClouds1", Utils.loadScaledBitmap(res, R.drawable.clouds_background));
        mRightClouds = new Image("BackgroundClouds2", mLeftClouds.getBitmap());
        addChild(mLeftClouds);
        addChild(mRightClouds);
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        // A 21 s cycle: each band swings between 20 and 40 scaled pixels from the centre.
        float x = (float)(30 + 10 * Math.sin(now * 0.0003)) * Utils.getCurrentScaleFactor();
        mLeftClouds.setPosition(-x, mSkyY + 8 * Utils.getCurrentScaleFactor());
        mRightClouds.setPosition(x, mSkyY - 8 * Utils.getCurrentScaleFactor());
    }
}
