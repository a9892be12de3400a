/*
 * Stand-in for the maker's UI component library: a button that draws a bitmap and is sized to it.
 */
package com.sonyericsson.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageButton extends Button {
    private final Bitmap mBitmap;

    public ImageButton(Context context, Bitmap bitmap) {
        super(context, bitmap.getWidth(), bitmap.getHeight());
        mBitmap = bitmap;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        canvas.drawBitmap(mBitmap, x, y, mPaint);
    }
}
