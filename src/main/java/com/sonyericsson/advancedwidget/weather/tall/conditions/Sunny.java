/*
 * Draws the sun with three rotating ray layers centred on it. Two of them share one bitmap and
 * turn at different speeds. Each update sets all three rotations from the clock and cross-fades
 * the two thin ray layers. The weak-rays flag chooses between the full cross-fade and a dimmer
 * one, in which the long rays are also held at a fixed alpha.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Image3d;

/**
 * Weather component for representing Sunny weather.
 * 
 */
public class Sunny extends WeatherComponent {
    /**
     * mRays1 and mRays2 use the same bitmap, so their different spin rates and alternating alpha
     * make the rays appear to shift over each other.
     */
    private Image3d mRays1;

    private Image3d mRays2;

    private Image3d mFatRays;

    private Image mSun;

    /**
     * Starts false. It is read on every update(), so a change takes effect on the next frame.
     */
    private boolean mWeakRays;

    public Sunny(Context context, Component parent) {
        Resources res = context.getResources();
        Bitmap raysBitmap = Utils.loadScaledBitmap(res, R.drawable.sun_rays_1);
        mSun = new Image("Sunny1", Utils.loadScaledBitmap(res, R.drawable.sun_sun));
        mRays1 = new Image3d("Sunny2", raysBitmap);
        // These initial rotations are overwritten by the first update(), which sets all rotations
        // from the clock.
        mRays1.setRotation(0, 0, 2f);
        mRays2 = new Image3d("Sunny3", raysBitmap);
        mRays2.setRotation(0, 0, 5f);
        mFatRays = new Image3d("Sunny4", Utils.loadScaledBitmap(res, R.drawable.sun_rays_long));
        mFatRays.setRotation(0, 0, 5f);

        mSun.setPosition(0, -parent.getHeight() * 0.349f);
        mRays1.setPosition(0, -parent.getHeight() * 0.349f);
        mRays2.setPosition(0, -parent.getHeight() * 0.349f);
        mFatRays.setPosition(0, -parent.getHeight() * 0.349f);
        addChild(mFatRays);
        addChild(mSun);
        addChild(mRays1);
        addChild(mRays2);
    }

    @Override
    public void update() {
        long now = mClock.getTime();
        // Rotation is proportional to the clock time and negative: per second, mRays1 and the long
        // rays turn 6 units and mRays2 turns 4, so the thin layers drift apart.
        mRays1.setRotation(0, 0, now * -0.006f);
        mRays2.setRotation(0, 0, now * -0.004f);
        mFatRays.setRotation(0, 0, now * -0.006f);

        if (mWeakRays) {
            // Weak mode scales the cosine to 0..114 and gives mRays2 the remainder, so the two
            // thin layers together never go above 114. The long rays are held at 130.
            int alpha = (int)(Math.cos(now * 0.001) * 57 + 57);
            mRays1.setAlpha(alpha);
            mRays2.setAlpha(114 - alpha);
            mFatRays.setAlpha(130);
        } else {
            // Normal mode cross-fades over 0..254, with the pair summing to 255. The long rays'
            // alpha is not set on this path.
            int alpha = (int)(Math.cos(now * 0.001) * 127 + 127);
            mRays1.setAlpha(alpha);
            mRays2.setAlpha(255 - alpha);
        }
    }

    /**
     * Sets whether the rays should be drawn weak.
     * 
     * @param weak true if so.
     */
    public void setWeakRays(boolean weak) {
        mWeakRays = weak;
    }

    /**
     * Getting if we should have weak rays.
     * 
     * @return true if so.
     */
    public boolean isWeakRays() {
        return mWeakRays;
    }
}
