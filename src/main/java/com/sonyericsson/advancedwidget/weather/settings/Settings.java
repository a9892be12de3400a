/*
 * Holds one widget's settings in memory, read from its shared preferences on a background thread.
 * init starts a single load that stores a SettingsData snapshot and calls onSettingsLoaded on a
 * listener that is still reachable. After registerListeners, the widget's own "settings updated"
 * broadcast triggers a reload, and onSettingsChanged is called when the new snapshot differs.
 * Getters return defaults until a snapshot exists. Only the setup state can be changed here, and
 * save writes it back. Static helpers build and send the per-widget broadcast and test whether a
 * stored location is complete.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sonyericsson.advancedwidget.weather.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class Settings {
    /**
     * Key names in each widget's shared preferences; MainConfigurationActivity reads and writes
     * the same keys.
     */
    public static final String KEY_CITY = "city";

    public static final String KEY_CITYID = "cityId";

    public static final String KEY_LATITUDE = "latitude";

    public static final String KEY_LONGITUDE = "longitude";

    public static final String KEY_UNIT_FORMAT = "unitFormat";

    public static final String VALUE_CELSIUS = "celsius";

    public static final String VALUE_FAHRENHEIT = "fahrenheit";

    public static final String KEY_SETUP_STATE = "setupState";

    public static final String KEY_SETTINGS_CHANGED = "settingsChanged";

    public static final String KEY_SHOW_REALFEEL = "showRealFeel";

    /**
     * Stored as an int under KEY_SETUP_STATE; 0 is also returned when nothing is stored or loaded.
     */
    public static final int VALUE_SETUP_STATE_NONE = 0;

    public static final int VALUE_SETUP_STATE_STARTED = 1;

    public static final int VALUE_SETUP_STATE_DONE = 2;

    // Update interval options in milliseconds
    static final int UPDATE_INTERVAL_OPTION_30MIN = 30 * 60 * 1000;

    static final int UPDATE_INTERVAL_OPTION_HOUR = 60 * 60 * 1000;

    static final int UPDATE_INTERVAL_OPTION_2HOURS = 2 * 60 * 60 * 1000;

    static final int UPDATE_INTERVAL_OPTION_4HOURS = 4 * 60 * 60 * 1000;

    static final int UPDATE_INTERVAL_OPTION_6HOURS = 6 * 60 * 60 * 1000;

    /**
     * The largest option, 43,200,000 ms, fits well within int range.
     */
    static final int UPDATE_INTERVAL_OPTION_12HOURS = 12 * 60 * 60 * 1000;

    /**
     * One hour, 3,600,000 ms.
     */
    static final int DEFAULT_UPDATE_INTERVAL = UPDATE_INTERVAL_OPTION_HOUR;

    public static final String KEY_UPDATE_INTERVAL = "updateInterval";

    /**
     * Both callbacks arrive from onPostExecute, so they run on the main thread.
     */
    public static interface SettingsListener {
        public void onSettingsLoaded();

        public void onSettingsChanged();
    }

    /**
     * Base action; the widget UUID is appended so each widget's broadcasts reach only the Settings
     * objects built for it.
     */
    private static final String INTENT_ACTION_SETTINGS_UPDATED = "com.sonyericsson.advancedwidget.weather.SettingsUpdated";

    private final UUID mWidgetId;

    private final Context mContext;

    /**
     * Held weakly so this object does not keep the listener alive; callbacks are skipped once it
     * has been collected.
     */
    private final WeakReference<SettingsListener> mSettingsListener;

    /**
     * Null until the init or a reload task finishes.
     */
    private SettingsData mData;

    private boolean mIsInitilized;

    private boolean mIsLoaded;

    private boolean mIsRegistered;

    /**
     * True when setSetupState has changed mData but save has not written it yet.
     */
    private boolean mDirty;

    private final String mSettingsUpdatedAction;

    private BroadcastReceiver mReceiver;
    
    public Settings(final UUID widgetId, final Context context, final SettingsListener listener) {
        mWidgetId = widgetId;
        mContext = context;
        mSettingsListener = new WeakReference<SettingsListener>(listener);
        mSettingsUpdatedAction = getSettingsUpdatedIntentAction(mWidgetId);
        
        
        // The receiver is built here but receives only after registerListeners; each matching
        // broadcast starts a new reload task.
        mReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals(mSettingsUpdatedAction)) {
                    AsyncTask<Void, Void, SettingsData> reloadTask = createReloadTask();
                    reloadTask.execute((Void)null);
                }
            }
        };
    }

    public void init() {
        // Repeated calls start only one load; isLoaded stays false until that task finishes.
        if (!mIsInitilized) {
            mIsInitilized = true;
            final AsyncTask<Void, Void, SettingsData> initTask = createInitTask();
            initTask.execute((Void)null);
        }
    }

    public void registerListeners() {
        if (!mIsRegistered) {
            final IntentFilter filter = new IntentFilter(mSettingsUpdatedAction);
            mContext.registerReceiver(mReceiver, filter);
            mIsRegistered = true;
        }
    }

    public void unregisterListeners() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mIsRegistered = false;
        }
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Runs on the background thread. When the city contains '/' after its first character, the
     * name is cut before it and trimmed. Example: "Lund / Skane" has '/' at 5, substring(0, 4)
     * gives "Lund".
     */
    private static SettingsData load(final SharedPreferences prefs) {
        final SettingsData data = new SettingsData();
        data.mCityId = prefs.getString(KEY_CITYID, null);
        data.mLongitude = prefs.getString(KEY_LONGITUDE, null);
        data.mLatitude = prefs.getString(KEY_LATITUDE, null);
        data.mSetupState = prefs.getInt(KEY_SETUP_STATE, VALUE_SETUP_STATE_NONE);
        data.mTemperatureUnit = prefs.getString(KEY_UNIT_FORMAT, null);
        data.mUpdateInterval = prefs.getString(KEY_UPDATE_INTERVAL, null);
        data.mShowRealFeel = prefs.getBoolean(KEY_SHOW_REALFEEL, false);

        String cityLocation = prefs.getString(KEY_CITY, null);
        if (cityLocation != null) {
            // The check is > 0, so a '/' at index 0 keeps the whole string.
            if (cityLocation.indexOf('/') > 0) {
                final int index = cityLocation.indexOf('/');
                data.mCityName = cityLocation.substring(0, index - 1).trim();
            } else {
                data.mCityName = cityLocation;
            }
        }
        return data;
    }

    private AsyncTask<Void, Void, SettingsData> createInitTask() {
        return new AsyncTask<Void, Void, SettingsData>() {

            @Override
            protected SettingsData doInBackground(final Void... params) {
                // Reads on the AsyncTask background thread; the result goes to onPostExecute on
                // the main thread.
                return load(Utils.getSettingsSharedPreference(mContext, mWidgetId));
            }

            @Override
            protected void onPostExecute(final SettingsData result) {
                // The first snapshot always replaces mData, and the listener is told it loaded
                // whether or not broadcasts are registered.
                mData = result;
                mDirty = false;
                mIsLoaded = true;
                notifyLoaded();
            }
        };
    }

    private AsyncTask<Void, Void, SettingsData> createReloadTask() {
        return new AsyncTask<Void, Void, SettingsData>() {

            @Override
            protected SettingsData doInBackground(final Void... params) {
                return load(Utils.getSettingsSharedPreference(mContext, mWidgetId));
            }

            @Override
            protected void onPostExecute(final SettingsData result) {
                // A differing snapshot replaces mData and clears mDirty, which also drops an
                // unsaved setup state change; the listener hears of it only while registered.
                if (mData == null || !mData.equals(result)) {
                    mData = result;
                    mDirty = false;
                    if (mIsRegistered) {
                        notifyChanged();
                    }
                } else {
                    // Equal data means storage already matches memory, so nothing is left to save.
                    if (mData != null && mData.equals(result)) {
                        mDirty = false;
                    }
                }
            }
        };
    }

    /**
     * Gets the setup state by retrieving {@link SettingsData#mSetupState}.
     * @return the setup state, if data is null return VALUE_SETUP_STATE_NONE.
     */
    public int getSetupState() {
        return mData != null ? mData.mSetupState : VALUE_SETUP_STATE_NONE;
    }

    /**
     * Gets the city ID by retrieving {@link SettingsData#mCityId}.
     * @return the city ID, if data is null return null.
     */
    public String getCityId() {
        return mData != null ? mData.mCityId : null;
    }

    /**
     * Gets the latitude value by retrieving {@link SettingsData#mLatitude}.
     * @return the latitude value, if data is null return null.
     */
    public String getLatitude() {
        return mData != null ? mData.mLatitude : null;
    }

    /**
     * Gets the longitude value by retrieving {@link SettingsData#mLongitude}.
     * @return the longitude value, if data is null return null.
     */
    public String getLongitude() {
        return mData != null ? mData.mLongitude : null;
    }

    /**
     * Gets the city name by retrieving {@link SettingsData#mCityName}.
     * @return the city name, if data is null return null.
     */
    public String getCityName() {
        return mData != null ? mData.mCityName : null;
    }

    /**
     * Gets the temperature unit, celsius or fahrenheit by retrieving {@link SettingsData#mTemperatureUnit}.
     * @return either celsius or fahrenheit, if data is null return null.
     */
    public String getTemperatureUnit() {
        return mData != null ? mData.mTemperatureUnit : null;
    }

    /**
     * Gets the state of the update interval by retrieving {@link SettingsData#mUpdateInterval}.
     * @return the state of the update interval, if data is null return null.
     */
    public String getUpdateInterval() {
        return mData != null ? mData.mUpdateInterval : null;
    }

    /**
     * Gets if the realfeel string should show.
     * @return true if it should show else false.
     */
    public boolean getShowRealFeel() {
        return mData != null ? mData.mShowRealFeel : false;

    }

    /**
     * Sets the setup state in {@link SettingsData#mSetupState}. Doesn't save/commit the value. To save it
     * one need to call ({@link Settings#save(boolean)}
     * @see Settings#save(boolean)
     * @param setupState the new setup state value.
     * @return true if the setupState was changed (data was loaded and new value is compared to old value).
     */
    public boolean setSetupState(final int setupState) {
        // Before the first load this returns false and records nothing.
        boolean changed = false;
        if (mData != null) {
            if (setupState != mData.mSetupState) {
                mData.mSetupState = setupState;
                changed = true;
                mDirty = true;
            }
        }
        return changed;
    }

    /**
     * Saves/commits the value.
     * @param sync if we should sync by commit.
     */
    public void save(final boolean sync) {
        // Only the setup state is written back; commit writes synchronously and apply writes in
        // the background.
        if (mDirty) {
            final SharedPreferences prefs = Utils.getSettingsSharedPreference(mContext, mWidgetId);
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(KEY_SETUP_STATE, mData.mSetupState);
            if (sync) {
                edit.commit();
            } else {
                edit.apply();
            }
            // Cleared right away, even when apply is still writing in the background.
            mDirty = false;
        }
    }

    private void notifyLoaded() {
        // The listener may already have been collected.
        final SettingsListener listener = mSettingsListener.get();
        if (listener != null) {
            listener.onSettingsLoaded();
        }
    }

    private void notifyChanged() {
        final SettingsListener listener = mSettingsListener.get();
        if (listener != null) {
            listener.onSettingsChanged();
        }
    }

    /**
     * Broadcasts that the settings with the given id have changed.
     */
    public final static void notifySettingsChanged(final Context context, final UUID sharedPreferenceId) {
        // Sent as a broadcast to every receiver registered for this widget's action.
        final Intent intent = new Intent(getSettingsUpdatedIntentAction(sharedPreferenceId));
        context.sendBroadcast(intent);
    }

    public final static String getSettingsUpdatedIntentAction(final UUID sharedPreferenceId) {
        // No separator is added: the result is the base action followed directly by the
        // 36-character UUID text.
        return INTENT_ACTION_SETTINGS_UPDATED + sharedPreferenceId.toString();
    }

    public static boolean isLocationValid(final SharedPreferences prefs) {
        boolean cityValid = false;
        final String id = prefs.getString(KEY_CITYID, null);
        final String lat = prefs.getString(KEY_LATITUDE, null);
        final String lon = prefs.getString(KEY_LONGITUDE, null);
        // && binds tighter than ||, so a location is valid with a city id, or with both latitude
        // and longitude.
        if (id != null || lat != null && lon != null) {
            cityValid = true;
        }
        return cityValid;
    }

    /**
     * Snapshot of stored values; reload compares old and new snapshots with equals.
     */
    private static class SettingsData {
        private int mSetupState;

        private String mCityId;

        private String mCityName;

        private String mUpdateInterval;

        private String mLatitude;

        private String mTemperatureUnit;

        private String mLongitude;

        private boolean mShowRealFeel;

        /**
         * Null-aware comparison: two nulls are equal, and exactly one null is not.
         */
        protected final static boolean equals(final String r, final String l) {
            boolean equals = true;
            if (r != null) {
                equals = r.equals(l);
            } else if (l != null) {
                equals = false;
            }
            return equals;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = false;
            if (o != null) {
                if (this == o) {
                    result = true;
                } else if (o instanceof SettingsData) {
                    SettingsData r = (SettingsData)o;
                    // The ternary covers the whole || chain: any differing field gives false, and
                    // all fields equal gives true.
                    result = mSetupState != r.mSetupState
                            || !equals(mCityId, r.mCityId)
                            || !equals(mCityName, r.mCityName)
                            || !equals(mLongitude, r.mLongitude)
                            || !equals(mLatitude, r.mLatitude)
                            || !equals(mTemperatureUnit, r.mTemperatureUnit)
                            || !equals(mUpdateInterval, r.mUpdateInterval)
                            || (mShowRealFeel != r.mShowRealFeel) ? false
                            : true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Combines every field that equals compares, so equal snapshots produce the same hash.
            int res = mSetupState + 299;
            res = res * 23 + (mCityId != null ? mCityId.hashCode() : 0);
            res = res * 23 + (mCityName != null ? mCityName.hashCode() : 0);
            res = res * 23 + (mLongitude != null ? mLongitude.hashCode() : 0);
            res = res * 23 + (mLatitude != null ? mLatitude.hashCode() : 0);
            res = res * 23 + (mTemperatureUnit != null ? mTemperatureUnit.hashCode() : 0);
            res = res * 23 + (mUpdateInterval != null ? mUpdateInterval.hashCode() : 0);
            res = res * 23 + (mShowRealFeel ? 1 : 0);
            return res;
        }

    }

}
