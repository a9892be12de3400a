/*
 * Extra cloud mass for the mostly cloudy and cloudy skies: two clouds that drift in opposite
 * directions and cross-fade, so the cover seems to shift.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing a mostly cloudy sky.
 */
public class MostlyCloudy extends WeatherComponent {
    private Image mCloud1;

    private Image mCloud2;

    private float mCloudY;

    public MostlyCloudy(Context context, Component parent) {
        Resources res = context.getResources();
        mCloudY = -parent.getHeight() * 0.32f;
        mCloud1 = new Image("MostlyCloudy1", Utils.loadScaledBitmap(res, R.drawable.clouds_mostly));
        mCloud2 = new Image("MostlyCloudy2", mCloud1.getBitmap());
        addChild(mCloud1);
        addChild(mCloud2);
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        float drift = (float)(10 * Math.sin(now * 0.0004)) * Utils.getCurrentScaleFactor();
        mCloud1.setPosition(-20 * Utils.getCurrentScaleFactor() + drift, mCloudY);
        mCloud2.setPosition(20 * Utils.getCurrentScaleFactor() - drift, mCloudY);
        // The pair always sums to 255 + 127, so the cover never thins out completely.
        int alpha = (int)(Math.cos(now * 0.0008) * 64 + 191);
        mCloud1.setAlpha(alpha);
        mCloud2.setAlpha(382 - alpha);
    }
}
