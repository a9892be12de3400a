/*
 * Holds one current weather observation as plain mutable fields with getters and setters and no
 * validation. WeatherBroker.WeatherSetHandler creates a fresh instance when a currentconditions
 * element opens, then fills its temperature, its real-feel temperature and its weather type from
 * the element text; the weather type comes from the weathericon element.
 */
package com.sonyericsson.advancedwidget.weather.forecast;

public class CurrentCondition {
    private String mDayOfWeek = null;
    private int mTemperature;
    private int mRealFeel;
    private String mWindCondition = null;
    private String mHumidity = null;
    /**
     * Holds the numeric icon code from the service unchanged. Int fields start at 0, so a 0 here
     * cannot be told apart from a value that was never set.
     */
    private int mWeatherType;
    private boolean mDaytime;

    public String getDayofWeek() {
        return this.mDayOfWeek;
    }

    public void setDayofWeek(String dayofWeek) {
        this.mDayOfWeek = dayofWeek;
    }

    public String getWindCondition() {
        return this.mWindCondition;
    }

    public void setWindCondition(String windCondition) {
        this.mWindCondition = windCondition;
    }

    public String getHumidity() {
        return this.mHumidity;
    }

    public void setHumidity(String humidity) {
        this.mHumidity = humidity;
    }

    public boolean isDaytime() {
        return this.mDaytime;
    }

    public void setDaytime(boolean daytime) {
        this.mDaytime = daytime;
    }

    public int getWeatherType() {
        return mWeatherType;
    }

    public void setWeatherType(int weatherType) {
        this.mWeatherType = weatherType;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int temperature) {
        mTemperature = temperature;
    }

    public int getRealFeel() {
        return mRealFeel;
    }

    public void setRealFeel(int realfeel) {
        mRealFeel = realfeel;
    }
}
