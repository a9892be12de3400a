/*
 * The night version of Haze: the same two cross-fading copies, of a night haze bitmap.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;

/**
 * Weather component for representing haze at night.
 */
public class HazeNight extends Haze {

    public HazeNight(Context context, Component parent) {
        super(context, parent, R.drawable.haze_night_clouds);
    }
}
