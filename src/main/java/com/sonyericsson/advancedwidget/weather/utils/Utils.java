package com.sonyericsson.advancedwidget.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Particle;
import com.sonyericsson.uicomponents.util.BitmapUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.UUID;

/**
 * Class with various widget utilities.
 */
public class Utils {

    /**
     * The default logger tag.
     */
    public static final String TAG = Utils.class.getSimpleName();

    /**
     * Seeded from uptime and shared by every caller of rnd().
     */
    private static long sRnd = SystemClock.uptimeMillis();

    private static final String SETTINGS_SHARED_PREFERENCES_BASE_NAME =
            "com.sonyericsson.advancedwidget.weather.MainConfigurationActivity:";
    private static final String FORECAST_SHARED_PREFERENCES_BASE_NAME =
            "com.sonyericsson.advancedwidget.weather.forecast:";

    private final static String TIME_24HOURFORMAT = new String(new char[] { 'k', 'k', ':', 'm', 'm' });

    private final static String TIME_12HOURFORMAT = new String(new char[] { 'h', ':', 'm', 'm', ' ', 'A', 'A' });

    /**
     * The tall widget's bitmaps and pixel offsets are drawn for a widget of 2 x 3 default cells at
     * 160 dpi; set by getScaleFactor.
     */
    private static float sCurrentScaleFactor = 1.0f;


    /**
     * Determines the textSize needed to fit the text in the given width.
     *
     * @param text The text to be painted
     * @param maxTextSize The character's textSize must not exceed this value
     * @param minTextSize The character's textSize must not lower than this value
     * @param width The width allowed
     * @return textSize needed to fit text
     */
    public static float getTextSizeToFit(String text, float maxTextSize,
            float minTextSize, float width) {
        Paint paint = new Paint();

        float textSize = maxTextSize;

        // Tries sizes from maxTextSize downward in steps of 1 and returns the first that fits. If
        // nothing above minTextSize fits, minTextSize is returned without being measured, so the
        // text may still be wider than width. Example: max 20 and min 12 tries 20 down to 13, then
        // returns 12.
        while (textSize > minTextSize) {
            paint.setTextSize(textSize);
            if (paint.measureText(text) <= width) {
                return textSize;
            }
            textSize -= 1;
        }

        return minTextSize;
    }

    /**
     * Takes the display density from the context, for bitmaps decoded through BitmapUtils.
     */
    public static void setupDensityEmulation(Context context) {
        BitmapUtils.setupDensityEmulation(context);
    }

    /**
     * Bitmap memory is measured afresh by getBitmapMemoryUsage, so there is no counter to reset.
     */
    public static void resetMemoryCounter() {
    }

    /**
     * Computes and keeps the scale factor for a tall widget of the given size: how much larger it
     * is than 2 x 3 default cells, times the display density. For example, a 320 x 480 px widget
     * with 80 dp cells at 160 dpi gives 2.
     */
    public static float getScaleFactor(Resources resources, int width, int height) {
        float cell = resources.getDimensionPixelSize(R.dimen.w_default_cellsize);
        sCurrentScaleFactor = Math.min(width / (2 * cell), height / (3 * cell))
                * resources.getDisplayMetrics().density;
        return sCurrentScaleFactor;
    }

    public static float getCurrentScaleFactor() {
        return sCurrentScaleFactor;
    }

    /**
     * Decodes a bitmap resource at its own size and scales it by the current scale factor.
     */
    public static Bitmap loadScaledBitmap(Resources resources, int id) {
        return rescaleBitmap(BitmapFactory.decodeResource(resources, id));
    }

    public static Bitmap rescaleBitmap(Bitmap bitmap) {
        return rescaleBitmapIfNeeded(bitmap, 1.0f, 1.0f);
    }

