/*
 * Mirrors the image horizontally when the context reports a right-to-left alphabet. Each
 * constructor runs the superclass constructor first and then init, which turns mirroring on and
 * re-applies the bitmap the superclass already holds. From then on, every setBitmap call stores a
 * mirrored copy instead of the given bitmap.
 */
package com.sonyericsson.advancedwidget.weather.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.uicomponents.Image;

/**
 * {@link Image}-subclass that takes care of RTL script languages mirroring (see {@link BidiUtils}).
 */
public class BiDiImage extends Image {

    /**
     * Stays false while the superclass constructor runs, so any bitmap it sets is stored
     * unmirrored until init re-applies it.
     */
    private boolean mMirrored;
    /**
     * Reused on every call; setScale overwrites its previous contents, so no state carries over
     * between calls.
     */
    private final Matrix matrix = new Matrix();

    public BiDiImage(Context context) {
        super();
        init(context);
    }

    public BiDiImage(Resources res, int resId, Context context) {
        super(res, resId);
        init(context);
    }

    public BiDiImage(Resources res, int resId, BitmapFactory.Options options, Context context) {
        super(res, resId, options);
        init(context);
    }

    public BiDiImage(Bitmap image, Context context) {
        super(image);
        init(context);
    }

    public BiDiImage(String id, Context context) {
        super(id);
        init(context);
    }

    public BiDiImage(String id, Resources res, int resId, Context context) {
        super(id, res, resId);
        init(context);
    }

    public BiDiImage(String id, Resources res, int resId, BitmapFactory.Options options, Context context) {
        super(id, res, resId, options);
        init(context);
    }

    public BiDiImage(String id, Bitmap image, Context context) {
        super(id, image);
        init(context);
    }

    private void init(Context context) {
        if (BidiUtils.isRtlAlphabet(context)) {
            mMirrored = true;
            // Passes the already-loaded bitmap back through setBitmap now that the flag is set, so
            // it is replaced by its mirrored copy.
            setBitmap(mBitmap);
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        if (mMirrored) {
            super.setBitmap(mirrorImage(bitmap));

        } else {
            super.setBitmap(bitmap);
        }
    }

    /**
     * Creates a horizontally mirrored copy of the given Bitmap.
     * @param bitmap Original Bitmap to be mirrored
     * @return Mirrored Bitmap
     */
    private Bitmap mirrorImage(Bitmap bitmap) {
        Bitmap mirrored = null;
        // A null bitmap yields null, so setBitmap(null) still hands null to the superclass.
        if (bitmap != null) {
            // Scaling x by -1 flips left and right. createBitmap fits the transformed result into
            // a new bitmap of the same width and height.
            matrix.setScale(-1, 1);
            mirrored = Bitmap.createBitmap(bitmap,
                    0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return mirrored;
    }
}
