/*
 * Frost across the top of the weather area: one ice band stretched to the back plate's content
 * width, glinting as its opacity rises and falls.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing ice and cold.
 */
public class Icy extends WeatherComponent {
    private Image mFrost;

    public Icy(Context context, Component parent, int contentWidth) {
        Resources res = context.getResources();
        mFrost = new Image("Frost", Utils.loadScaledBitmap(res, R.drawable.ice_frost));
        mFrost.setScaledSize(contentWidth, mFrost.getHeight());
        mFrost.setPosition(0, -parent.getHeight() * 0.349f);
        addChild(mFrost);
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        mFrost.setAlpha((int)(Math.cos(now * 0.0015) * 75 + 180));
    }
}
