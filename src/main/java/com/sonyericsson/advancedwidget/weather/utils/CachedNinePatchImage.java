/*
 * Gives nine-patch images one process-wide bitmap cache keyed by resource id, so images built from
 * the same resource share one decoded Bitmap; setBitmap(Resources, int) looks the id up, decodes
 * only on a miss, and passes the result to the base class.
 */
package com.sonyericsson.advancedwidget.weather.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.uicomponents.NinePatchImage;

import java.util.HashMap;

/**
 * A NinePatchImage that decodes each nine-patch resource once and reuses it, since plates are
 * rebuilt on every layout.
 */
public class CachedNinePatchImage extends NinePatchImage {
    private static final HashMap<Integer, Bitmap> sPlates = new HashMap<Integer, Bitmap>();

    public CachedNinePatchImage() {
    }

    public CachedNinePatchImage(Resources res, int resId) {
        super(res, resId);
    }

    @Override
    public void setBitmap(Resources res, int resId) {
        Bitmap plate;
        // The lock makes lookup and insert one step, so two threads can't both decode the same id.
        synchronized (sPlates) {
            plate = sPlates.get(resId);
            if (plate == null) {
                plate = BitmapFactory.decodeResource(res, resId);
                sPlates.put(resId, plate);
            }
        }
        setBitmap(plate);
    }
}
