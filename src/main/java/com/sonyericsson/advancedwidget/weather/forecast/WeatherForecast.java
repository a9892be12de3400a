package com.sonyericsson.advancedwidget.weather.forecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.sonyericsson.advancedwidget.weather.settings.Settings;
import com.sonyericsson.advancedwidget.weather.utils.LocalTime;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.util.Worker;

import java.util.ArrayList;
import java.util.UUID;

/**
 * WeatherForecast is the high level interface for the weather API. Its a wrapper for the weather API. This class shall be the only one used
 * by widget application throughout the lifetime of the widget instance. Downloading new data is done by {@link
 * #updateWeather()}. The data can be accessed by using the convenient methods described below in the public API.
 * 
 */
public class WeatherForecast {

    public static final String CLASS_NAME = WeatherForecast.class.getSimpleName();

    /**
     * Durations are in milliseconds as int. The largest, FOUR_DAYS, is 345,600,000, well inside
     * int range. It is widened to long when added to the stored times.
     */
    public static final int ONE_HOUR = 1000 * 60 * 60; // 1 hour
    public static final int TWO_HOURS = 1000 * 60 * 60 * 2; // 2 hour
    public static final int HALF_HOUR = 1000 * 60 * 30; // 30 minutes
    public static final int SIX_HOURS = 1000 * 60 * 60 * 6; // 6 hour
    public static final int TWELVE_HOURS = 1000 * 60 * 60 * 12; // 12 hour
    public static final int FOUR_HOURS = 1000 * 60 * 60 * 4; // 4 hours
    public static final int ONE_DAY = 1000 * 60 * 60 * 24; // 1 dagar
    public static final int TWO_DAYS = 1000 * 60 * 60 * 24 * 2; // 2 dagar
    public static final int THREE_DAYS = 1000 * 60 * 60 * 24 * 3; // 3 dagar
    public static final int FOUR_DAYS = 1000 * 60 * 60 * 24 * 4; // 4 dagar

    /**
     * These are keys of the per-widget forecast preferences. storeWeatherConditions and
     * loadStoredWeatherConditions must use the same set.
     */
    public static final String KEY_LAST_STATE = "lastState";
    public static final String KEY_LAST_UPDATE = "lastUpdate";
    public static final String KEY_CURRENT_URL = "currentUrl";
    public static final String KEY_GMT_OFFSET = "gmtOffset";
    public static final String KEY_CURRENT_CONDITION = "currentCondition";
    public static final String KEY_CURRENT_REALFEEL = "currentRealFeel";
    public static final String KEY_CURRENT_TEMPERATURE = "currentTemperature";

    public static final String KEY_DAY_ZERO_CONDITION = "dayZeroCondition";
    public static final String KEY_DAY_ZERO_MIN_TEMP = "dayZeroMinTemp";
    public static final String KEY_DAY_ZERO_MAX_TEMP = "dayZeroMaxTemp";
    public static final String KEY_DAY_ZERO_MIN_REALFEEL_TEMP = "dayZeroMinRealFeelTemp";
    public static final String KEY_DAY_ZERO_MAX_REALFEEL_TEMP = "dayZeroMaxRealFeelTemp";
    public static final String KEY_NIGHT_ZERO_CONDITION = "nightZeroCondition";
    public static final String KEY_NIGHT_ZERO_MIN_TEMP = "nightZeroMinTemp";
    public static final String KEY_NIGHT_ZERO_MAX_TEMP = "nightZeroMaxTemp";
    public static final String KEY_NIGHT_ZERO_MIN_REALFEEL_TEMP = "nightZeroMinRealFeelTemp";
    public static final String KEY_NIGHT_ZERO_MAX_REALFEEL_TEMP = "nightZeroMaxRealFeelTemp";

    public static final String KEY_DAY_ONE_CONDITION = "dayOneCondition";
    public static final String KEY_DAY_ONE_MIN_TEMP = "dayOneMinTemp";
    public static final String KEY_DAY_ONE_MAX_TEMP = "dayOneMaxTemp";
    public static final String KEY_DAY_ONE_MIN_REALFEEL_TEMP = "dayOneMinRealFeelTemp";
    public static final String KEY_DAY_ONE_MAX_REALFEEL_TEMP = "dayOneMaxRealFeelTemp";
    public static final String KEY_NIGHT_ONE_CONDITION = "nightOneCondition";
    public static final String KEY_NIGHT_ONE_MIN_TEMP = "nightOneMinTemp";
    public static final String KEY_NIGHT_ONE_MAX_TEMP = "nightOneMaxTemp";
    public static final String KEY_NIGHT_ONE_MIN_REALFEEL_TEMP = "nightOneMinRealFeelTemp";
    public static final String KEY_NIGHT_ONE_MAX_REALFEEL_TEMP = "nightOneMaxRealFeelTemp";

    public static final String KEY_DAY_TWO_CONDITION = "dayTwoCondition";
    public static final String KEY_DAY_TWO_MIN_TEMP = "dayTwoMinTemp";
    public static final String KEY_DAY_TWO_MAX_TEMP = "dayTwoMaxTemp";
    public static final String KEY_DAY_TWO_MIN_REALFEEL_TEMP = "dayTwoMinRealFeelTemp";
    public static final String KEY_DAY_TWO_MAX_REALFEEL_TEMP = "dayTwoMaxRealFeelTemp";
    public static final String KEY_NIGHT_TWO_CONDITION = "nightTwoCondition";
    public static final String KEY_NIGHT_TWO_MIN_TEMP = "nightTwoMinTemp";
    public static final String KEY_NIGHT_TWO_MAX_TEMP = "nightTwoMaxTemp";
    public static final String KEY_NIGHT_TWO_MIN_REALFEEL_TEMP = "nightTwoMinRealFeelTemp";
    public static final String KEY_NIGHT_TWO_MAX_REALFEEL_TEMP = "nightTwoMaxRealFeelTemp";

    public static final String KEY_DAY_THREE_CONDITION = "dayThreeCondition";
    public static final String KEY_DAY_THREE_MIN_TEMP = "dayThreeMinTemp";
    public static final String KEY_DAY_THREE_MAX_TEMP = "dayThreeMaxTemp";
    public static final String KEY_DAY_THREE_MIN_REALFEEL_TEMP = "dayThreeMinRealFeelTemp";
    public static final String KEY_DAY_THREE_MAX_REALFEEL_TEMP = "dayThreeMaxRealFeelTemp";
    public static final String KEY_NIGHT_THREE_CONDITION = "nightThreeCondition";
    public static final String KEY_NIGHT_THREE_MIN_TEMP = "nightThreeMinTemp";
    public static final String KEY_NIGHT_THREE_MAX_TEMP = "nightThreeMaxTemp";
    public static final String KEY_NIGHT_THREE_MIN_REALFEEL_TEMP = "nightThreeMinRealFeelTemp";
    public static final String KEY_NIGHT_THREE_MAX_REALFEEL_TEMP = "nightThreeMaxRealFeelTemp";

    public static final String KEY_EXTENDED_FORECAST_URL = "forecastUrl";
    public static final String KEY_FORECAST_URL_1 = "forecastUrl1";
    public static final String KEY_FORECAST_URL_2 = "forecastUrl2";
    public static final String KEY_FORECAST_URL_3 = "forecastUrl3";
    public static final String KEY_FORECAST_URL_4 = "forecastUrl4";

    /**
     * STATE_ERROR shortens the retry wait in isUpdateNeeded and enables extrapolation of old data
     * on cache load. STATE_NONE is read when no state was stored.
     */
    public static final int STATE_ERROR = 1;
    public static final int STATE_NONE = -1;
    public static final int STATE_SUCCESS = 0;

    public static final int CONDITION_SETUP_DAY = 0x7FFFFFFC;
    public static final int CONDITION_SETUP_NIGHT = 0x7FFFFFFB;
    public static final int CONDITION_NETWORK_ERROR_DAY = 0x7FFFFFFE;
    public static final int CONDITION_NETWORK_ERROR_NIGHT = 0x7FFFFFFD;

