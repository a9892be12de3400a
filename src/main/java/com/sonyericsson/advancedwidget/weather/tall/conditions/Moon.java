/*
 * The night counterpart of Sunny: the moon on the sky row with a soft glow that swells and
 * fades.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing the moon.
 */
public class Moon extends WeatherComponent {
    private Image mMoon;

    private Image mGlow;

    public Moon(Context context, Component parent) {
        Resources res = context.getResources();
        mGlow = new Image("MoonGlow", Utils.loadScaledBitmap(res, R.drawable.moon_glow));
        mMoon = new Image("Moon", Utils.loadScaledBitmap(res, R.drawable.moon_moon));
        mGlow.setPosition(0, -parent.getHeight() * 0.349f);
        mMoon.setPosition(0, -parent.getHeight() * 0.349f);
        addChild(mGlow);
        addChild(mMoon);
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        mGlow.setAlpha((int)(Math.cos(now * 0.001) * 80 + 140));
    }
}
