/*
 * A whole storm in one layer: a dark cloud, rain sliding down below it, and lightning that
 * flashes twice at the start of every three-second cycle of the clock.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing thunderstorms.
 */
public class Thunderstorm extends WeatherComponent {
    private static final int CYCLE = 3000;

    private Image mCloud;

    private Image mRain;

    private Image mLightning;

    private float mSkyY;

    private float mRainY;

    public Thunderstorm(Context context, Component parent) {
        Resources res = context.getResources();
        mSkyY = -parent.getHeight() * 0.349f;
        mRainY = -parent.getHeight() * 0.07f;
        mRain = new Image("ThunderRain", Utils.loadScaledBitmap(res, R.drawable.rain_layer_1));
        mLightning = new Image("Lightning", Utils.loadScaledBitmap(res, R.drawable.lightning));
        mLightning.setPosition(-15 * Utils.getCurrentScaleFactor(), mSkyY + mLightning.getHeight() / 2);
        mCloud = new Image("ThunderCloud", Utils.loadScaledBitmap(res, R.drawable.thunder_cloud));
        mCloud.setPosition(0, mSkyY);
        addChild(mRain);
        addChild(mLightning);
        addChild(mCloud);
    }

    @Override
    public void update() {
        long elapsed = mClock.getTime() % CYCLE;
        // Flashes from 0 to 100 ms and from 200 to 260 ms of each cycle.
        boolean flash = elapsed < 100 || (elapsed >= 200 && elapsed < 260);
        mLightning.setAlpha(flash ? 255 : 0);
        // The rain slides 30 scaled pixels down over each cycle.
        mRain.setPosition(0, mRainY + 30 * Utils.getCurrentScaleFactor() * elapsed / CYCLE);
    }
}