    /**
     * These are weather type codes as held by CurrentCondition and ForecastCondition. The
     * numbering has gaps, with no 9, 10, 27 or 28.
     */
    public static final int SUNNY = 1; // Sun
    public static final int MOSTLY_SUNNY = 2; // Mostly sun
    public static final int PARTLY_SUNNY = 3; // Partly sun
    public static final int INTERMITTENT_CLOUDS = 4;
    public static final int HAZY_SUNSHINE = 5;
    public static final int MOSTLY_CLOUDY = 6;
    public static final int CLOUDY = 7; // Cloudy
    public static final int DREARY = 8;
    public static final int FOG = 11; // Fog
    public static final int SHOWERS = 12;
    public static final int MOSTLY_CLOUDY_WITH_SHOWERS = 13; // Mostly cloudy with
    // showers
    public static final int PARTLY_SUNNY_WITH_SHOWERS = 14; // Partly cloudy with
    // showers
    public static final int THUNDERSTORMS = 15; // Thunderstorms
    public static final int MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS = 16; // Mostly cloudy with
    // thunder showers
    public static final int PARTLY_SUNNY_WITH_THUNDER_SHOWERS = 17; // Partly cloudy with
    // thunder showers
    public static final int RAIN = 18;
    public static final int FLURRIES = 19;
    public static final int MOSTLY_CLOUDY_WITH_FLURRIES = 20; // Mostly cloudy with
    // flurries
    public static final int PARTLY_SUNNY_WITH_FLURRIES = 21; // Partly cloudy with
    // flurries
    public static final int SNOW = 22;
    public static final int MOSTLY_CLOUDY_WITH_SNOW = 23; // Mostly cloudy with snow
    public static final int ICE = 24;
    public static final int SLEET = 25;
    public static final int FREEZING_RAIN = 26;

    public static final int RAIN_AND_SNOW_MIXED = 29; // Rain and snow mixed
    public static final int HOT = 30; // Hot
    public static final int COLD = 31; // Cold
    public static final int WINDY = 32; // Windy
    public static final int CLEAR_NIGHT = 33; // Moon (no clouds)
    public static final int MOSTLY_CLEAR_NIGHT = 34;
    public static final int PARTLY_CLOUDY_NIGHT = 35;
    public static final int INTERMITTENT_CLOUDS_NIGHT = 36;
    public static final int HAZY_NIGHT = 37;
    public static final int MOSTLY_CLOUDY_NIGHT = 38;
    public static final int PARTLY_CLOUDY_WITH_SHOWERS = 39;
    public static final int MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT = 40;
    public static final int PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT = 41;
    public static final int MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT = 42;
    public static final int MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT = 43;
    public static final int MOSTLY_CLOUDY_WITH_SNOW_NIGHT = 44;

    /**
     * This equals Integer.MIN_VALUE. It marks the daytime fields of the empty forecasts appended
     * when old data is shifted.
     */
    public static final int NOT_SET = 0x80000000;

    /**
     * Whether test mode is enabled.
     */
    public static final boolean TEST_MODE = false;

    /**
     * This runs parallel to TEST_WEATHER_LABELS: label i names condition i, so both arrays must
     * keep the same order and length (20 entries).
     */
    private static final int[] TEST_WEATHER_CONDITIONS = new int[] {
        SUNNY,
        HAZY_SUNSHINE,
        MOSTLY_SUNNY,
        PARTLY_SUNNY,
        PARTLY_SUNNY_WITH_SHOWERS,
        MOSTLY_CLOUDY,
        CLOUDY,
        FOG,
        SHOWERS,
        RAIN,
        THUNDERSTORMS,
        WINDY,
        CLEAR_NIGHT,
        HAZY_NIGHT,
        PARTLY_CLOUDY_NIGHT,
        MOSTLY_CLOUDY_NIGHT,
        SLEET,
        FLURRIES,
        SNOW,
        ICE
    };

    private static final String[] TEST_WEATHER_LABELS = new String[] {
        "Sunny",
        "Hazy sunshine",
        "Mostly sunny",
        "Partly sunny",
        "Sunny with showers",
        "Mostly cloudy",
        "Cloudy",
        "Fog",
        "Showes",
        "Rain",
        "Thunderstorms",
        "Windy",
        "Moon",
        "Hazy night",
        "Partly cloudy night",
        "Mostly cloudy night",
        "Snow with rain",
        "Flurries",
        "Snow",
        "Ice" };

    public static int getNbrTestWeatherConditions() {
        return TEST_WEATHER_CONDITIONS.length;
    }

    public static int getTestWeatherCondition(int index) {
        return TEST_WEATHER_CONDITIONS[index];
    }

    public static String getTestWeatherLabel(int index) {
        return TEST_WEATHER_LABELS[index];
    }

    private UUID mWidgetId;

    private Worker mWorker;

    private WeatherSet mWeatherSet; // Instance of weatherSet class.

    private boolean mInitialized;

    private boolean mIsUpdating;

    private long mLastUpdate;

    private long mLastUpdateStored;

    private int mUpdateFrequency;

    private int mLastState;

    private Context mContext;

    private String mCity;

    private String mCityId;

    private String mLatitude;

    private String mLongitude;

    private String mRegion;
    private boolean mIsSetupDone;
    private String mUnits;
    private int mDebugCondition;

    private final ArrayList<String> mTimes = new ArrayList<String>();

    public static interface WeatherListener {

        /**
         * Called when a weather update is started from any of the package classes. This method is immediately called just before the background
         * update or the cached update is initiated. Called on client's thread.
         * 
         * @param weatherForecast The weather forecast the objects in use.
         * @param updateCached True if a update of cached information, otherwise false.
         */
        public void onWeatherUpdating(WeatherForecast weatherForecast, boolean updateCached);

        /**
         * Called when a weather update is started from any of the package classes. This method is called in the background thread, executing
         * the task at hand.
         * 
         * @param weatherForecast The weather forecast the objects in use.
         * @param updateCached True if a update of cached information, otherwise false.
         */
        public void onWeatherUpdatingAsync(WeatherForecast weatherForecast, boolean updateCached);

        /**
         * Called when a weather update has completed from any of the package classes. Called on client's thread.
         * 
         * @param weatherForecast The weather forecast the objects in use.
         * @param updateCached True if a update of cached information, otherwise false.
         */
        public void onWeatherUpdateFinished(WeatherForecast weatherForecast, boolean updateCached);

        /**
         * Called when a weather update has failed from any of the package classes. Called on client's thread.
         * 
         * @param weatherForecast The weather forecast the objects in use.
         * @param updateCached True if a update of cached information, otherwise false.
         */
        public void onWeatherUpdateFailed(WeatherForecast weatherForecast, boolean updateCached);

        /**
         * Called when a weather network error has happen from any of the package classes. Called on client's thread.
         * 
         * @param weatherForecast The weather forecast the objects in use.
         * @param updateCached True if a update of cached information, otherwise false.
         */
        public void onWeatherNetworkError(WeatherForecast weatherForecast, boolean updateCached);
    }

    private final ArrayList<WeatherListener> mListeners = new ArrayList<WeatherListener>();

    public static interface CachedWeatherListener {

        /**
         * Called when the cached information of the package classes is finished updating. Called on client's thread.
         */
        public void onCachedWeatherUpdateDone();

    }

    public WeatherForecast() {
        // does not actually do anything.

    }

    public WeatherForecast(Context context, UUID id, WeatherListener listener) {
        super();
        mContext = context;
        mWidgetId = id;
        // The worker obtained here must be given back with release(). The no-argument constructor
        // leaves context and worker unset.
        mWorker = Worker.obtain(0);

        if (listener != null) {
            addListener(listener);
        }
    }

    /**
     * Gets the stored last update time of the package classes.
     * 
     * @return returns the stored last update time.
     */
    public long getLastUpdateStored() {
        return mLastUpdateStored;
    }

    private void setUp() {
        SharedPreferences settings = Utils.getSettingsSharedPreference(mContext, mWidgetId);
        SharedPreferences forecastPrefs = Utils.getForecastSharedPreference(mContext, mWidgetId);

        mCityId = settings.getString(Settings.KEY_CITYID, null);
        mLatitude = settings.getString(Settings.KEY_LATITUDE, null);
        mLongitude = settings.getString(Settings.KEY_LONGITUDE, null);

        String city = settings.getString(Settings.KEY_CITY, null);
        // This expects the "city / region" form written by getWeatherSet; index - 1 skips the
        // space before the slash. Example: "A / B" gives city "A" and region "B". A value with no
        // slash after its first character leaves city and region unset.
        if (city != null && city.length() > 1 && city.indexOf('/') > 0) {
            int index = city.indexOf('/');
            mCity = city.substring(0, index - 1).trim();
            mRegion = city.substring(index + 1).trim();
        }

        mUnits = settings.getString(Settings.KEY_UNIT_FORMAT, null);
        if (mUnits == null) {
            mUnits = Utils.getDefaultTempUnitFormat(mContext.getResources());
        }

        try {
            // The time is stored as a string. An absent or unparsable value counts as never
            // updated, so the first check finds the data expired.
            mLastUpdate = Long.valueOf(forecastPrefs.getString(KEY_LAST_UPDATE, "0"));
        } catch (NumberFormatException nfe) {
            mLastUpdate = 0;
        }
        // mLastUpdateStored tracks only successful fetches, while mLastUpdate also moves on each
        // attempt.
        mLastUpdateStored = mLastUpdate;

        try {
            // The interval is in milliseconds, like the constants above. A missing key makes
            // Integer.valueOf(null) throw NumberFormatException, so the one-hour default applies.
            mUpdateFrequency =
                    Integer.valueOf(settings.getString(Settings.KEY_UPDATE_INTERVAL, null));
        } catch (NumberFormatException nfe) {
            mUpdateFrequency = ONE_HOUR;
        }

        mIsSetupDone = true;
    }

