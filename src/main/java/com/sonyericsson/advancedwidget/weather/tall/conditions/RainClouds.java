/*
 * The dark rain cloud that tops rain, showers and sleet. It heaves slowly up and down.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing rain clouds.
 */
public class RainClouds extends WeatherComponent {
    private Image mClouds;

    private float mCloudY;

    public RainClouds(Context context, Component parent) {
        Resources res = context.getResources();
        mCloudY = -parent.getHeight() * 0.349f;
        mClouds = new Image("RainClouds", Utils.loadScaledBitmap(res, R.drawable.rain_clouds));
        mClouds.setPosition(0, mCloudY);
        addChild(mClouds);
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        mClouds.setPosition(0, mCloudY + (float)(3 * Math.sin(now * 0.001)) * Utils.getCurrentScaleFactor());
    }
}
