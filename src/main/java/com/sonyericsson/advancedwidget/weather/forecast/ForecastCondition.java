/*
 * Holds the forecast for one day: nullable min and max temperatures, some text fields, and one
 * Daytime and one Nighttime Period. Both periods are created with the object and never replaced,
 * so callers fill them through the getters. WeatherBroker.WeatherSetHandler adds one instance for
 * each day element. It then writes weather type and temperatures into the daytime or nighttime
 * period, depending on which block is open.
 */
package com.sonyericsson.advancedwidget.weather.forecast;

public class ForecastCondition {
    private String mDayOfWeek = null;
    /**
     * Integer rather than int, so null can mean the value was never set.
     */
    private Integer mTempMin = null;
    private Integer mTempMax = null;
    private String mIconURL = null;
    private String mCondition = null;
    /**
     * Daytime and Nighttime are inner (non-static) classes, so they can only be created with an
     * enclosing ForecastCondition, as these initialisers do.
     */
    private Daytime mDaytime = new Daytime();
    private Nighttime mNighttime = new Nighttime();

    public String getDayofWeek() {
        return this.mDayOfWeek;
    }

    public void setDayofWeek(String dayofWeek) {
        this.mDayOfWeek = dayofWeek;
    }

    public Integer getTempMinCelsius() {
        return this.mTempMin;
    }

    public void setTempMinCelsius(Integer tempMin) {
        this.mTempMin = tempMin;
    }

    public Integer getTempMaxCelsius() {
        return this.mTempMax;
    }

    public void setTempMaxCelsius(Integer tempMax) {
        this.mTempMax = tempMax;
    }

    public String getIconURL() {
        return this.mIconURL;
    }

    public void setIconURL(String iconURL) {
        this.mIconURL = iconURL;
    }

    public String getCondition() {
        return this.mCondition;
    }

    public void setCondition(String condition) {
        this.mCondition = condition;
    }

    public int getConditionId() {
        return 0;
    }

    public Daytime getDaytime() {
        return this.mDaytime;
    }

    public Nighttime getNighttime() {
        return this.mNighttime;
    }

    public class Daytime extends Period {
    }

    public class Nighttime extends Period {
    }

    /**
     * Holds the fields shared by both halves of the day. The two subclasses add nothing and only
     * let the type tell day from night. All values are plain ints that start at 0.
     */
    public class Period {
        private int mWeatherType;
        private int mHighTemperature;
        private int mLowTemperature;
        private int mRealFeelHighTemperature;
        private int mRealFeelLowTemperature;

        public int getWeatherType() {
            return mWeatherType;
        }

        public void setWeatherType(int weatherType) {
            this.mWeatherType = weatherType;
        }

        public int getHighTemperature() {
            return mHighTemperature;
        }

        public void setHighTemperature(int highTemperature) {
            this.mHighTemperature = highTemperature;
        }

        public int getLowTemperature() {
            return mLowTemperature;
        }

        public void setLowTemperature(int lowTemperature) {
            this.mLowTemperature = lowTemperature;
        }

        public int getRealFeelHighTemperature() {
            return mRealFeelHighTemperature;
        }

        public void setRealFeelHighTemperature(int realFeelHighTemperature) {
            this.mRealFeelHighTemperature = realFeelHighTemperature;
        }

        public int getRealFeelLowTemperature() {
            return mRealFeelLowTemperature;
        }

        public void setRealFeelLowTemperature(int realFeelLowTemperature) {
            this.mRealFeelLowTemperature = realFeelLowTemperature;
        }
    }
}
