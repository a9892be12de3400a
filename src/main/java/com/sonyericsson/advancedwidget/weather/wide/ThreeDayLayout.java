/*
 * Builds and refreshes the three-day forecast strip. layout sizes this container to the
 * current-weather layout's width and horizontal margins. It then adds a back plate, a nine-patch
 * overlay, two dividers at the thirds, and three per-day containers centred in each third. refresh
 * blends the current-weather top and bottom colors into a gradient for the back plate, tints the
 * overlay with a darkened bottom color, and asks each day container to show its data. Children are
 * found again by id, so refresh needs layout to have run first. Day names come from a calendar
 * built from the forecast's GMT offset.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.utils.CachedNinePatchImage;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.NinePatchImage;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ThreeDayLayout extends Container {

    /**
     * These hold the inner size captured in layout, and refresh draws the back plate at that size.
     */
    private int mContentHeight;
    private int mContentWidth;

    private final Context mContext;
    private final CurrentWeatherLayout mCurrentWeather;

    public ThreeDayLayout(String id, Context context, CurrentWeatherLayout currentWeather) {
        setId(id);
        mContext = context;
        mCurrentWeather = currentWeather;
    }

    public void layout() {
        Resources res = mContext.getResources();

        NinePatchImage plate = new CachedNinePatchImage(res, R.drawable.w_plate_3day);
        NinePatchImage leftDivider = new CachedNinePatchImage(res, R.drawable.w_plate_vertical_divider);
        NinePatchImage rightDivider = new CachedNinePatchImage(res, R.drawable.w_plate_vertical_divider);

        // Read before the setSize call below, so they reflect the inner size this container had
        // when layout was called.
        mContentWidth = (int) getInnerWidth();
        mContentHeight = (int) getInnerHeight();

        setSize(mCurrentWeather.getWidth(), mContentHeight);
        setMargin(mCurrentWeather.getMargin().left, 0, mCurrentWeather.getMargin().right, 0);
        plate.setSize(mContentWidth, mContentHeight);

        // The nine-patch is rendered once into a bitmap, and refresh tints the resulting image
        // later.
        Image overlay = new Image(plate.createBitmap());
        overlay.setId(Id.THREE_DAY_OVERLAY);
        // Both dividers keep their natural width but span 90% of the content height.
        leftDivider.setSize(leftDivider.getWidth(), mContentHeight * 0.9f);
        rightDivider.setSize(rightDivider.getWidth(), mContentHeight * 0.9f);

        // Measured after resizing and setting margins, so this can differ from 2% of
        // mContentWidth.
        float margin = 0.02f * getInnerWidth();

        // Each day container is one third of the content width at full height; its index selects
        // which forecast day it shows.
        WeekDayLayout dayPlate1 = new WeekDayLayout(1, mContentWidth / 3.0f, mContentHeight);
        dayPlate1.setId(Id.THREE_DAY_PLATE_1);
        dayPlate1.setMargin(margin);

        WeekDayLayout dayPlate2 = new WeekDayLayout(2, mContentWidth / 3.0f, mContentHeight);
        dayPlate2.setId(Id.THREE_DAY_PLATE_2);
        dayPlate2.setMargin(margin);

        WeekDayLayout dayPlate3 = new WeekDayLayout(3, mContentWidth / 3.0f, mContentHeight);
        dayPlate3.setId(Id.THREE_DAY_PLATE_3);
        dayPlate3.setMargin(margin);

        // This image has no bitmap yet; refresh finds it by BACK_PLATE and sets one.
        Image backPlate = new Image(Id.BACK_PLATE);
        addChild(backPlate);
        addChild(overlay);
        addChild(leftDivider);
        addChild(rightDivider);
        addChild(dayPlate1);
        addChild(dayPlate2);
        addChild(dayPlate3);

        // The dividers sit at 1/3 and 2/3 of the width. The day containers are centred at 1/6, 1/2
        // and 5/6, the middle of each third.
        leftDivider.layoutInside(this, 1.0f / 3.0f, 0.5f, 0.5f, 0.5f);
        rightDivider.layoutInside(this, 2.0f / 3.0f, 0.5f, 0.5f, 0.5f);

        dayPlate1.layoutInside(this, 1.0f / 6.0f, 0.5f, 0.5f, 0.5f);
        dayPlate2.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.5f);
        dayPlate3.layoutInside(this, 5.0f / 6.0f, 0.5f, 0.5f, 0.5f);
    }

    public void refresh(WeatherForecast forecast) {
        // Three blends of the current-weather colors give the back plate's gradient ends.
        // endColorDynamic stays the unblended bottom color, which also seeds the overlay tint
        // below.
        int startColorDymanic = Elements.blendARGB(mCurrentWeather.getTopColor(),
                mCurrentWeather.getBottomColor(), 84);

        int endColorDynamic = mCurrentWeather.getBottomColor();

        int myStartDymanicColor = Elements.blendARGB(
                startColorDymanic, endColorDynamic, 102);

        int myEndDynamicColor = Elements.blendARGB(
                startColorDymanic, endColorDynamic, 204);

        Image backPlate = (Image) findById(Id.BACK_PLATE);
        Bitmap plateBitmap = Elements.createBackPlate(
                mContext.getResources(),
                R.drawable.w_back_plate_center,
                Color.TRANSPARENT,
                mContentWidth,
                mContentHeight,
                0,
                myStartDymanicColor,
                1.0f,
                myEndDynamicColor,
                null);
        backPlate.setBitmap(plateBitmap);

        float[] hsvBottom = new float[3];
        Color.colorToHSV(endColorDynamic, hsvBottom);
        // For example, an HSV value of 0.8 becomes 0.6. The OR then sets the alpha byte to ff.
        hsvBottom[2] *= 0.75f; // darken the bottom color for the overlay filter
        int overlayFilterColor = Color.HSVToColor(hsvBottom) | 0xff000000;
        Image overlay = (Image) findById(Id.THREE_DAY_OVERLAY);
        // With an add color of 0, the lighting filter multiplies each overlay pixel's RGB channels
        // by this tint's channels.
        overlay.getPaint().setColorFilter(new LightingColorFilter(overlayFilterColor, 0x00000000));

        // These lookups rely on layout having added the three containers, and each container
        // creates its labels in onAddedTo.
        WeekDayLayout weekDay = (WeekDayLayout) findById(Id.THREE_DAY_PLATE_1);
        weekDay.refresh(forecast);
        weekDay = (WeekDayLayout) findById(Id.THREE_DAY_PLATE_2);
        weekDay.refresh(forecast);
        weekDay = (WeekDayLayout) findById(Id.THREE_DAY_PLATE_3);
        weekDay.refresh(forecast);
    }

    private String getShortDay(Resources res, int dayToModify, WeatherForecast forecast) {
        StringBuilder tempLabel = new StringBuilder();

        GregorianCalendar calendar = getCalendar(forecast);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). For example, Friday (6) + 2 = 8, and 8
        // % 7 = 1, which is Sunday. A sum of exactly 7 gives 0, which matches no constant and
        // falls to the last branch, Saturday.
        int day = (calendar.get(Calendar.DAY_OF_WEEK) + dayToModify) % 7;

        if (day == Calendar.SUNDAY) {
            tempLabel.append(res.getString(R.string.abbr_weekdays_sun));
        } else if (day == Calendar.MONDAY) {
            tempLabel.append(res.getString(R.string.abbr_weekdays_mon));
        } else if (day == Calendar.TUESDAY) {
            tempLabel.append(res.getString(R.string.abbr_weekdays_tue));
        } else if (day == Calendar.WEDNESDAY) {
            tempLabel.append(res.getString(R.string.abbr_weekdays_wed));
        } else if (day == Calendar.THURSDAY) {
            tempLabel.append(res.getString(R.string.abbr_weekdays_thu));
        } else if (day == Calendar.FRIDAY) {
            tempLabel.append(res.getString(R.string.abbr_weekdays_fri));
        } else {
            tempLabel.append(res.getString(R.string.abbr_weekdays_sat));
        }

        return tempLabel.toString();
    }
    private GregorianCalendar getCalendar(WeatherForecast forecast) {
        GregorianCalendar calendar;
        // Integer.MIN_VALUE marks an unknown offset; in that case, or with no forecast, the
        // device's default time zone is used.
        if (forecast != null && forecast.getCurrentGmtOffset() != Integer.MIN_VALUE) {
            String mTimeZone = null;

            if (mTimeZone == null) {
                double offsetMin = forecast.getCurrentGmtOffset() * 60f;
                // The offset is in hours and may be fractional. The cast truncates toward zero, so
                // -3.5 gives -210 minutes, then -3 hours and -30 minutes, which becomes
                // "GMT-3:30". Likewise 5.75 becomes "GMT+5:45".
                int gmtHours = (int) (offsetMin) / 60;
                int gmtMin = (int) (offsetMin) % 60;
                if (gmtHours < 0) {
                    if (gmtMin == 0) {
                        mTimeZone = "GMT" + gmtHours + ":00";
                    } else {
                        // the remainder is negative here, the sign is already in the hours
                        mTimeZone = "GMT" + gmtHours + ":" + (-gmtMin);
                    }
                } else {
                    if (gmtMin == 0) {
                        mTimeZone = "GMT+" + gmtHours + ":00";
                    } else {
                        mTimeZone = "GMT+" + gmtHours + ":" + gmtMin;
                    }
                }
            }
            calendar = new GregorianCalendar(TimeZone.getTimeZone(mTimeZone));
        } else {
            calendar = new GregorianCalendar();
        }
        return calendar;
    }

    /**
     * Holds one day's column: weekday name, icon, and high and low temperatures. Its children are
     * built in onAddedTo, so refresh may only run after the container has been added to a parent.
     */
    protected class WeekDayLayout extends Container {

        private final int mDay;

        private Image mIcon;
        private WeatherLabel mWeekDay;
        private WeatherLabel mHigh;
        private WeatherLabel mLow;
        private WeatherLabel mNoInfo;

        public WeekDayLayout(int day, float width, float height) {
            super(width, height);

            mDay = day;
        }

        public void onAddedTo(Component parent) {
            Resources res = mContext.getResources();

            mIcon = new Image();
            mWeekDay = new WeatherLabel();
            mWeekDay.setTextSize(res, R.dimen.w_text_medium);
            mWeekDay.setPivotPoint(0, mWeekDay.getToplinePivot());

            mHigh = new WeatherLabel();
            mHigh.setTextSize(res, R.dimen.w_text_medium);
            mHigh.setPivotPoint(1, mHigh.getToplinePivot());

            mLow = new WeatherLabel();
            mLow.setTextSize(res, R.dimen.w_text_medium);
            mLow.setAlphaf(0.75f);
            mLow.setPivotPoint(1, mLow.getBaselinePivot());

            mNoInfo = new WeatherLabel();
            mNoInfo.setTextSize(res, R.dimen.w_text_small);
            mNoInfo.setAlphaf(0.75f);
            mNoInfo.setText(mContext.getResources().getString(R.string.forecast_no_info));

            addChild(mIcon);
            addChild(mWeekDay);
            addChild(mHigh);
            addChild(mLow);
            addChild(mNoInfo);

            // The weekday hangs from the top-left corner, the high from the top-right, the low on
            // the bottom-right baseline, and the no-info text on the bottom-centre baseline.
            mIcon.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.5f);
            mWeekDay.layoutInside(this, 0.0f, 0.0f);
            mHigh.layoutInside(this, 1.0f, 0.0f);
            mLow.layoutInside(this, 1.0f, 1.0f);
            mNoInfo.layoutInside(this, 0.5f, 1.0f, 0.5f, mNoInfo.getBaselinePivot());
        }

        public void refresh(WeatherForecast forecast) {
            Resources res = mContext.getResources();

            // Integer.MIN_VALUE from either call means there is no data for that day; both values
            // must be present for temperatures to show.
            int high = forecast.getMaxTemperature(mDay);
            int low = forecast.getMinTemperature(mDay);

            // The weekday name is set in both branches, so it shows even when there is no data.
            mWeekDay.setText(getShortDay(res, mDay, forecast));
            if (high > Integer.MIN_VALUE && low > Integer.MIN_VALUE) {
                mIcon.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.5f);
                mIcon.setBitmap(Elements
                        .getForecastImage(
                                res,
                                forecast.getCondition(mDay)));
                // The forecast icon is drawn at 80% scale with filtering; the no-data shape below
                // uses full scale without filtering.
                mIcon.setScaling(0.8f);
                mIcon.setFiltering(true);
                mHigh.setVisible(true);
                mLow.setVisible(true);
                mNoInfo.setVisible(false);
                mHigh.setText(Utils.getCenteredDegreeString(high));
                mLow.setText(Utils.getCenteredDegreeString(low));

            } else {
                // When data is missing, the error shape and the no-info text replace the icon and
                // temperatures.
                mIcon.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.5f);
                mIcon.setBitmap(BitmapFactory.decodeResource(res,
                        R.drawable.a_no_network_connection_error_shape_expandable));
                mIcon.setScaling(1.0f);
                mIcon.setFiltering(false);
                mHigh.setVisible(false);
                mLow.setVisible(false);
                mNoInfo.setVisible(true);
            }
        }
    }
}
