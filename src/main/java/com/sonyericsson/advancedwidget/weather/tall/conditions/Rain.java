/*
 * Draws rain as a fixed backdrop plus four streak layers that loop on a shared 2-second cycle.
 * Each layer has its own phase, so the streaks never all appear or vanish together. Every update
 * turns the clock into a per-layer time within the cycle. That time sets the layer's fade alpha
 * and slides it downward. The constructor's per-layer horizontal offsets stay fixed throughout.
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
 * Weather component for representing Rain weather.
 * 
 */
public class Rain extends WeatherComponent {
	private static final int RAIN_DURATION = 2000;

	/**
	 * Integer division makes this 666 ms. It is the length of both the fade-in at the start of
	 * each cycle and the fade-out at its end.
	 */
	private static final int FADE_DURATION = RAIN_DURATION / 3;

	private Image mRainBackdrop;

	/**
	 * Layers 0 and 1 share one bitmap and layers 2 and 3 share the other. Each index also matches
	 * an entry in mOffset.
	 */
	private Image[] mRain = new Image[4];

	/**
	 * Horizontal offsets in pixels, scaled to the screen and truncated to int, so each layer of a
	 * shared-bitmap pair sits on an opposite side of centre.
	 */
	private int[] mOffset = new int[4];

	public Rain(Context context, Component parent) {
		Resources res = context.getResources();
		mRainBackdrop = new Image("RainBG",
				Utils.loadScaledBitmap(res, R.drawable.rain_backdrop));
		mRainBackdrop.setPosition(0, -parent.getHeight() * 0.349f);
		for (int i = 0; i < mRain.length; ++i) {
			mRain[i] = new Image("Rain" + i, null);
			mRain[i].setPosition(0, -parent.getHeight() * 0.07f);
			// Layers start invisible. update() sets the real alpha before they are shown as rain.
			mRain[i].setAlpha(0);
		}
		Bitmap rain1 = BitmapFactory.decodeResource(res,
				R.drawable.rain_layer_1);
		Bitmap rain2 = BitmapFactory.decodeResource(res,
				R.drawable.rain_layer_2);

		mRain[0].setBitmap(rain1);
		mRain[1].setBitmap(rain1);
		mRain[2].setBitmap(rain2);
		mRain[3].setBitmap(rain2);

		addChild(mRainBackdrop);
		for (int i = 0; i < mRain.length; ++i) {
			addChild(mRain[i]);
		}

		mOffset[0] = (int) (5 * Utils.getCurrentScaleFactor());
		mOffset[1] = (int) (-5 * Utils.getCurrentScaleFactor());
		mOffset[2] = (int) (10 * Utils.getCurrentScaleFactor());
		mOffset[3] = (int) (-10 * Utils.getCurrentScaleFactor());
	}

	@Override
	public void update() {
		long now = mClock.getTime();
		long[] elapsedRain = new long[mRain.length];
		elapsedRain[0] = now % RAIN_DURATION;
		elapsedRain[1] = (now + RAIN_DURATION / 2) % RAIN_DURATION;
		elapsedRain[2] = (now + RAIN_DURATION / 4) % RAIN_DURATION;
		elapsedRain[3] = (now + RAIN_DURATION * 3 / 4) % RAIN_DURATION;

		// Example for elapsed = 333: it is below 666, so alpha = 255*333/666 = 127. At elapsed =
		// 1800 it is above 2000-666, so alpha = 255*200/666 = 76. Between 666 and 1334 the layer
		// is fully opaque.
		for (int i = 0; i < mRain.length; ++i) {
			if (elapsedRain[i] < FADE_DURATION) {
				mRain[i].setAlpha((int) (255 * elapsedRain[i] / FADE_DURATION));
			} else if (elapsedRain[i] > RAIN_DURATION - FADE_DURATION) {
				mRain[i].setAlpha((int) (255 * (RAIN_DURATION - elapsedRain[i]) / FADE_DURATION));
			} else {
				mRain[i].setAlpha(255);
			}
			// The vertical position moves linearly from -30 to +5 scaled pixels across one cycle.
			// After that the modulo wraps it back to the top.
			mRain[i].setPosition(mOffset[i], -30f
					* Utils.getCurrentScaleFactor()
					+ 35f
					* Utils.getCurrentScaleFactor()
					* elapsedRain[i]
					/ (float)RAIN_DURATION);
		}
	}

}
