/*
 * The front cloud layer: one cloud drifting to and fro in front of the sun or the moon.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing the front clouds.
 */
public class PartlyCloudy extends WeatherComponent {
    private Image mCloud;

    private float mCloudY;

    public PartlyCloudy(Context context, Component parent) {
        Resources res = context.getResources();
        mCloudY = -parent.getHeight() * 0.28f;
        mCloud = new Image("PartlyCloudy", Utils.loadScaledBitmap(res, R.drawable.clouds_partly));
        addChild(mCloud);
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        // Swings 15 scaled pixels either side of a point right of centre, once every 12.6 s.
        float x = (float)(15 + 15 * Math.sin(now * 0.0005)) * Utils.getCurrentScaleFactor();
        mCloud.setPosition(x, mCloudY);
    }
}
