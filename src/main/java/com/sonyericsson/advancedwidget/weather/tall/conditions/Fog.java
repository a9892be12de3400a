/*
 * Fog banks that move steadily across the sky and come back in from the other side. It is the
 * only layer in continuous motion, so the view redraws faster for fog.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing fog.
 */
public class Fog extends WeatherComponent {
    /** Scaled pixels per millisecond. */
    private static final float SPEED = 0.02f;

    private Image[] mBanks = new Image[3];

    private float mWidth;

    private float mTop;

    public Fog(Context context, Component parent) {
        Resources res = context.getResources();
        mWidth = parent.getWidth();
        mTop = -parent.getHeight() * 0.4f;
        for (int i = 0; i < mBanks.length; ++i) {
            mBanks[i] = new Image("Fog" + i, Utils.loadScaledBitmap(res, R.drawable.fog_bank));
            addChild(mBanks[i]);
        }
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        // Each bank moves right by SPEED per millisecond, wrapping over the width plus its own
        // width, and the banks are a third of that span apart and lower down the sky.
        float span = mWidth + mBanks[0].getWidth();
        for (int i = 0; i < mBanks.length; ++i) {
            float x = (now * SPEED * Utils.getCurrentScaleFactor() + span * i / mBanks.length) % span;
            mBanks[i].setPosition(x - span / 2, mTop + i * mBanks[i].getHeight() * 0.8f);
        }
    }
}
