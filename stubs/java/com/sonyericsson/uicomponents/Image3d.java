/*
 * Stand-in for the maker's UI component library: an image that can be turned in 3D about its
 * pivot, through android.graphics.Camera.
 */
package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class Image3d extends Image {
    private float mRotationX;
    private float mRotationY;
    private float mRotationZ;

    public Image3d() {
    }

    public Image3d(String id) {
        super(id);
    }

    public Image3d(Bitmap bitmap) {
        super(bitmap);
    }

    public Image3d(Resources res, int resId) {
        super(res, resId);
    }

    public Image3d(String id, Bitmap bitmap) {
        super(id, bitmap);
    }

    /** Rotation in degrees about the x, y and z axes through the pivot. */
    public void setRotation(float x, float y, float z) {
        mRotationX = x;
        mRotationY = y;
        mRotationZ = z;
    }

    @Override
    void drawAt(Canvas canvas, float left, float top) {
        if (mRotationX == 0 && mRotationY == 0 && mRotationZ == 0) {
            super.drawAt(canvas, left, top);
            return;
        }
        float px = left + getPivotX() * getWidth();
        float py = top + getPivotY() * getHeight();
        Camera camera = new Camera();
        camera.rotateX(mRotationX);
        camera.rotateY(mRotationY);
        camera.rotateZ(-mRotationZ);
        Matrix matrix = new Matrix();
        camera.getMatrix(matrix);
        matrix.preTranslate(-px, -py);
        matrix.postTranslate(px, py);
        canvas.save();
        canvas.concat(matrix);
        super.drawAt(canvas, left, top);
        canvas.restore();
    }
}