    /**
     * Releases all underlying objects and resources. It should be called when the widget is released to avoid memory leaks. Before calling
     * this method a {@link #close(boolean)} should be called ensuring that all aborted actions has cleaned up resources.
     */
    public void release() {
        Worker.release(mWorker);
    }

    /**
     * If true it will abort current actions that are executing immediately, letting the worker to close. If false, it will let the actions
     * that it is already engaged with to complete and then close. The abort action to work requires that all actions in progress are
     * interruptable, otherwise it will be killed without any chance to finish this type of abort. {@link #release()} should be called to
     * release resources. After calling this method, listeners won't be notified of weather updates.
     * 
     * @param immediate True to abort actions immediately, otherwise false.
     */
    public void close(boolean immediate) {
        // Listeners are dropped first, so tasks that still complete under closeWhenEmpty notify no
        // one.
        clearListeners();
        if (immediate) {
            mWorker.close(); // Kill worker without finishing it.
        } else {
            mWorker.closeWhenEmpty(); // Let the worker finish the job before closing.
        }
    }

    /**
     * Retrieves the city used when querying the weather location.
     * 
     * @return returns the city used in the queries.
     */
    public String getCity() {
        return mCity;
    }

    /**
     * Retrieves the region used when querying the weather location.
     * 
     * @return returns the region used in the queries.
     */
    public String getRegion() {
        return mRegion;
    }

    private String getCityId() {
        String cityId;

        if (mCityId == null) {
            cityId = null;
        } else {
            // This keeps the part after the first ':'. Without a colon, indexOf gives -1 and the
            // whole id is kept. Example: "x:123" gives "123".
            int index = mCityId.indexOf(':');
            cityId = mCityId.substring(index + 1);
        }

        return cityId;
    }

    /**
     * Retrieves the last update time of the weather set.
     * 
     * @return returns the last update time of the weather set.
     */
    public long getLastUpdate() {
        return mLastUpdate;
    }

    /**
     * Retrieves the current update frequency.
     * 
     * @return returns the update frequency.
     */
    public int getUpdateFrequency() {
        return mUpdateFrequency;
    }

    /**
     * Retrieves the current update status. @see {@link #isUpdateNeeded()} which is more convenient method you can use as well.
     * 
     * @return True if update is currently in progress, otherwise false.
     */
    public boolean isUpdating() {
        return mIsUpdating;
    }

    /**
     * Checks if an automatic update is needed. It will return false if an update is in progress, an update was recently done or a previous
     * update attempt was done recently. It queries {@link #getLastUpdate()}, {@link #getUpdateFrequency()}, {@link #getState()}, and
     * {@link #isUpdating()}.
     * 
     * @return True if update is needed, otherwise false.
     */
    public boolean isUpdateNeeded() {
        int updateFrequency;
        // After a failed update, retries are allowed after at most one minute, whatever the
        // configured interval. Example: with a one-hour interval and last state STATE_ERROR, the
        // check expires 60,000 ms after the last attempt.
        if (mLastState != STATE_ERROR) {
            updateFrequency = mUpdateFrequency;
        } else {
            updateFrequency = Math.min(mUpdateFrequency, 1 * 60 * 1000); // Not more than once per minute.
        }

        boolean isExpired;
        long now = System.currentTimeMillis();
        // A clock set earlier than the last update would otherwise block updates until it catches
        // up, so this counts as expired.
        if (now < mLastUpdate) {
            isExpired = true;
        } else if (now <= mLastUpdate + updateFrequency || mIsUpdating) {
            isExpired = false;
        } else {
            isExpired = true;
        }

        return isExpired;
    }

    /**
     * Checks if an update is allowed based on the frequency. The allowed frequency is specified using {@link #getUpdateFrequency()}, but
     * updates are allowed at least once per minute. It queries {@link #getLastUpdate()}, {@link #getUpdateFrequency()}, and
     * {@link #isUpdating()}.
     * 
     * @return True if update is allowed, otherwise false.
     */
    public boolean isUpdateAllowed() {
        long now = System.currentTimeMillis();

        boolean allowed;
        if (now < mLastUpdate) {
            allowed = true;
        } else if (now > mLastUpdate + Math.min(mUpdateFrequency, 60 * 1000) && !mIsUpdating) {
            allowed = true;
        } else {
            allowed = false;
        }

        return allowed;
    }

    /**
     * Updates weather information from the web. The enqueued task will execute immediately or after a previous task is completed, avoiding
     * enqueuing the task over and over again, filling up the queue with tasks asking for new information that is presumably the same.
     */
    public void updateWeather() {
        // The attempt time is recorded before anything is posted. isUpdateNeeded therefore stays
        // false for the next interval (or minute after an error), even when a running update makes
        // this call a no-op. A successful fetch overwrites it with the completion time.
        mLastUpdate = System.currentTimeMillis();
        // Only one network task is queued at a time.
        if (!isUpdating()) {
            getWeatherSetAsync();
        }
    }

    /**
     * Loads a cached weather set from the forecast shared preference. This cached weather will be enough for the weather widget.
     * Update is done asynchronously and listeners are notified when it is complete. Any pending tasks are cancelled before it is queued.
     * 
     * @param listener The listener to be notified about updates on cached weather, or null if no listener shall be notified.
     */
    public void loadCachedWeather(final CachedWeatherListener listener) {
        mWorker.cancelAll();
        mWorker.post(new Worker.Task() {

            private boolean mSuccess;

            @Override
            public void onSetup() {
                notifyUpdatingWeather(true);
            }

            @Override
            public void onExecute() {
                notifyUpdatingWeatherAsync(true);

                if (!mIsSetupDone) {
                    setUp();
                }

                mSuccess = loadStoredWeatherConditions();
            }

            @Override
            public void onFinish() {
                // A load can succeed and still fail this check. Keys never written read back as 0,
                // which isCachedWeatherOk treats as missing.
                if (mSuccess && isCachedWeatherOk()) { // Have invoked successfully and we have valid weather conditions.
                    notifyUpdateFinished(true);
                } else {
                    notifyUpdateFailed(true);
                }

                // The cache listener is called after the weather listeners, whether the load
                // succeeded or not.
                if (listener != null) {
                    listener.onCachedWeatherUpdateDone();
                }
            }
        }, 10);
    }

    /**
     * Only 0 marks a value as missing here, which is the default used when a key was never stored.
     * Days 1 to 3 are checked through getCondition, which reads the daytime type.
     */
    private boolean isCachedWeatherOk() {
        boolean result = true;

        if (getCurrentCondition() == 0) {
            result = false;
        }

        if (getDaytimeCondition(0) == 0) {
            result = false;
        }

        if (getNighttimeCondition(0) == 0) {
            result = false;
        }

        if (getCondition(1) == 0) {
            result = false;
        }

        if (getCondition(2) == 0) {
            result = false;
        }

        if (getCondition(3) == 0) {
            result = false;
        }

        return result;
    }

    /**
     * Gets a new WeatherSet from the net asynchronously. This method is asynchronous so the caller must query and store the weather data
     * from a callback. Notice that at an update weather updated will be executed first, then update finished (or update failed) will follow.
     * Within it connects to the web and gets the weather data.
     */
    public void getWeatherSetAsync() {
        // Listeners get onWeatherUpdating on the caller's thread before the flag is set, so
        // isUpdating() is still false inside that callback.
        notifyUpdatingWeather(false);
        mIsUpdating = true;

        mWorker.post(new Worker.Task() {

            private boolean mSuccess;

            @Override
            public void onExecute() {
                notifyUpdatingWeatherAsync(false);

                // setUp runs at most once, on the worker, before the first fetch or cache load.
                if (!mIsSetupDone) {
                    setUp();
                }

                mSuccess = getWeatherSet();
            }

            @Override
            public void onFinish() {
                if (mSuccess) {
                    notifyUpdateFinished(false);
                } else {
                    // Every failed fetch is reported as a network error. That includes a missing
                    // forecast day 1 and any exception, not only a network failure.
                    notifyNetworkError(false);
                }
                // The flag is cleared only after listeners have been told. Inside
                // onWeatherUpdateFinished or onWeatherNetworkError, isUpdating() still returns
                // true, so a nested updateWeather() call queues no second task.
                mIsUpdating = false;
            }
        }, 0);
    }

