/*
 * Preference that shows a fixed tip layout as its row and consumes every touch, so tapping the row
 * does nothing.
 */
package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Custom preference to allow unresponsive view on click.
 */
public class SetupTip extends Preference {

    /**
     * Sets preference with context and attribute set.
     * @param context The context.
     * @param attrs The attribute set.
     */
    public SetupTip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Each call builds a new NoTouchView with the tip layout; the standard preference row
        // layout is never used.
        return new NoTouchView(getContext());
    }

    /**
     * Custom view that show info and denies input events.
     */
    private static class NoTouchView extends LinearLayout {

        /**
         * Sets up the view and inflates the layout.
         * @param context The context.
         */
        public NoTouchView(Context context) {
            super(context);
            inflate(context, R.layout.tip, this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Returning true marks every touch as handled, so it stops here instead of reaching
            // the list row as a click.
            return true;
        }
    }

}
