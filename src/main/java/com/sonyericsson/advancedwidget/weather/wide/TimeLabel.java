/*
 * A label that shows a clock time, taken either from the device clock or from a GMT offset.
 * setGmtOffset clears the cached hour, minute and calendar and turns off current-time mode, so
 * call setUseCurrentTime after it when the device clock is wanted. refresh reads a calendar from
 * getCalendar, compares its hour and minute and the 24-hour setting with the last drawn values,
 * and sets new text only when one of them changed.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.text.format.DateFormat;

import com.sonyericsson.advancedwidget.weather.utils.LocalTime;
import com.sonyericsson.advancedwidget.weather.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeLabel extends WeatherLabel {
    private GregorianCalendar mCalendar;
    private float mGmtOffset;
    private boolean mUseCurrentTime;

    private int mHour;
    private int mMinute;
    private boolean mIs24HourFormat;

    private final Context mContext;

    public TimeLabel(final String id, final Context context) {
        super(id, null);

        mContext = context;
    }

    public TimeLabel(final Context context) {
        super();

        mContext = context;
    }

    /**
     * Sets the GMT offset that will be used.
     * @param gmtOffset The GMT offset
     */
    public void setGmtOffset(final float gmtOffset) {
        mGmtOffset = gmtOffset;
        // -1 can never equal a HOUR_OF_DAY (0 to 23) or MINUTE value, so the next refresh always
        // redraws.
        mHour = -1;
        mMinute = -1;
        // Dropped so that getCalendar builds a new calendar from the new offset instead of reusing
        // the old one.
        mCalendar = null;
        // Any earlier setUseCurrentTime call is undone here.
        mUseCurrentTime = false;
    }

    /**
     * Tells the label to use the current time.
     */
    public void setUseCurrentTime() {
        mUseCurrentTime = true;
    }

    /**
     * @return The current GMT offset
     */
    public float getGmtOffset() {
        return mGmtOffset;
    }

    public boolean refresh() {
        final GregorianCalendar cal = getCalendar();
        if (cal != null) {
            final int hour = cal.get(Calendar.HOUR_OF_DAY);
            final int minute = cal.get(Calendar.MINUTE);
            final boolean is24HourFormat = DateFormat.is24HourFormat(mContext);

            // Returns true only when the text may differ; for example, going from 10:05 to 10:05
            // with the same format leaves the text alone and returns false.
            if (hour != mHour || minute != mMinute || is24HourFormat != mIs24HourFormat) {
                mHour = hour;
                mMinute = minute;
                mIs24HourFormat = is24HourFormat;

                setText(Utils.getTimeText(mContext, cal).toString());
                return true;
            }
        }
        return false;
    }

    private GregorianCalendar getCalendar() {
        GregorianCalendar calendar;

        if (mUseCurrentTime) {
            // A new calendar is made on each call, in the default zone at the current instant.
            calendar = new GregorianCalendar();
        } else if (mGmtOffset != Integer.MIN_VALUE) { // Integer.MIN_VALUE marks an unknown offset
            if (mCalendar == null) {
                mCalendar = LocalTime.getCalendar(mGmtOffset);
            } else {
                // The calendar built for the current offset is reused, and only its time is moved
                // to now.
                mCalendar.setTimeInMillis(System.currentTimeMillis());
            }
            calendar = mCalendar;
        } else {
            // A null calendar makes refresh keep the old text and return false.
            calendar = null;
        }

        return calendar;
    }
}