    /**
     * Scales the bitmap by the current scale factor times scaleX and scaleY; returns it unchanged
     * when both come to 1.
     */
    public static Bitmap rescaleBitmapIfNeeded(Bitmap bitmap, float scaleX, float scaleY) {
        float sx = sCurrentScaleFactor * scaleX;
        float sy = sCurrentScaleFactor * scaleY;
        if (sx == 1.0f && sy == 1.0f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * sx)),
                Math.max(1, Math.round(bitmap.getHeight() * sy)), true);
    }

    /**
     * Decodes a bitmap resource for the device density through BitmapUtils.
     */
    public static Bitmap decodeResource(Resources resources, int id) {
        return BitmapUtils.decodeResource(resources, id);
    }

    public static String getDegreeString(int temperature) {
        return temperature + getDegreeSign();
    }

    public static String getCenteredDegreeString(int temperature) {
        return "  " + temperature + getDegreeSign();
    }

    public static String getDegreeSign() {
        return Character.toString('\u00B0');
    }

    /**
     * @return A random number in the range [0,1]
     */
    public static final float rnd() {
        // A 64-bit xorshift step with shifts 21, 35 and 4. A state of 0 would stay 0 forever, so
        // the seed must be non-zero.
        sRnd ^= sRnd << 21;
        sRnd ^= sRnd >>> 35;
        sRnd ^= sRnd << 4;
        // Clearing the sign bit gives 0..2^63-1, which is then scaled by 1/2^63. In float, values
        // near the top round up to exactly 1.0, so the range is [0,1] including 1.
        return (sRnd & Long.MAX_VALUE) * (1.0f / (Long.MAX_VALUE + 1.0f));
    }

    /**
     * Linearly interpolates between a and b using t
     *
     * @param a start value of the interpolation
     * @param b end value of the interpolation
     * @param t parameter [0,1] specifying how much influence a and b will have
     * @return a+t(b-a)
     */
    public static final float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    /**
     * Clamps the value x to the range [minVal,maxVal]
     *
     * @param x The value to clamp
     * @param minVal The minimum value to return
     * @param maxVal The maximum value to return
     * @return x, but a value within minVal and maxVal
     */
    public static final float clamp(float x, float minVal, float maxVal) {
        return x < minVal ? minVal : (x > maxVal ? maxVal : x);
    }

    /**
     * Gets the weekday and time text for the given time.
     * @param context the context.
     * @param time the time.
     * @return the weekday followed by the colon separated time.
     */
    public static CharSequence getTimeText(Context context, Calendar time) {
        // A null context gives an empty string, and a null time means now.
        if (context == null) {
            return "";
        }
        if (time == null) {
            time = Calendar.getInstance();
        }
        // The pattern follows the user's 12/24-hour setting and is passed to DateFormat.format.
        String timeFormat = DateFormat.is24HourFormat(context)
                ? TIME_24HOURFORMAT
                : TIME_12HOURFORMAT;
        StringBuilder dateFormat = new StringBuilder();
        dateFormat.append(getWeekday(context.getResources(), time));
        dateFormat.append(" ");
        dateFormat.append(DateFormat.format(timeFormat, time));
        return dateFormat.toString();
    }

    private static String getWeekday(Resources resources, Calendar calendar) {
        StringBuilder dateFormat = new StringBuilder();
        // A null calendar gives an empty string.
        if (calendar != null) {
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            if (weekday == Calendar.MONDAY) {
                dateFormat.append(resources.getString(R.string.weekdays_mon));
            } else if (weekday == Calendar.TUESDAY) {
                dateFormat.append(resources.getString(R.string.weekdays_tue));
            } else if (weekday == Calendar.WEDNESDAY) {
                dateFormat.append(resources.getString(R.string.weekdays_wed));
            } else if (weekday == Calendar.THURSDAY) {
                dateFormat.append(resources.getString(R.string.weekdays_thu));
            } else if (weekday == Calendar.FRIDAY) {
                dateFormat.append(resources.getString(R.string.weekdays_fri));
            } else if (weekday == Calendar.SATURDAY) {
                dateFormat.append(resources.getString(R.string.weekdays_sat));
            } else {
                // Any value not matched above falls through to Sunday's name.
                dateFormat.append(resources.getString(R.string.weekdays_sun));
            }
            return dateFormat.toString();
        }
        return "";
    }

    /**
     * Gets the default temperature format.
     *
     * @param resources the resources to read strings from.
     * @return the default format for temperature.
     */
    public static String getDefaultTempUnitFormat(Resources resources) {

        // an mcc of 0 means no mobile country code is known (no SIM)
        if (resources.getConfiguration().mcc != 0) {
            return resources.getString(R.string.default_temp_unit);
        } else {
            return resources.getString(R.string.default_temp_unit_no_sim);
        }
    }

    /**
     * Gets the numbers of rows in the leap.
     * @param resources the resources object to read the leap default cell size from.
     * @param totalHeightInPixels the total height in pixels of the leap.
     * @return the number of rows calculated.
     */
    public static int getNumberOfRows(Resources resources, int totalHeightInPixels) {
        int defaultCellHeight = resources.getDimensionPixelSize(R.dimen.w_default_cellsize);
        // Integer division rounds down: 250 pixels with a cell height of 80 gives 3 rows. A cell
        // height of 0 throws ArithmeticException.
        return totalHeightInPixels / defaultCellHeight;
    }

    /**
     * Returns the {@link SharedPreferences} object used by the configuration activity. This method
     * allows reading values stored in {@link SharedPreferences} in a widget instance context.
     *
     * @param context the context to be used
     * @param widgetId the widget id used to identify the shared preferences entry that should be retrieved.
     * @return the {@link SharedPreferences} object containing the configuration settings.
     */
    public static final SharedPreferences getSettingsSharedPreference(Context context,
            UUID widgetId) {
        // One preferences file per widget, named as the base name plus the UUID text. A null
        // widgetId yields the suffix "null". MODE_MULTI_PROCESS makes the file reload across
        // processes.
        return context.getSharedPreferences(
                SETTINGS_SHARED_PREFERENCES_BASE_NAME + widgetId,
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns {@link SharedPreferences} object that can be used to retrieve forecast information stored in
     * the provided {@link UUID}.
     *
     * @param context the context to be used.
     * @param widgetId The widgetId associated with the shared preference entry that should be fetched.
     * @return the shared preference entry containing forecast information.
     */
    public static final SharedPreferences getForecastSharedPreference(Context context, UUID widgetId) {
        // Same naming scheme as the settings file, but under the forecast base name.
        return context.getSharedPreferences(
                FORECAST_SHARED_PREFERENCES_BASE_NAME + widgetId,
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Counts the size of all {@link android.graphics.Bitmap} instances that will be used by the
     * provided component (and its children, if any).
     * Note: Only {@link Image}s and {@link Particle}s are counted.
     * @param component the component
     * @return the size, in bytes, of all Bitmaps used by the component
     * and all of its children. or 0 (zero) if the component does not use any Bitmaps.
     */
    public static int getBitmapMemoryUsage(Component component) {
        return getBitmapMemoryUsage(component, false, new HashSet<Bitmap>());
    }

    /**
     * Counts the size of all {@link android.graphics.Bitmap} instances that will be used by the
     * provided component (and its children, if any).
     * Note: Only {@link Image}s and {@link Particle}s are counted.
     * @param component the component
     * @param printUsers if true, logs each {@link Image} and {@link Particle} whose Bitmap is
     * counted, together with the number of bytes counted so far.
     * @return the size, in bytes, of all Bitmaps used by the component
     * and all of its children. or 0 (zero) if the component does not use any Bitmaps.
     */
    public static int getBitmapMemoryUsage(Component component, boolean printUsers) {
        return getBitmapMemoryUsage(component, printUsers, new HashSet<Bitmap>());
    }

    /**
     * Counts the size of all {@link android.graphics.Bitmap} instances that will be used by the
     * provided component (and its children, if any).
     * This is a recursive method.
     * Note: Only {@link Image}s and {@link Particle}s are counted.
     * @param component the component
     * @param printUsers if true, logs each {@link Image} and {@link Particle} whose Bitmap is
     * counted, together with the number of bytes counted so far.
     * @param measuredBitmaps a set that contains all the {@link Bitmap}s that has been counted so far.
     * This is used to avoid counting the same {@link Bitmap} twice.
     * @return the size, in bytes, of all Bitmaps used by the component
     * and all of its children. or 0 (zero) if the component does not use any Bitmaps.
     */
    public static int getBitmapMemoryUsage(Component component, boolean printUsers, HashSet<Bitmap> measuredBitmaps) {
        if (component == null) {
            return 0;
        }
        int size = 0;
        if (component instanceof Image) {
            Bitmap bmp = ((Image) component).getBitmap();
            // add() returns false for a Bitmap already counted, so a Bitmap shared by several
            // components is counted only once across the whole tree. The same set is passed into
            // every recursive call.
            if (bmp != null && measuredBitmaps.add(bmp)) {
                // Bytes are height times row stride. Example: a 100x50 ARGB_8888 bitmap has 400
                // row bytes, giving 20000.
                size += bmp.getHeight() * bmp.getRowBytes();
                if (printUsers) {
                    // size holds only this component's own bytes here, because it starts at 0 on
                    // each call.
                    Log.d(TAG, "### [" + Thread.currentThread().getName() + "] Utils.getBitmapMemoryUsage: " + size + " bytes: " + component);
                }
            }
        } else if (component instanceof Particle) {
            Bitmap bmp = ((Particle) component).getBitmap();
            if (bmp != null && measuredBitmaps.add(bmp)) {
                size += bmp.getHeight() * bmp.getRowBytes();
                if (printUsers) {
                    Log.d(TAG, "### [" + Thread.currentThread().getName() + "] Utils.getBitmapMemoryUsage: " + size + " bytes: " + component);
                }
            }
        }

        int nbrOfChildren = component.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i ++) {
            // Children are summed after the component's own bitmap, and a null child contributes
            // 0.
            size += getBitmapMemoryUsage(component.getChild(i), printUsers, measuredBitmaps);
        }
        return size;
    }
}