    /**
     * Connects to the network and sets the information of WeatherSet
     * 
     * @return True if the set has been set, otherwise false.
     */
    private boolean getWeatherSet() {

        boolean ok = false;
        try {

            ok = true;

            // Java Weather API methods. The weatherBroker returns the complete weatherSet;
            WeatherBroker weatherBroker = new WeatherBroker();

            // The broker takes 1 for metric units and 0 otherwise.
            weatherBroker.setUnitFormat(isMetricUnits() ? WeatherBroker.UNIT_FORMAT_METRIC
                    : WeatherBroker.UNIT_FORMAT_IMPERIAL);

            WeatherSet newWeatherSet;
            // A stored city id takes precedence; coordinates are used only when no id is set.
            if (mCityId != null) {
                newWeatherSet = weatherBroker.getWeatherdata(mCityId);
            } else {
                newWeatherSet = weatherBroker.getWeatherdata(mLatitude, mLongitude);
            }

            // A set without forecast day 1 is rejected. The previous set, times and stored data
            // then stay unchanged.
            if (newWeatherSet.getWeatherForecastCondition(1) == null) {
                ok = false;
            }

            if (ok) {
                mWeatherSet = newWeatherSet;

                // The success time replaces the attempt time set by updateWeather. It is persisted
                // as a string because setUp reads it with getString.
                mLastUpdate = System.currentTimeMillis();
                mLastUpdateStored = mLastUpdate;

                SharedPreferences.Editor editor = Utils.getForecastSharedPreference(mContext, mWidgetId).edit();
                editor.putString(KEY_LAST_UPDATE, String.valueOf(mLastUpdate));
                editor.commit();

                mInitialized = true;

                // update city and region in case we used auto locating
                WeatherBroker.Location location = mWeatherSet.getLocation();
                // Empty values from the service fall back to the previous names, then to empty
                // strings. City and region are never null after this, so the equals calls below
                // cannot throw.
                String city = location.getCity();
                String region = location.getState();
                if (city != null && city.length() > 0) {
                    // OK
                } else {
                    if (mCity != null) {
                        city = mCity;
                    } else {
                        city = "";
                    }
                }
                if (region != null && region.length() > 0) {
                    // OK
                } else {
                    if (mRegion != null) {
                        region = mRegion;
                    } else {
                        region = "";
                    }
                }
                // Settings are rewritten only when a name changed. The value uses the "city /
                // region" form that setUp splits on '/'.
                if (!city.equals(mCity) || !region.equals(mRegion)) {
                    editor = Utils.getSettingsSharedPreference(mContext, mWidgetId).edit();
                    mCity = city;
                    mRegion = region;
                    editor.putString(Settings.KEY_CITY, mCity + " / " + mRegion);
                    editor.commit();
                }

                // This stores values read from the new set, since every getter reads mWeatherSet.
                storeWeatherConditions();
            }
        } catch (Exception e) {
            // Any exception, for example from a null set or location returned by the broker,
            // counts as a failed fetch and clears mInitialized.
            Log.e(CLASS_NAME, e.toString());
            e.printStackTrace();

            ok = false;
            mInitialized = false;
        }
        return ok;
    }

    public boolean isMetricUnits() {
        boolean isMetricUnit;
        if (mUnits != null) {
            isMetricUnit = mUnits.equals(Settings.VALUE_CELSIUS);
        } else {
            isMetricUnit = Utils.getDefaultTempUnitFormat(mContext.getResources())
                    .equals(Settings.VALUE_CELSIUS);
        }
        return isMetricUnit;
    }

    /**
     * Get a list of strings representation of local hours for all forecasts.
     * 
     * @return returns the list of strings representation of local hours for all forecasts.
     */
    public ArrayList<String> getTimes() {
        return mTimes;
    }

    /**
     * Check if WeatherSet data from getWeatherSet is stored in forecast preferences.
     * 
     * @return True if the data has been set and the forecast is available, otherwise false.
     */
    public boolean isInitialized() {
        // A set restored from the cache has forecast day 1 but leaves mInitialized false; only a
        // successful network fetch sets it.
        if (getForecastConditions(1) == null) {
            return false;
        }
        return mInitialized;
    }

    /**
     * Returns of current gmt offset from weatherSet
     * 
     * @return Returns offset on positive or negative form
     */
    public float getCurrentGmtOffset() {
        // -2.1474836E09F marks an unknown offset and is compared for equality elsewhere. It is
        // returned when no set is loaded and nothing was stored, or on any exception.
        float gmtOffset = -2.1474836E09F;
        try {
            if (mWeatherSet != null) {
                gmtOffset = mWeatherSet.getCurrentGmtOffset();
            } else {
                gmtOffset = Utils.getForecastSharedPreference(mContext, mWidgetId).getFloat(KEY_GMT_OFFSET,
                        -2.1474836E09F);
            }
        } catch (Exception e) {
        }
        return gmtOffset;
    }

    /**
     * Gets the type of a specific current condition
     * 
     * @return weatherType of current weather condition
     */
    public int getCurrentCondition() {
        // Each getter below swallows exceptions, so a missing set or day yields the initial value
        // instead. That is -1 for types, Integer.MIN_VALUE for temperatures, 0 for RealFeel and an
        // empty string for text.
        int weatherType = -1;

        try {
            weatherType = mWeatherSet.getWeatherCurrentCondition().getWeatherType();
        } catch (Exception e) {
        }

        return weatherType;
    }

    /**
     * Gets the current temperature
     * 
     * @return temperature current temperature
     */
    public int getCurrentTemperature() {
        int temperature = Integer.MIN_VALUE;

        try {
            temperature = mWeatherSet.getWeatherCurrentCondition().getTemperature();
        } catch (Exception e) {
        }

        return temperature;
    }

    /**
     * Gets the current RealFeel temperature
     * 
     * @return returns the real feel current temperature
     */
    public int getCurrentRealFeel() {
        int realfeel = 0;

        try {
            realfeel = mWeatherSet.getWeatherCurrentCondition().getRealFeel();
        } catch (Exception e) {
        }

        return realfeel;
    }

    /**
     * Gets the current wind speed condition
     * 
     * @return Returns the current wind condition
     */
    public String getCurrentWindCondition() {
        String current = "";
        try {
            current = mWeatherSet.getWeatherCurrentCondition().getWindCondition();
        } catch (Exception e) {
        }
        return current;
    }

    /**
     * Gets the current humidity % as text
     * 
     * @return humidity Retrieved as with % (for ex. 23%)
     */
    public String getCurrentHumidity() {
        String humidity = "";
        try {
            humidity = mWeatherSet.getWeatherCurrentCondition().getHumidity();
        } catch (Exception e) {
        }
        return humidity;
    }

    /**
     * Gets the condition type for a specific day
     * 
     * @param day The nth day to retrieve.
     * @return Returns the condition status
     */
    public int getCondition(int day) {
        // This reads the same daytime type as getDaytimeCondition.
        int condition = -1;
        try {
            condition = mWeatherSet.getWeatherForecastCondition(day).getDaytime().getWeatherType();
        } catch (Exception e) {
        }
        return condition;
    }

    /**
     * Gets the condition type for a specific day during daytime hours.
     * 
     * @param day The nth day to retrieve.
     * @return The condition of day's daytime hours.
     */
    public int getDaytimeCondition(int day) {
        int condition = -1;
        try {
            condition = mWeatherSet.getWeatherForecastCondition(day).getDaytime().getWeatherType();
        } catch (Exception e) {
        }
        return condition;
    }

    /**
     * Gets the condition type for a specific day during nighttime hours
     * 
     * @param day The nth day to retrieve.
     * @return The condition of day's nighttime hours.
     */
    public int getNighttimeCondition(int day) {
        int condition = -1;
        try {
            condition = mWeatherSet.getWeatherForecastCondition(day).getNighttime().getWeatherType();
        } catch (Exception e) {
        }
        return condition;
    }

