/*
 * Stand-in for the maker's UI component library: an image that stretches a nine-patch bitmap
 * (android.graphics.NinePatch) to its size. The nine-patch padding is its margin, so the inner
 * rect is the content.
 */
package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchImage extends Image {
    private NinePatch mNinePatch;
    private final Rect mPadding = new Rect();

    public NinePatchImage() {
    }

    public NinePatchImage(Resources res, int resId) {
        setBitmap(res, resId);
    }

    public NinePatchImage(String id, Resources res, int resId) {
        setId(id);
        setBitmap(res, resId);
    }

    public void setBitmap(Resources res, int resId) {
        setBitmap(BitmapFactory.decodeResource(res, resId));
    }

    /** Takes the nine-patch chunk and padding of the bitmap; the size is kept once set. */
    @Override
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        byte[] chunk = bitmap == null ? null : bitmap.getNinePatchChunk();
        mNinePatch = chunk != null && NinePatch.isNinePatchChunk(chunk) ? new NinePatch(bitmap, chunk) : null;
        if (chunk != null) {
            // Serialized Res_png_9patch: padding left, right, top, bottom from byte 12.
            ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
            mPadding.set(b.getInt(12), b.getInt(20), b.getInt(16), b.getInt(24));
        } else {
            mPadding.setEmpty();
        }
        setMargin(mPadding);
        if (bitmap != null && getWidth() == 0 && getHeight() == 0) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /** Sets the size of the content; the outer size adds the nine-patch padding. */
    public void setContentSize(float width, float height) {
        setSize(mPadding.left + width + mPadding.right, mPadding.top + height + mPadding.bottom);
    }

    public Rect getNinePatchPadding() {
        return new Rect(mPadding);
    }

    public void getNinePatchPadding(Rect out) {
        out.set(mPadding);
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mNinePatch != null) {
            mNinePatch.draw(canvas, new Rect(Math.round(x), Math.round(y), Math.round(x + getWidth()),
                    Math.round(y + getHeight())), mPaint);
        } else {
            super.onDraw(canvas, x, y);
        }
    }
}
