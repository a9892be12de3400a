package com.sonyericsson.advancedwidget.weather.forecast;

import java.util.ArrayList;

/**
 * Weather result set information <br />
 * The set of information returned from the broker.
 */
public class WeatherSet {

    private float mCurrentGmtOffset;
    private String mLocationName;
    private String mLocationState;
    private String mLocationLatitude;
    private String mLocationLongitude;

    private CurrentCondition mCurrentCondition = null;
    /**
     * Five URL slots with indices 0 to 4, all starting as empty strings. Slot 0 is shared:
     * setExtendedForecastURL and setForecastURL(0, ...) write the same entry.
     */
    private final String[] mForecastUrls = {
        "", "", "", "", ""
    };
    /**
     * The capacity of 7 is only a sizing hint; the list starts empty.
     */
    private ArrayList<ForecastCondition> mForecastConditions = new ArrayList<ForecastCondition>(7);
    private String mCurrentUrl = "";

    /**
     * Gets the location, see {@link WeatherBroker.Location}
     * @return the location
     */
    public WeatherBroker.Location getLocation() {
        // A new Location is built on every call. Fields whose setters were never called are passed
        // as null.
        return new WeatherBroker.Location(mLocationName, mLocationState, mLocationLatitude,
                mLocationLongitude);
    }

    /**
     * Sets the location name
     * @param name the location name
     */
    public void setLocationName(String name) {
        mLocationName = name;
    }

    /**
     * Sets the location state
     * @param state the location state
     */
    public void setLocationState(String state) {
        mLocationState = state;
    }

    /**
     * Sets the location latitude
     * @param latitude the location latitude
     */
    public void setLocationLatitude(String latitude) {
        mLocationLatitude = latitude;
    }

    /**
     * Sets the location longitude
     * @param longitude the location longitude
     */
    public void setLocationLongitude(String longitude) {
        mLocationLongitude = longitude;
    }

    /**
     * Sets the extended forecast URL.
     * @param url the extended forecast URL.
     */
    public void setExtendedForecastURL(String url) {
        mForecastUrls[0] = url;
    }

    /**
     * Gets the extended forecast URL.
     * @return the extended forecast URL.
     */
    public String getExtendedForecastURL() {
        return mForecastUrls[0];
    }

    /**
     * Sets the specific day forecast URL.
     * @param dayNbr the day number from start to end
     * @param url the forecast URL for the specific day.
     */
    public void setForecastURL(int dayNbr, String url) {
        // Day numbers of 5 or more are silently ignored. A negative day number throws
        // ArrayIndexOutOfBoundsException.
        if (dayNbr < mForecastUrls.length) {
            mForecastUrls[dayNbr] = url;
        }
    }

    /**
     * Gets the specific day forecast URL.
     * @param dayNbr the day number from start to end
     * @return the forecast URL for the specific day.
     */
    public String getForecastURL(int dayNbr) {
        // Returns null for day numbers of 5 or more. An in-range slot that was never set returns
        // an empty string, not null.
        return dayNbr < mForecastUrls.length ? mForecastUrls[dayNbr] : null;
    }

    /**
     * Sets the current URL.
     * @param url the current URL.
     */
    public void setCurrentURL(String url) {
        mCurrentUrl = url;
    }

    /**
     * Gets the current URL.
     * @return the current URL.
     */
    public String getCurrentURL() {
        return mCurrentUrl;
    }

    public float getCurrentGmtOffset() {
        return mCurrentGmtOffset;
    }

    public void setCurrentGmtOffset(float currentGmtOffset) {
        this.mCurrentGmtOffset = currentGmtOffset;
    }

    /**
     * Returns the current weather for the location set to this broker
     *
     * @return The CurrentCondition set.
     */
    public CurrentCondition getWeatherCurrentCondition() {
        return mCurrentCondition;
    }

    /**
     * Sets the current weather.
     *
     * @param current the current weather condition.
     */
    public void setWeatherCurrentCondition(CurrentCondition current) {
        mCurrentCondition = current;
    }

    /**
     * Gets the forecast weather list.
     *
     * @return The ForecastWeather set as list.
     */
    public ArrayList<ForecastCondition> getWeatherForecastConditions() {
        // Returns the internal list itself, so changes made by the caller change this set.
        return mForecastConditions;
    }

    /**
     * Gets the specific day forecast weather.
     *
     * @param index The wanted day number from start date
     * @return The ForecastWeather set.
     */
    public ForecastCondition getWeatherForecastCondition(int index) {
        // Only the upper bound is checked, so a negative index still throws.
        return mForecastConditions.size() > index ? mForecastConditions.get(index) : null;
    }

    /**
     * Gets the last specific day forecast weather.
     *
     * @return The ForecastWeather set.
     */
    public ForecastCondition getLastWeatherForecastCondition() {
        // Throws IndexOutOfBoundsException when no forecasts were added, whereas
        // getWeatherForecastCondition returns null when out of range.
        return mForecastConditions.get(mForecastConditions.size() - 1);
    }
}
