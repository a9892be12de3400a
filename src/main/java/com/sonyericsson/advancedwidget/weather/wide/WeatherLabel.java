package com.sonyericsson.advancedwidget.weather.wide;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;

import com.sonyericsson.uicomponents.Label;

/**
 * Label with white text and a dark shadow two units below it. Every constructor applies these
 * through init.
 */
public class WeatherLabel extends Label {

    /** X offset for shadow */
    public static final float SHADOW_OFFSET_X = 0.0f;
    /** Y offset for shadow */
    public static final float SHADOW_OFFSET_Y = 2.0f;
    /** Size of shadow */
    public static final float SHADOW_SIZE = 1.0f;
    /** Shadow color */
    public static final int SHADOW_COLOR = 0x9F000000;

    /**
     * Constructor.
     */
    public WeatherLabel() {
        super();
        init();
    }

    /**
     * Constructor.
     * @param text The text
     */
    public WeatherLabel(final String text) {
        super(text);
        init();
    }

    /**
     * Constructor.
     * @param id The ID
     * @param text The text
     */
    public WeatherLabel(final String id, final String text) {
        super(id, text);
        init();
    }

    /**
     * Constructor.
     * @param res The resources
     * @param resId The resource ID for the text
     */
    public WeatherLabel(final Resources res, final int resId) {
        super(res, resId);
        init();
    }

    /**
     * Constructor.
     * @param id The ID
     * @param res The resources
     * @param resId The resource ID for the text
     */
    public WeatherLabel(final String id, final Resources res, final int resId) {
        super(id, res, resId);
        init();
    }

    /**
     * Init.
     */
    private void init() {
        setTextColor(Color.WHITE);
        setTextShadow(SHADOW_SIZE, SHADOW_OFFSET_X, SHADOW_OFFSET_Y, SHADOW_COLOR);
    }

    @Override
    public void onDraw(final Canvas canvas, final float x, final float y) {

        // Null or empty text draws nothing.
        if (mText != null && mText.length() > 0) {

            // Coordinates are truncated to whole pixels. y is shifted by mAscent before it is used
            // as the text baseline.
            canvas.drawText(mText, (int)x, (int)(mAscent + y), mPaint);
        }
    }

}
