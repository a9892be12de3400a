/*
 * Stand-in for the maker's UI component library: a rectangle filled with one colour.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;

public class Rectangle extends Component {
    public void setColor(int argb) {
        mPaint.setColor(argb);
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mPaint.getAlpha() != 0) {
            canvas.drawRect(x, y, x + getWidth(), y + getHeight(), mPaint);
        }
    }
}
