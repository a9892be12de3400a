/*
 * The night version of Haze: two copies of a night haze bitmap, 3 px left and right of centre at
 * the sky row, cross-fading against each other.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing haze at night.
 */
public class HazeNight extends WeatherComponent {
    private Image mHaze1;

    private Image mHaze2;

    public HazeNight(Context context, Component parent) {
        Resources res = context.getResources();
        mHaze1 = new Image("HazeNight1", Utils.loadScaledBitmap(res, R.drawable.haze_night_clouds));
        mHaze1.setPosition(3, -parent.getHeight() * 0.349f);
        mHaze2 = new Image("HazeNight2", mHaze1.getBitmap());
        mHaze2.setPosition(-3, -parent.getHeight() * 0.349f);
        addChild(mHaze1);
        addChild(mHaze2);
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        int alpha = (int)(Math.cos(now * 0.001) * 127 + 127);
        mHaze1.setAlpha(alpha);
        mHaze2.setAlpha(255 - alpha);
    }
}
