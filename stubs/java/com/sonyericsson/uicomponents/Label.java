/*
 * Stand-in for the maker's UI component library: a line of text. Its size is the text's width
 * and the font's line height; mAscent is the distance from the top to the baseline.
 */
package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Label extends Component {
    protected String mText;
    protected float mAscent;

    public Label() {
        this(null, (String)null);
    }

    public Label(String text) {
        this(null, text);
    }

    public Label(String id, String text) {
        setId(id);
        mPaint.setAntiAlias(true);
        setText(text);
    }

    public Label(Resources res, int resId) {
        this(null, res.getString(resId));
    }

    public Label(String id, Resources res, int resId) {
        this(id, res.getString(resId));
    }

    public void setText(String text) {
        mText = text;
        measure();
    }

    public void setText(Resources res, int resId) {
        setText(res.getString(resId));
    }

    public String getText() {
        return mText;
    }

    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        measure();
    }

    public void setTextSize(Resources res, int dimenId) {
        setTextSize(res.getDimension(dimenId));
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
    }

    public void setTextShadow(float radius, float dx, float dy, int color) {
        mPaint.setShadowLayer(radius, dx, dy, color);
    }

    private void measure() {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        mAscent = -fm.ascent;
        setSize(mText == null ? 0 : mPaint.measureText(mText), fm.descent - fm.ascent);
    }

    /** Relative y of the top of capital letters. */
    public float getToplinePivot() {
        return (mAscent - 0.72f * mPaint.getTextSize()) / getHeight();
    }

    public float getBaselinePivot() {
        return mAscent / getHeight();
    }

    /** Relative y of the middle of lower-case letters. */
    public float getCenterlinePivot() {
        return (mAscent - 0.27f * mPaint.getTextSize()) / getHeight();
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mText != null) {
            canvas.drawText(mText, x, y + mAscent, mPaint);
        }
    }
}