    /**
     * Gets the maximum day temperature for a specific forecast day. If both day and night temperature
     * is needed they have to be called separately.
     * 
     * @param day The nth day to retrieve.
     * @return The max temperature of day's daytime hours
     */
    public int getMaxTemperature(int day) {
        // This returns the same daytime value as getDaytimeMaxTemperature; getMinTemperature
        // likewise matches getDaytimeMinTemperature.
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getDaytime().getHighTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the minimum day temperature for a specific forecast day. If both day and night temperature
     * is needed they have to be called separately.
     * 
     * @param day The nth day to retrieve.
     * @return The min temperature of day's daytime hours
     */
    public int getMinTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getDaytime().getLowTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the maximum daytime temperature for a specific forecast day.
     * 
     * @param day The nth day to retrieve.
     * @return The max temperature of day's daytime hours
     */
    public int getDaytimeMaxTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getDaytime().getHighTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the minimum daytime temperature for a specific forecast day.
     * 
     * @param day The nth day to retrieve.
     * @return The min temperature of day's daytime hours
     */
    public int getDaytimeMinTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getDaytime().getLowTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the maximum daytime RealFeel temperature for a specific forecast day.
     * 
     * @param day The nth day to retrieve.
     * @return The max RealFeel temperature of day's daytime hours.
     */
    public int getDaytimeMaxRealfeelTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getDaytime().getRealFeelHighTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the minimum daytime RealFeel temperature for a specific forecast day.
     * 
     * @param day The nth day to retrieve.
     * @return The min RealFeel temperature of day's daytime hours.
     */
    public int getDaytimeMinRealfeelTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getDaytime().getRealFeelLowTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the maximum nighttime temperature for a specific forecast day.
     * 
     * @param day The nth day to retrieve.
     * @return The max temperature of day's nighttime hours
     */
    public int getNighttimeMaxTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getNighttime().getHighTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the nightime low temperature for a specific forecast day.
     * 
     * @param day The nth day to retrieve.
     * @return The low temperature of day's nighttime hours
     */
    public int getNighttimeMinTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getNighttime().getLowTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the RealFeel temperature for a specific forecast day.
     * 
     * @param day The nth day to retrieve.
     * @return The RealFeel high temperature of day's nighttime hours
     */
    public int getNighttimeMaxRealfeelTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getNighttime().getRealFeelHighTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Gets the RealFeel temperature for a specific forecast day.
     * 
     * @param day The nth day to retrieve.
     * @return The RealFeel low temperature of day's nighttime hours
     */
    public int getNighttimeMinRealfeelTemperature(int day) {
        int temp = Integer.MIN_VALUE;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(day).getNighttime().getRealFeelLowTemperature();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Retrurns the forecast temperature, see {@link #getMaxTemperature(int)} and {@link #getMinTemperature(int)}
     * 
     * @param day The nth day to retrieve.
     * @return Returns temperature as string
     */
    public String getForecastTemperature(int day) {
        // The format is max, degree sign, three spaces, min, degree sign, e.g. "20°   12°".
        // Missing values print as Integer.MIN_VALUE.
        String temperature = getMaxTemperature(day) + Character.toString('\u00B0') + "   "
                + getMinTemperature(day) + Character.toString('\u00B0');
        return temperature;
    }

    public String getNightForecastTemperature(int day) {
        String temperature = getNighttimeMaxTemperature(day) + Character.toString('\u00B0') + "   "
                + getNighttimeMinTemperature(day) + Character.toString('\u00B0');
        return temperature;
    }

    public String getDayForecastTemperature(int day) {
        String temperature = getDaytimeMaxTemperature(day) + Character.toString('\u00B0') + "   "
                + getDaytimeMinTemperature(day) + Character.toString('\u00B0');
        return temperature;
    }

    /**
     * Gets the current WeatherCurrentCondition from Weather Broker.
     * 
     * @return Return a CurrentCondition object of current condition
     */
    public CurrentCondition getCurrentConditions() {
        // This requires a loaded weather set; unlike the getters above, nothing is caught here.
        return mWeatherSet.getWeatherCurrentCondition();
    }

    /**
     * Gets the WeatherForecastCondition for a specific Forecast day
     * 
     * @param day The nth day to retrieve.
     * @return Return a ForecastCondition object of the forecast day required.
     */
    public ForecastCondition getForecastConditions(int day) {
        // This returns null on any exception, for example when no set is loaded.
        ForecastCondition condition = null;
        try {
            condition = mWeatherSet.getWeatherForecastCondition(day);
        } catch (Exception e) {
        }
        return condition;
    }

    /**
     * Gets the forecast weather url as String from weatherSet.
     * 
     * @return /forecast url as string
     */
    public String getExtendedForecastUrl() {
        String forecastUrl;
        // This requires a loaded set. An empty URL falls back to one built from the city id. The
        // metric flag is appended with '&', which relies on the URL already carrying a query
        // string, as the fallback does.
        if (mWeatherSet.getExtendedForecastURL().equals("")) {
            forecastUrl = "http://www.accuweather.com/forecast.aspx?cityid=" + getCityId(); // Fallback forecast url
        } else {
            forecastUrl = mWeatherSet.getExtendedForecastURL(); // Get the url from weatherSet API
        }
        if (isMetricUnits()) { // Add metric adjustment for url
            forecastUrl += "&metric=1";
        }
        return forecastUrl;
    }

    /**
     * Gets the forecast weather url as String from weatherSet.
     * 
     * @param dayNbr Which forecast day on the url to retrieve, should be between 1 and 4.
     * @return /forecast url as string
     */
    public String getForecastUrl(int dayNbr) {
        String forecastUrl;
        // The same fallback and metric rules apply as in getExtendedForecastUrl; dayNbr is passed
        // through unchanged.
        if (mWeatherSet.getForecastURL(dayNbr).equals("")) {
            forecastUrl = "http://www.accuweather.com/forecast.aspx?cityid=" + getCityId(); // Fallback forecast url
        } else {
            forecastUrl = mWeatherSet.getForecastURL(dayNbr); // Get the url from weatherSet API
        }
        if (isMetricUnits()) { // Add metric adjustment for url
            forecastUrl += "&metric=1";
        }
        return forecastUrl;
    }

    /**
     * Gets the current weather url as String from weatherSet.
     * 
     * @return current url as string
     */
    public String getCurrentUrl() {
        String currentUrl;
        // The same fallback and metric rules apply, with the quick-look page as fallback.
        if (mWeatherSet.getCurrentURL().equals("")) {
            currentUrl = "http://www.accuweather.com/quick-look.aspx?cityid=" + getCityId(); // Fallback
            // current
            // url
        } else {
            currentUrl = mWeatherSet.getCurrentURL(); // Get the url from weatherSet API
        }
        if (isMetricUnits()) { // Add metric adjustment for url
            currentUrl += "&metric=1";
        }
        return currentUrl;
    }

    /**
     * Sets the state of this weather forecast. The error checking intervals depends on the new state and is updated accordingly. Notice that
     * whatever later is set as the last update time after the new state is set won't be considered, even if it is for an update started
     * before the new state has been set.
     * 
     * @param state A specified state, got using {@link #getState()}.
     */
    public void setState(int state) {
        setState(state, false);
    }

    /**
     * Sets the state of this weather forecast. The error checking intervals depends on the new state and is updated accordingly. Notice that
     * whatever later is set as the last update time after the new state is set won't be considered, even if it is for an update started
     * before the new state has been set.
     * 
     * @param state A specified state, got using {@link #getState()}.
     * @param store True if store the state, otherwise false.
     */
    public void setState(final int state, boolean store) {
        // The field changes at once, but persisting happens later on an AsyncTask. A read of the
        // preference right after this may still see the old state. The last update time is not
        // touched.
        mLastState = state;
        // don't update last update time, use the currently set update time.
        if (store) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) { // Store the state in background
                    SharedPreferences.Editor editor = Utils.getForecastSharedPreference(mContext, mWidgetId).edit();
                    editor.putInt(KEY_LAST_STATE, state);
                    editor.commit();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Gets the current state of this weather forecast. See the state for finding out about the error handling that should be done.
     * 
     * @return A specified state according to STATE_xxx variables.
     */
    public int getState() {
        return mLastState;
    }

    /**
     * Stores some of the weather conditions.
     * 
     * @return true if successful, otherwise false.
     */
    private boolean storeWeatherConditions() {

        // This writes every key that loadStoredWeatherConditions reads back, and the two must list
        // the same keys. Missing values are written as the getters' fallbacks, such as
        // Integer.MIN_VALUE temperatures. Day 0 uses the daytime getters and days 1 to 3 the older
        // ones, which return the same daytime values.
        SharedPreferences.Editor editor = Utils.getForecastSharedPreference(mContext, mWidgetId).edit();

        // Store the gmt offset of the location, to know later on what the gmtOffset was before.
        editor.putFloat(KEY_GMT_OFFSET, getCurrentGmtOffset());

        // Store the current conditions.
        editor.putInt(KEY_CURRENT_CONDITION, getCurrentCondition());
        editor.putInt(KEY_CURRENT_TEMPERATURE, getCurrentTemperature());
        editor.putInt(KEY_CURRENT_REALFEEL, getCurrentRealFeel());

        // Store the latest statuses of the forecasts.
        editor.putInt(KEY_DAY_ZERO_CONDITION, getDaytimeCondition(0));
        editor.putInt(KEY_DAY_ZERO_MAX_TEMP, getDaytimeMaxTemperature(0));
        editor.putInt(KEY_DAY_ZERO_MIN_TEMP, getDaytimeMinTemperature(0));
        editor.putInt(KEY_DAY_ZERO_MAX_REALFEEL_TEMP, getDaytimeMaxRealfeelTemperature(0));
        editor.putInt(KEY_DAY_ZERO_MIN_REALFEEL_TEMP, getDaytimeMinRealfeelTemperature(0));
        editor.putInt(KEY_NIGHT_ZERO_CONDITION, getNighttimeCondition(0));
        editor.putInt(KEY_NIGHT_ZERO_MAX_TEMP, getNighttimeMaxTemperature(0));
        editor.putInt(KEY_NIGHT_ZERO_MIN_TEMP, getNighttimeMinTemperature(0));
        editor.putInt(KEY_NIGHT_ZERO_MAX_REALFEEL_TEMP, getNighttimeMaxRealfeelTemperature(0));
        editor.putInt(KEY_NIGHT_ZERO_MIN_REALFEEL_TEMP, getNighttimeMinRealfeelTemperature(0));

        editor.putInt(KEY_DAY_ONE_CONDITION, getCondition(1));
        editor.putInt(KEY_DAY_ONE_MAX_TEMP, getMaxTemperature(1));
        editor.putInt(KEY_DAY_ONE_MIN_TEMP, getMinTemperature(1));
        editor.putInt(KEY_DAY_ONE_MAX_REALFEEL_TEMP, getDaytimeMaxRealfeelTemperature(1));
        editor.putInt(KEY_DAY_ONE_MIN_REALFEEL_TEMP, getDaytimeMinRealfeelTemperature(1));
        editor.putInt(KEY_NIGHT_ONE_CONDITION, getNighttimeCondition(1));
        editor.putInt(KEY_NIGHT_ONE_MAX_TEMP, getNighttimeMaxTemperature(1));
        editor.putInt(KEY_NIGHT_ONE_MIN_TEMP, getNighttimeMinTemperature(1));
        editor.putInt(KEY_NIGHT_ONE_MAX_REALFEEL_TEMP, getNighttimeMaxRealfeelTemperature(1));
        editor.putInt(KEY_NIGHT_ONE_MIN_REALFEEL_TEMP, getNighttimeMinRealfeelTemperature(1));

        editor.putInt(KEY_DAY_TWO_CONDITION, getCondition(2));
        editor.putInt(KEY_DAY_TWO_MAX_TEMP, getMaxTemperature(2));
        editor.putInt(KEY_DAY_TWO_MIN_TEMP, getMinTemperature(2));
        editor.putInt(KEY_DAY_TWO_MAX_REALFEEL_TEMP, getDaytimeMaxRealfeelTemperature(2));
        editor.putInt(KEY_DAY_TWO_MIN_REALFEEL_TEMP, getDaytimeMinRealfeelTemperature(2));
        editor.putInt(KEY_NIGHT_TWO_CONDITION, getNighttimeCondition(2));
        editor.putInt(KEY_NIGHT_TWO_MAX_TEMP, getNighttimeMaxTemperature(2));
        editor.putInt(KEY_NIGHT_TWO_MIN_TEMP, getNighttimeMinTemperature(2));
        editor.putInt(KEY_NIGHT_TWO_MAX_REALFEEL_TEMP, getNighttimeMaxRealfeelTemperature(2));
        editor.putInt(KEY_NIGHT_TWO_MIN_REALFEEL_TEMP, getNighttimeMinRealfeelTemperature(2));

        editor.putInt(KEY_DAY_THREE_CONDITION, getCondition(3));
        editor.putInt(KEY_DAY_THREE_MAX_TEMP, getMaxTemperature(3));
        editor.putInt(KEY_DAY_THREE_MIN_TEMP, getMinTemperature(3));
        editor.putInt(KEY_DAY_THREE_MAX_REALFEEL_TEMP, getDaytimeMaxRealfeelTemperature(3));
        editor.putInt(KEY_DAY_THREE_MIN_REALFEEL_TEMP, getDaytimeMinRealfeelTemperature(3));
        editor.putInt(KEY_NIGHT_THREE_CONDITION, getNighttimeCondition(3));
        editor.putInt(KEY_NIGHT_THREE_MAX_TEMP, getNighttimeMaxTemperature(3));
        editor.putInt(KEY_NIGHT_THREE_MIN_TEMP, getNighttimeMinTemperature(3));
        editor.putInt(KEY_NIGHT_THREE_MAX_REALFEEL_TEMP, getNighttimeMaxRealfeelTemperature(3));
        editor.putInt(KEY_NIGHT_THREE_MIN_REALFEEL_TEMP, getNighttimeMinRealfeelTemperature(3));

        // Store the extended forecast url
        editor.putString(KEY_EXTENDED_FORECAST_URL, mWeatherSet.getExtendedForecastURL());

        // Store the current condition url.
        editor.putString(KEY_CURRENT_URL, mWeatherSet.getCurrentURL());

        // Store the daily parts of the url
        editor.putString(KEY_FORECAST_URL_1, mWeatherSet.getForecastURL(1));
        editor.putString(KEY_FORECAST_URL_2, mWeatherSet.getForecastURL(2));
        editor.putString(KEY_FORECAST_URL_3, mWeatherSet.getForecastURL(3));
        editor.putString(KEY_FORECAST_URL_4, mWeatherSet.getForecastURL(4));

        // This returns the commit result, which getWeatherSet does not check.
        return editor.commit();
    }

    /**
     * Retrieves the stored weather forecast.
     * 
     * @return true if successful, otherwise false.
     */
    private boolean loadStoredWeatherConditions() {

        try {
            SharedPreferences preferences = Utils.getForecastSharedPreference(mContext, mWidgetId);

            int lastState = preferences.getInt(KEY_LAST_STATE, STATE_NONE);
            // The state is restored without being stored again.
            setState(lastState);

            // A new set replaces any set already loaded, including one fetched from the network.
            mWeatherSet = new WeatherSet();

            // Retrieve the gmt offset of the location, to know later on what the gmtOffset was before.
            mWeatherSet.setCurrentGmtOffset(preferences.getFloat(KEY_GMT_OFFSET, -2.1474836E09F));

            // Retrieve the current conditions.
            mWeatherSet.setWeatherCurrentCondition(new CurrentCondition());
            // Absent keys read as 0, which isCachedWeatherOk treats as missing.
            mWeatherSet.getWeatherCurrentCondition().setWeatherType(preferences.getInt(KEY_CURRENT_CONDITION, 0));
            mWeatherSet.getWeatherCurrentCondition().setTemperature(preferences.getInt(KEY_CURRENT_TEMPERATURE, 0));
            mWeatherSet.getWeatherCurrentCondition().setRealFeel(preferences.getInt(KEY_CURRENT_REALFEEL, 0));

            // Entries must be added in order 0 to 3. Each block fills the entry just appended,
            // through getLastWeatherForecastCondition.
            mWeatherSet.getWeatherForecastConditions().add(new ForecastCondition());
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setWeatherType(preferences.getInt(KEY_DAY_ZERO_CONDITION, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setHighTemperature(preferences.getInt(KEY_DAY_ZERO_MAX_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setLowTemperature(preferences.getInt(KEY_DAY_ZERO_MIN_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setRealFeelHighTemperature(
                    preferences.getInt(KEY_DAY_ZERO_MAX_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setRealFeelLowTemperature(
                    preferences.getInt(KEY_DAY_ZERO_MIN_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setWeatherType(preferences.getInt(KEY_NIGHT_ZERO_CONDITION, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setHighTemperature(preferences.getInt(KEY_NIGHT_ZERO_MAX_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setLowTemperature(preferences.getInt(KEY_NIGHT_ZERO_MIN_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setRealFeelHighTemperature(
                    preferences.getInt(KEY_NIGHT_ZERO_MAX_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setRealFeelLowTemperature(
                    preferences.getInt(KEY_NIGHT_ZERO_MIN_REALFEEL_TEMP, 0));

            mWeatherSet.getWeatherForecastConditions().add(new ForecastCondition());
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setWeatherType(preferences.getInt(KEY_DAY_ONE_CONDITION, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setHighTemperature(preferences.getInt(KEY_DAY_ONE_MAX_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setLowTemperature(preferences.getInt(KEY_DAY_ONE_MIN_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setRealFeelHighTemperature(
                    preferences.getInt(KEY_DAY_ONE_MAX_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setRealFeelLowTemperature(
                    preferences.getInt(KEY_DAY_ONE_MIN_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setWeatherType(preferences.getInt(KEY_NIGHT_ONE_CONDITION, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setHighTemperature(preferences.getInt(KEY_NIGHT_ONE_MAX_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setLowTemperature(preferences.getInt(KEY_NIGHT_ONE_MIN_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setRealFeelHighTemperature(
                    preferences.getInt(KEY_NIGHT_ONE_MAX_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setRealFeelLowTemperature(
                    preferences.getInt(KEY_NIGHT_ONE_MIN_REALFEEL_TEMP, 0));

            mWeatherSet.getWeatherForecastConditions().add(new ForecastCondition());
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setWeatherType(preferences.getInt(KEY_DAY_TWO_CONDITION, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setHighTemperature(preferences.getInt(KEY_DAY_TWO_MAX_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setLowTemperature(preferences.getInt(KEY_DAY_TWO_MIN_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setRealFeelHighTemperature(
                    preferences.getInt(KEY_DAY_TWO_MAX_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setRealFeelLowTemperature(
                    preferences.getInt(KEY_DAY_TWO_MIN_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setWeatherType(preferences.getInt(KEY_NIGHT_TWO_CONDITION, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setHighTemperature(preferences.getInt(KEY_NIGHT_TWO_MAX_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setLowTemperature(preferences.getInt(KEY_NIGHT_TWO_MIN_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setRealFeelHighTemperature(
                    preferences.getInt(KEY_NIGHT_TWO_MAX_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setRealFeelLowTemperature(
                    preferences.getInt(KEY_NIGHT_TWO_MIN_REALFEEL_TEMP, 0));

            mWeatherSet.getWeatherForecastConditions().add(new ForecastCondition());
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setWeatherType(preferences.getInt(KEY_DAY_THREE_CONDITION, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setHighTemperature(preferences.getInt(KEY_DAY_THREE_MAX_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setLowTemperature(preferences.getInt(KEY_DAY_THREE_MIN_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setRealFeelHighTemperature(
                    preferences.getInt(KEY_DAY_THREE_MAX_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getDaytime().setRealFeelLowTemperature(
                    preferences.getInt(KEY_DAY_THREE_MIN_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setWeatherType(preferences.getInt(KEY_NIGHT_THREE_CONDITION, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setHighTemperature(preferences.getInt(KEY_NIGHT_THREE_MAX_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setLowTemperature(preferences.getInt(KEY_NIGHT_THREE_MIN_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setRealFeelHighTemperature(
                    preferences.getInt(KEY_NIGHT_THREE_MAX_REALFEEL_TEMP, 0));
            mWeatherSet.getLastWeatherForecastCondition().getNighttime().setRealFeelLowTemperature(
                    preferences.getInt(KEY_NIGHT_THREE_MIN_REALFEEL_TEMP, 0));

            // Retrieve the extended forecast and current condition urls.
            mWeatherSet.setExtendedForecastURL(preferences.getString(KEY_EXTENDED_FORECAST_URL, ""));
            mWeatherSet.setCurrentURL(preferences.getString(KEY_CURRENT_URL, ""));

            // Retrieve the daily parts of the url
            mWeatherSet.setForecastURL(1, preferences.getString(KEY_FORECAST_URL_1, ""));
            mWeatherSet.setForecastURL(2, preferences.getString(KEY_FORECAST_URL_2, ""));
            mWeatherSet.setForecastURL(3, preferences.getString(KEY_FORECAST_URL_3, ""));
            mWeatherSet.setForecastURL(4, preferences.getString(KEY_FORECAST_URL_4, ""));

            // extrapolate from the old forecast when the last update failed and the stored data is outdated but still valid.
            if (mLastState == STATE_ERROR && !isWeatherDataUpToDate() && hasValidWeatherData()) {
                populateWeatherSetWithOldForecast(mLastUpdateStored);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }

        return true;
    }

    /**
     * For debugging purpose
     */
    public void nextDebugCondition() {
        // This cycles through TEST_WEATHER_CONDITIONS, wrapping to 0 past the last entry.
        mDebugCondition += 1;
        if (mDebugCondition >= TEST_WEATHER_CONDITIONS.length) {
            mDebugCondition = 0;
        }
    }

    /**
     * For debugging purpose
     */
    public void prevDebugCondition() {
        mDebugCondition -= 1;
        if (mDebugCondition < 0) {
            mDebugCondition = TEST_WEATHER_CONDITIONS.length - 1;
        }
    }

    /**
     * Used for debugging
     * 
     * @return True if weather set could be populated, otherwise false.
     */
    private boolean getDebugWeatherSet() {
        // This uses the current debug index into the test table.
        int condition = TEST_WEATHER_CONDITIONS[mDebugCondition];

        mWeatherSet = new WeatherSet();

        mWeatherSet.setCurrentGmtOffset(0);

        CurrentCondition current = new CurrentCondition();
        current.setWeatherType(condition);
        current.setTemperature(21);
        current.setRealFeel(23);
        mWeatherSet.setWeatherCurrentCondition(current);

        ForecastCondition forecast = new ForecastCondition();
        forecast.getDaytime().setWeatherType(condition);
        forecast.getDaytime().setHighTemperature(26);
        forecast.getDaytime().setLowTemperature(19);
        forecast.getNighttime().setWeatherType(condition);
        forecast.getNighttime().setHighTemperature(17);
        forecast.getNighttime().setLowTemperature(14);

        // The same ForecastCondition is added four times, so all days share one object.
        mWeatherSet.getWeatherForecastConditions().add(forecast);
        mWeatherSet.getWeatherForecastConditions().add(forecast);
        mWeatherSet.getWeatherForecastConditions().add(forecast);
        mWeatherSet.getWeatherForecastConditions().add(forecast);

        SharedPreferences preferences = Utils.getForecastSharedPreference(mContext, mWidgetId);
        mWeatherSet.setExtendedForecastURL(preferences.getString(KEY_EXTENDED_FORECAST_URL, ""));
        mWeatherSet.setCurrentURL(preferences.getString(KEY_CURRENT_URL, ""));
        mWeatherSet.setForecastURL(1, preferences.getString(KEY_FORECAST_URL_1, ""));
        mWeatherSet.setForecastURL(2, preferences.getString(KEY_FORECAST_URL_2, ""));
        mWeatherSet.setForecastURL(3, preferences.getString(KEY_FORECAST_URL_3, ""));
        mWeatherSet.setForecastURL(4, preferences.getString(KEY_FORECAST_URL_4, ""));

        return true;
    }

    public void addListener(WeatherListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(WeatherListener listener) {
        mListeners.remove(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    private void notifyUpdatingWeather(boolean updateCached) {
        // This iterates the live list. A listener that adds or removes listeners inside a callback
        // makes the ArrayList iterator throw ConcurrentModificationException.
        for (WeatherListener listener : mListeners) {
            listener.onWeatherUpdating(this, updateCached);
        }
    }

    private void notifyUpdatingWeatherAsync(boolean updateCached) {
        for (WeatherListener listener : mListeners) {
            listener.onWeatherUpdatingAsync(this, updateCached);
        }
    }

    private void notifyUpdateFinished(boolean updateCached) {
        for (WeatherListener listener : mListeners) {
            listener.onWeatherUpdateFinished(this, updateCached);
        }
    }

    private void notifyUpdateFailed(boolean updateCached) {
        for (WeatherListener listener : mListeners) {
            listener.onWeatherUpdateFailed(this, updateCached);
        }
    }

    private void notifyNetworkError(boolean updateCached) {
        for (WeatherListener listener : mListeners) {
            listener.onWeatherNetworkError(this, updateCached);
        }
    }

    /**
     * Checks if the weather set data is present and not too old to be used.
     * 
     * @return False if there is any missing data or if this data is too old, otherwise true.
     */
    public boolean hasValidWeatherData() {
        final long now = System.currentTimeMillis();
        boolean isValid = true;
        if (mWeatherSet == null) { // No weather set instantiated.
            isValid = false;
        } else if (now > mLastUpdateStored + THREE_DAYS && now < mLastUpdateStored + FOUR_DAYS) {
            // Data between three and four days old is only valid while the local date is still
            // the same as three days after the last update.
            float currentGmtOffset = getCurrentGmtOffset();
            if (currentGmtOffset != -2.1474836E09F) {
                // Example: data fetched on a Monday at 18:00 stays valid only until the end of
                // Thursday local time, not until Friday 18:00. Without a known offset that date
                // cannot be computed, so the data is rejected.
                if (!LocalTime.isSameDate(mLastUpdateStored + THREE_DAYS, now, currentGmtOffset)) {
                    isValid = false;
                }
            } else {
                isValid = false;
            }
        } else if (now >= mLastUpdateStored + FOUR_DAYS) { // Too old data.
            isValid = false;
        } else if (now < mLastUpdateStored) { // in the future!?
            isValid = false;
        }
        return isValid;
    }

    public boolean isWeatherDataUpToDate() {
        final long diff = System.currentTimeMillis() - mLastUpdateStored;
        // Up to date means fetched no longer ago than the update interval plus one hour. Example:
        // an interval of 3,600,000 ms accepts data up to 7,200,000 ms (two hours) old. A negative
        // age from a clock set back counts as not up to date.
        return diff >= 0 && diff <= (ONE_HOUR + mUpdateFrequency);
    }

    /**
     * Shifts the stored forecasts by the number of days passed since the given time, fills up the end
     * with empty forecasts and estimates the current condition from the remaining data.
     * <br>
     * WeatherSet remains untouched if the given time is in the future or negative, or if the gmt offset
     * is unknown.
     * 
     * @param lastUpdateStored The time at which the forecast was retrieved.
     * @return true if successful, otherwise false.
     */
    protected boolean populateWeatherSetWithOldForecast(long lastUpdateStored) {
        boolean success = false;
        long lastKnownWearherTime = lastUpdateStored;

        final long now = System.currentTimeMillis();
        float currentGmtOffset = mWeatherSet.getCurrentGmtOffset();
        ForecastCondition dayThree = null;

        // check that time isn't incorrect and that timezone is known
        if (now >= lastKnownWearherTime && now >= 0 && lastKnownWearherTime >= 0
                && currentGmtOffset != -2.1474836E09F) {

            // only adjust forecasts if we are not looking into the same day.
            final boolean isSameDate = LocalTime.isSameDate(lastKnownWearherTime, now, currentGmtOffset);
            if (!isSameDate) {
                // Number of days between last update stored and current time.
                final int daysDiffNbr = LocalTime.getDayDiff(lastKnownWearherTime, now, currentGmtOffset);

                // get the standard empty forecast condition to use in old forecast projection.
                ForecastCondition forecastCondition = new ForecastCondition();
                forecastCondition.getDaytime().setWeatherType(NOT_SET);
                forecastCondition.getDaytime().setHighTemperature(NOT_SET);
                forecastCondition.getDaytime().setLowTemperature(NOT_SET);

                // Drop the days that have passed, keeping the last of them as yesterday,
                // and fill up with empty forecast conditions.
                final ArrayList<ForecastCondition> weatherForecastConditions = mWeatherSet.getWeatherForecastConditions();
                // Entry 0 is the day of the last fetch. After N local days, the first N entries
                // are dropped. The last dropped entry is kept in dayThree as yesterday's data, and
                // N empty entries are appended so the list keeps four days. Example: data fetched
                // on a Monday and now Wednesday drops Monday and Tuesday, keeps Tuesday as
                // dayThree, and Wednesday becomes entry 0. Any other day difference leaves the
                // list unchanged.
                if (daysDiffNbr == 3) {
                    weatherForecastConditions.remove(0);
                    weatherForecastConditions.remove(0);
                    dayThree = weatherForecastConditions.remove(0);
                    weatherForecastConditions.add(forecastCondition);
                    weatherForecastConditions.add(forecastCondition);
                    weatherForecastConditions.add(forecastCondition);
                } else if (daysDiffNbr == 2) {
                    weatherForecastConditions.remove(0);
                    dayThree = weatherForecastConditions.remove(0);
                    weatherForecastConditions.add(forecastCondition);
                    weatherForecastConditions.add(forecastCondition);
                } else if (daysDiffNbr == 1) {
                    dayThree = weatherForecastConditions.remove(0);
                    weatherForecastConditions.add(forecastCondition);
                }
            }

            // Update / create new weatherCurrentCondition object using yesterday's data if available.
            success = updateCurrentCondition(now, dayThree);
        }

        return success;
    }

    /**
     * Updates the current weather condition object using previous day information if available.
     * <br>
     * Always assume that day and night temperature in the set are then used to compute current
     * temperature.
     * 
     * @param now The current time.
     * @param day Should be the previous day (day-1) and used to compute data difference.
     * @return True if the current condition could be computed, otherwise false.
     */
    private boolean updateCurrentCondition(long now, ForecastCondition day) {
        boolean success = false;

        if (now >= 0) {

            // Estimate last temperature based on day and night temperatures
            CurrentCondition current = new CurrentCondition();
            int yesterdayLastNightTemp = 0;
            int yesterdayLastNightRealFeel = 0;

            // Today's forecast is the first entry.
            final ArrayList<ForecastCondition> forecastConditions = mWeatherSet.getWeatherForecastConditions();
            final ForecastCondition forecastCondition = forecastConditions.get(0);
            final ForecastCondition.Daytime dayTemp = forecastCondition.getDaytime();
            final ForecastCondition.Nighttime nightTemp = forecastCondition.getNighttime();

            final int todayHighTemp = dayTemp.getHighTemperature();
            final int todayLowTemp = nightTemp.getLowTemperature();
            int nightTempCondition = nightTemp.getWeatherType();
            // This defaults to tonight's condition and is replaced below when yesterday's entry
            // exists.
            int lastNightTempCondition = nightTempCondition;
            final int todayHightRealFeel = dayTemp.getRealFeelHighTemperature();
            final int todayLowRealFeel = nightTemp.getRealFeelLowTemperature();

            final float gmtOffset = mWeatherSet.getCurrentGmtOffset();

            // dayThree from the shift is passed in here. Its night low, night RealFeel low and
            // night type feed the early-morning estimate.
            if (day != null) { // day-1 data is there.
                final ForecastCondition.Nighttime yesterdayNight = day.getNighttime();
                yesterdayLastNightTemp = yesterdayNight.getLowTemperature();
                lastNightTempCondition = yesterdayNight.getWeatherType();
                yesterdayLastNightRealFeel = yesterdayNight.getRealFeelLowTemperature();
            } else { // day-1 not available
                // without last night's data the temperature can't be estimated before 11am.
                int hourOfDay = LocalTime.getHourOfDay(now, gmtOffset);
                // Before 11 the estimate would use last night's temperature, which is unknown
                // here. Returning false leaves the current condition as it was loaded from the
                // preferences.
                if (hourOfDay < 11) {
                    return false;
                }

            }

            // temperature estimation based on time of the day
            int temperature = guestimateCurrentTemp(now, yesterdayLastNightTemp, todayHighTemp, todayLowTemp);
            // RealFeel uses the same hour bands with its own day and night values.
            int realfeel = guestimateCurrentTemp(now, yesterdayLastNightRealFeel, todayHightRealFeel, todayLowRealFeel);

            current.setTemperature(temperature);
            current.setRealFeel(realfeel);

            // determine if current location is at day or night
            if (isNighttime(now)) {
                current.setDaytime(false);

                // retrieve current night condition
                final int hourOfDay = LocalTime.getHourOfDay(now, gmtOffset);
                // Late evening, 21 to 23, belongs to tonight's forecast. The early hours, 0 to 5,
                // still belong to the night that began yesterday. Hour 20 is not night for
                // isNighttime, so this branch only sees 21 to 23 or 0 to 5.
                if (hourOfDay > 20 && hourOfDay <= 23) {
                    current.setWeatherType(nightTempCondition);
                } else {
                    current.setWeatherType(lastNightTempCondition);
                }
            } else {
                // Use today's daytime condition.
                current.setDaytime(true);
                ForecastCondition condition = forecastConditions.get(0);
                current.setWeatherType(condition.getDaytime().getWeatherType());
            }

            mWeatherSet.setWeatherCurrentCondition(current);

            success = true;
        }

        return success;
    }

    /**
     * Projection of temperature based on a yesterday last night temperature (if it exists), today day
     * temperature and today last night temperature.
     * 
     * @param time is the current time without time zone offset; 0 is returned if it is negative
     * @param prevNightTemp the previous night temperature
     * @param highTemp the current day max temperature
     * @param lowTemp the current day min temperature
     * @return an adequate temperature based on current date and day.
     */
    protected int guestimateCurrentTemp(long time, int prevNightTemp, int highTemp, int lowTemp) {
        int temperature;
        if (time < 0) {
            temperature = 0;
        } else {
            final int hourOfDay = LocalTime.getHourOfDay(time, mWeatherSet.getCurrentGmtOffset());
            // The estimate is chosen by local hour. From 0 to 5 it is last night's low; from 6 to
            // 10, the midpoint of that and today's high; from 11 to 16, today's high; from 17 to
            // 20, the midpoint of high and tonight's low; from 21 to 23, tonight's low. Example:
            // prevNightTemp 8, highTemp 20 and lowTemp 12 give 14 at 9:00 and 16 at 18:00. Integer
            // division truncates toward zero, so (-3 + 0) / 2 is -1.
            if (hourOfDay < 6) {
                temperature = prevNightTemp;
            } else if (hourOfDay < 11) {
                temperature = (highTemp + prevNightTemp) / 2;
            } else if (hourOfDay < 17) {
                temperature = highTemp;
            } else if (hourOfDay < 21) {
                temperature = (lowTemp + highTemp) / 2;
            } else {
                temperature = lowTemp;
            }
        }
        return temperature;
    }

    /**
     * Determine if time belongs to nighttime of daytime. This is enough precise
     * 
     * @param time The time to check; negative times count as daytime.
     * @return True if the time belongs to night time, otherwise false for daylight.
     */
    protected boolean isNighttime(long time) {
        boolean isNight;
        if (time < 0) {
            isNight = false;
        } else {
            final int hourOfDay = LocalTime.getHourOfDay(time, mWeatherSet.getCurrentGmtOffset());
            // Night is 21:00 through 05:59, with the hour computed from the weather set's gmt
            // offset.
            isNight = hourOfDay >= 21 || hourOfDay <= 5;
        }
        return isNight;
    }
}
