/*
 * Stand-in for the maker's UI component library: a moving bitmap of a particle system. Each
 * update adds the acceleration to the velocity and the velocity to the position.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Particle extends Component {
    protected float mVx;
    protected float mVy;
    protected float mAx;
    protected float mAy;
    protected Bitmap mBitmap;

    public Particle(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** One step of the system; now is the scheduler's time. */
    public void update(long now) {
        mVx += mAx;
        mVy += mAy;
        mX += mVx;
        mY += mVy;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, x, y, mPaint);
        }
    }
}
