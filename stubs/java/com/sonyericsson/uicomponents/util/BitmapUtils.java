/*
 * Stand-in for the maker's UI component library: decodes bitmap resources as if drawn at a given
 * density and scales them to the device's density.
 */
package com.sonyericsson.uicomponents.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

public final class BitmapUtils {
    private static int sActualDensity = DisplayMetrics.DENSITY_DEFAULT;
    private static int sDefaultDensity = DisplayMetrics.DENSITY_DEFAULT;

    private BitmapUtils() {
    }

    /** Takes the device density from the context's display. */
    public static void setupDensityEmulation(Context context) {
        sActualDensity = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** The density that resources decoded without an explicit one are drawn for. */
    public static void setDefaultBitmapDensity(int dpi) {
        sDefaultDensity = dpi;
    }

    public static int getActualDensity() {
        return sActualDensity;
    }

    public static float getDefaultScaling() {
        return sActualDensity / (float)sDefaultDensity;
    }

    /** Factor that wide assets are decoded at and drawn back down from. */
    public static float getWideScaleFactor() {
        return 1f;
    }

    public static Bitmap decodeResource(Resources res, int resId) {
        return decodeResource(res, resId, sDefaultDensity, 1f);
    }

    public static Bitmap decodeResource(Resources res, int resId, int srcDensityDpi) {
        return decodeResource(res, resId, srcDensityDpi, 1f);
    }

    public static Bitmap decodeResource(Resources res, int resId, float scale) {
        return decodeResource(res, resId, sDefaultDensity, scale);
    }

    public static Bitmap decodeResource(Resources res, int resId, int srcDensityDpi, float scale) {
        return decode(res, resId, sActualDensity * scale / srcDensityDpi, null);
    }

    public static Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options options) {
        return decodeResource(res, resId, 1f, options);
    }

    /** With inJustDecodeBounds only the options' unscaled out-size is filled and null returned. */
    public static Bitmap decodeResource(Resources res, int resId, float scale, BitmapFactory.Options options) {
        return decode(res, resId, getDefaultScaling() * scale, options);
    }

    private static Bitmap decode(Resources res, int resId, float factor, BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        return bitmap == null || factor == 1f ? bitmap : createScaledBitmap(bitmap, factor);
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, float factor) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
    }

    public static Bitmap createMirroredBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
