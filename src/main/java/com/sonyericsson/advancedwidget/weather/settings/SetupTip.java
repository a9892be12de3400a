/*
 * A preference row whose view is the inflated tip layout and ignores touches. onCreateView returns
 * a NoTouchView rather than the default preference view. Its onTouchEvent returns true, so every
 * touch its children leave unhandled is consumed instead of passing up to the list.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sonyericsson.advancedwidget.weather.R;

/**
 * Preference that shows a setup tip which consumes all touches.
 */
public class SetupTip extends Preference {

    public SetupTip(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        return new NoTouchView(getContext());
    }

    private static class NoTouchView extends LinearLayout {

        public NoTouchView(final Context context) {
            super(context);
            inflate(context, R.layout.tip, this);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            return true;
        }
    }
}
