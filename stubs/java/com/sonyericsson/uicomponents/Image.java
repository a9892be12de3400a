/*
 * Stand-in for the maker's UI component library: a component that draws a bitmap, stretched to
 * its size. Its size follows the bitmap times the scaling.
 */
package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.sonyericsson.uicomponents.util.BitmapUtils;

public class Image extends Component {
    /** setClip mode that crops the drawing to a rectangle. */
    static final int CLIP_CROP = 2;

    protected Bitmap mBitmap;
    private float mScaleX = 1;
    private float mScaleY = 1;
    private RectF mClip;

    public Image() {
    }

    public Image(String id) {
        setId(id);
    }

    public Image(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public Image(String id, Bitmap bitmap) {
        setId(id);
        setBitmap(bitmap);
    }

    public Image(Resources res, int resId) {
        this(BitmapUtils.decodeResource(res, resId));
    }

    public Image(String id, Resources res, int resId) {
        this(id, BitmapUtils.decodeResource(res, resId));
    }

    public Image(Resources res, int resId, BitmapFactory.Options options) {
        this(BitmapUtils.decodeResource(res, resId, options));
    }

    public Image(String id, Resources res, int resId, BitmapFactory.Options options) {
        this(id, BitmapUtils.decodeResource(res, resId, options));
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            setSize(bitmap.getWidth() * mScaleX, bitmap.getHeight() * mScaleY);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setScaling(float scale) {
        setScaling(scale, scale);
    }

    public void setScaling(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
        if (mBitmap != null) {
            setSize(mBitmap.getWidth() * scaleX, mBitmap.getHeight() * scaleY);
        }
    }

    /** Chooses the scaling that draws the bitmap at the given size. */
    public void setScaledSize(float width, float height) {
        if (mBitmap != null) {
            setScaling(width / mBitmap.getWidth(), height / mBitmap.getHeight());
        }
    }

    public void setFiltering(boolean filtering) {
        mPaint.setFilterBitmap(filtering);
    }

    /** A hint that the image has no transparent pixels; drawing is the same either way. */
    public void setOpaque(boolean opaque) {
    }

    /** Restricts drawing to x, y, width, height in local coordinates, clamped to the bounds. */
    public void setClip(int mode, float x, float y, float width, float height) {
        mClip = mode == CLIP_CROP ? new RectF(x, y, x + width, y + height) : null;
    }

    @Override
    void drawAt(Canvas canvas, float left, float top) {
        if (mClip != null) {
            canvas.save();
            canvas.clipRect(left + Math.max(0, mClip.left), top + Math.max(0, mClip.top),
                    left + Math.min(getWidth(), mClip.right), top + Math.min(getHeight(), mClip.bottom));
            super.drawAt(canvas, left, top);
            canvas.restore();
        } else {
            super.drawAt(canvas, left, top);
        }
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, new RectF(x, y, x + getWidth(), y + getHeight()), mPaint);
        }
    }
}
