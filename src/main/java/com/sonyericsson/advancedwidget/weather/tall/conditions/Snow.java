/*
 * Falling snow: flakes that fall from the sky row to the bottom of the weather area, swaying a
 * little, and start again at the top.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing snow.
 */
public class Snow extends WeatherComponent {
    private Image[] mFlakes;

    private float mTop;

    private float mFall;

    private float mWidth;

    /** Scaled pixels per millisecond. */
    private float mSpeed;

    public Snow(Context context, Component parent) {
        this(context, parent, R.drawable.snow_flake, 12, 0.03f);
    }

    Snow(Context context, Component parent, int flake, int count, float speed) {
        Resources res = context.getResources();
        mTop = -parent.getHeight() * 0.349f;
        mFall = parent.getHeight() * 0.7f;
        mWidth = parent.getWidth() * 0.8f;
        mSpeed = speed;
        mFlakes = new Image[count];
        for (int i = 0; i < count; ++i) {
            mFlakes[i] = new Image("Flake" + i, Utils.loadScaledBitmap(res, flake));
            addChild(mFlakes[i]);
        }
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        // Flake i starts i / count of the way down and sits at its own fixed column, spread by
        // the golden ratio so the columns don't line up.
        for (int i = 0; i < mFlakes.length; ++i) {
            float y = (now * mSpeed * Utils.getCurrentScaleFactor() + mFall * i / mFlakes.length) % mFall;
            float column = (i * 0.618f) % 1f - 0.5f;
            float sway = (float)(4 * Math.sin(now * 0.002 + i)) * Utils.getCurrentScaleFactor();
            mFlakes[i].setPosition(column * mWidth + sway, mTop + y);
        }
    }
}
