/*
 * Draws light showers: the rain backdrop plus two small streak layers on a 3-second loop, half a
 * cycle apart. On each update, each layer's time within the cycle gives it a fade alpha and a
 * downward slide. This keeps one layer near full opacity while the other fades. The streaks use
 * the small rain bitmaps, with one bitmap per layer.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing Showers weather.
 * 
 */
public class Showers extends WeatherComponent {
    private static final int RAIN_DURATION = 3000;

    /**
     * 1000 ms: the layer fades in during the first third of the cycle and fades out during the
     * last third.
     */
    private static final int FADE_DURATION = RAIN_DURATION / 3;

    private Image mRainBackdrop;

    /**
     * Each entry pairs with the same index in mOffset and has its own bitmap.
     */
    private Image[] mShowers = new Image[2];

    /**
     * Scaled horizontal shifts of +5 and -5 pixels, truncated to int, so the two layers sit on
     * opposite sides of centre.
     */
    private int[] mOffset = new int[2];

    public Showers(Context context, Component parent) {
        Resources res = context.getResources();
        mRainBackdrop = new Image("ShowersBG",
                Utils.loadScaledBitmap(res, R.drawable.rain_backdrop));
        mRainBackdrop.setPosition(0, -parent.getHeight() * 0.349f);

        for (int i = 0; i < mShowers.length; ++i) {
            mShowers[i] = new Image("Showers" + i, null);
            mShowers[i].setPosition(0, -parent.getHeight() * 0.07f);
            // Hidden until the first update() computes its alpha.
            mShowers[i].setAlpha(0);
        }
        Bitmap rain1 = BitmapFactory.decodeResource(res,
                R.drawable.rain_small_layer_1);
        Bitmap rain2 = BitmapFactory.decodeResource(res,
                R.drawable.rain_small_layer_2);

        mShowers[0].setBitmap(rain1);
        mShowers[1].setBitmap(rain2);

        addChild(mRainBackdrop);
        for (int i = 0; i < mShowers.length; ++i) {
            addChild(mShowers[i]);
        }

        mOffset[0] = (int) (5 * Utils.getCurrentScaleFactor());
        mOffset[1] = (int) (-5 * Utils.getCurrentScaleFactor());
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        long[] elapsedRain = new long[mShowers.length];
        // Layer 1 runs 1500 ms ahead, so when layer 0 starts fading in, layer 1 is in its fully
        // opaque middle third.
        elapsedRain[0] = now % RAIN_DURATION;
        elapsedRain[1] = (now + RAIN_DURATION / 2) % RAIN_DURATION;

        // Example for elapsed = 2500: it is above 3000-1000, so alpha = 255*500/1000 = 127. At
        // elapsed = 400, alpha = 255*400/1000 = 102.
        for (int i = 0; i < mShowers.length; ++i) {
            if (elapsedRain[i] < FADE_DURATION) {
                mShowers[i].setAlpha((int) (255 * elapsedRain[i] / FADE_DURATION));
            } else if (elapsedRain[i] > RAIN_DURATION - FADE_DURATION) {
                mShowers[i].setAlpha((int) (255 * (RAIN_DURATION - elapsedRain[i]) / FADE_DURATION));
            } else {
                mShowers[i].setAlpha(255);
            }
            // Slides the layer from -30 to +5 scaled pixels over the 3000 ms cycle, then jumps
            // back when the modulo wraps.
            mShowers[i].setPosition(mOffset[i], -30f
                    * Utils.getCurrentScaleFactor()
                    + 35f
                    * Utils.getCurrentScaleFactor()
                    * elapsedRain[i]
                    / (float)RAIN_DURATION);
        }
    }

}
