/*
 * Makes a haze effect from two copies of the same cloud bitmap, placed 3 px left and right of
 * centre at the same height. On each update they cross-fade smoothly against each other.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Weather component for representing Haze weather.
 * 
 */
public class Haze extends WeatherComponent {
	private Image mHazeClouds1;
	private Image mHazeClouds2;

	public Haze(Context context, Component parent) {
		this(context, parent, R.drawable.haze_clouds);
	}

	Haze(Context context, Component parent, int haze) {
		Bitmap clouds = Utils.rescaleBitmap(BitmapFactory.decodeResource(
		        context.getResources(), haze));
		mHazeClouds1 = new Image("Haze1", clouds);
		mHazeClouds1.setPosition(3, -parent.getHeight() * 0.349f);
		mHazeClouds2 = new Image("Haze2", clouds);
		mHazeClouds2.setPosition(-3, -parent.getHeight() * 0.349f);
		addChild(mHazeClouds1);
		addChild(mHazeClouds2);
	}

	@Override
	public void update() {
		long now = mClock.getTime();
		int alpha = (int)(Math.cos(now * 0.001) * 127 + 127);
		mHazeClouds1.setAlpha(alpha);
		mHazeClouds2.setAlpha(255 - alpha);
	}

}
