/*
 * Light snow: a few small flakes falling slower than Snow's.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;

/**
 * Weather component for representing flurries.
 */
public class Flurries extends Snow {

    public Flurries(Context context, Component parent) {
        super(context, parent, R.drawable.flurries_flake, 6, 0.015f);
    }
}
