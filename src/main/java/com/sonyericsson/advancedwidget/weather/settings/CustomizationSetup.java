/*
 * Turns widget lifecycle callbacks into a small state machine and, on the first start, writes the
 * widget's initial settings on a background thread. The create callback keeps the context and
 * widget id that every later preference read and write depends on. A widget that went through
 * customize gets a location seeded from the customization bundle or from default resources. One
 * that went through configure only gets its setup state marked started. Each path that changes
 * preferences then sends a settings-changed notification on the UI thread.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;

import java.util.UUID;

/**
 * Setup helper class - consumes the lifecycle events from the widget and sets up the initial
 * settings
 */
public class CustomizationSetup extends PhoneStateListener {

    /**
     * Bundle keys read in onPreExecute when a customization was delivered.
     */
    private static final String CUSTOMIZE_KEY_CITY_ID = "cityid";
    private static final String CUSTOMIZE_KEY_CITY_NAME = "cityname";

    /**
     * Each callback advances only from one specific earlier state, so a call made out of order is
     * ignored.
     */
    private static final int STATE_NONE = -1;
    private static final int STATE_INIT = 1;
    private static final int STATE_CREATED = 2;
    private static final int STATE_CONFIGURE = 3;
    private static final int STATE_CUSTOMIZE = 4;
    private static final int STATE_STARTED = 5;
    private static final int STATE_DESTROYED = 6;

    private Context mContext;
    private UUID mWidgetId;
    private Bundle mCustomization;

    /**
     * Set by the first start that launches a task, so a repeated start on the same instance does
     * not run setup twice.
     */
    private boolean mSetupDone;
    private int mWidgetState = STATE_NONE;

    public void widgetInitCalled() {
        if (mWidgetState == STATE_NONE) {
            mWidgetState = STATE_INIT;
        }
    }

    /**
     * The context and id are stored only here; they later select the widget's preferences and the
     * notification target.
     */
    public void widgetCreateCalled(Context context, UUID id) {
        if (mWidgetState == STATE_INIT) {
            mContext = context;
            mWidgetId = id;
            mWidgetState = STATE_CREATED;
        }
    }

    public void widgetConfigureCalled() {
        if (mWidgetState == STATE_CREATED) {
            mWidgetState = STATE_CONFIGURE;
        }
    }

    /**
     * Accepted only from CREATED, so customize and configure exclude each other. The bundle may be
     * null; onPreExecute handles that.
     */
    public void widgetCustomizeCalled(Bundle customization) {
        if (mWidgetState == STATE_CREATED) {
            mCustomization = customization;
            mWidgetState = STATE_CUSTOMIZE;
        }
    }

    /**
     * For example, init, create, customize, start seeds the location, while init, create,
     * configure, start only marks setup started. A start in any other state changes nothing.
     */
    public void widgetStartCalled() {
        if (mWidgetState == STATE_CREATED || mWidgetState == STATE_CUSTOMIZE) {
            if (!mSetupDone) {
                mSetupDone = true;
                setUpLocationAsync();
            }
            mWidgetState = STATE_STARTED;
        } else if (mWidgetState == STATE_CONFIGURE) {
            if (!mSetupDone) {
                mSetupDone = true;
                writeStateStartedAsync();
            }
            mWidgetState = STATE_STARTED;
        }
    }

    /**
     * No callback leaves DESTROYED, so a destroyed instance never starts again.
     */
    public void widgetDestroyCalled() {
        mWidgetState = STATE_DESTROYED;
    }

    /**
     * If there is no location set for this widget instance, set location to a passed city id, or
     * default city id, and mark the setup state as started.
     */
    private void setUpLocationAsync() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            private String mCityId;
            private String mCityName;

            // Runs on the calling thread before doInBackground. A missing bundle or city id falls
            // back to the default id and name, replacing any customized name as well.
            @Override
            protected void onPreExecute() {
                if (mCustomization != null) {
                    mCityId = mCustomization.getString(CUSTOMIZE_KEY_CITY_ID, null);
                    mCityName = mCustomization.getString(CUSTOMIZE_KEY_CITY_NAME, null);
                }
                if (mCityId == null) {
                    // use default
                    mCityId = mContext.getString(R.string.default_cityid);
                    mCityName = mContext.getString(R.string.default_cityname);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean modified = false;
                SharedPreferences sharedPreferences = getSharedPreferences();
                // setup state: 0 = not set up, 1 = started
                int setupState = sharedPreferences.getInt(Settings.KEY_SETUP_STATE,
                        Settings.VALUE_SETUP_STATE_NONE);
                // Only a widget still in the NONE setup state is touched; otherwise false is
                // returned and no notification is sent.
                if (setupState == Settings.VALUE_SETUP_STATE_NONE) {
                    if (Settings.isLocationValid(sharedPreferences)) {
                        // just put the right state
                        writeStateStartedSync(sharedPreferences);
                        // notification needed to notify widget to get ready state
                        modified = true;
                    } else {
                        // An empty city id, such as an empty default, leaves nothing to seed, so
                        // the state is only marked started.
                        if (mCityId.length() > 0) {
                            writeLocationStartedSync(getSharedPreferences(), mCityId, mCityName);
                            // notification needed to notify widget to clear ready state
                            modified = true;
                        } else {
                            // just put the cleared state - there is no configuration from widget
                            writeStateStartedSync(getSharedPreferences());
                            // notification needed to notify widget to get ready state
                            modified = true;
                        }
                    }
                }
                return modified;
            }

            @Override
            protected void onPostExecute(Boolean modified) {
                // The null check guards auto-unboxing of the Boolean result.
                if (modified != null && modified) {
                    notifyChanged();
                }
            }
        };
        task.execute();
    }

    /**
     * This is to ensure the state gets to STARTED
     */
    private void writeStateStartedAsync() {
        // Notifies every time, even when writeStateStartedSync found the state already set and
        // wrote nothing.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                writeStateStartedSync(getSharedPreferences());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                notifyChanged();
            }
        };
        task.execute();
    }

    private static void writeLocationStartedSync(SharedPreferences sharedPreferences,
            String cityId, String cityName) {
        // The location and the started state go into a single commit, so they are stored together.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Values are stored decorated, e.g. id "123" is stored as "cityid:123" and name "Lund" as
        // "Lund /"; a missing name is stored as " /".
        editor.putString(Settings.KEY_CITYID, "cityid:" + cityId);
        editor.putString(Settings.KEY_CITY, (cityName != null ? cityName : "") + " /");
        editor.putInt(Settings.KEY_SETUP_STATE, Settings.VALUE_SETUP_STATE_STARTED);
        editor.commit();
    }

    private static void writeStateStartedSync(SharedPreferences sharedPreferences) {
        int setupState = sharedPreferences.getInt(Settings.KEY_SETUP_STATE,
                Settings.VALUE_SETUP_STATE_NONE);
        // Moves NONE to STARTED only; a state that is already set is left as it is.
        if (setupState == Settings.VALUE_SETUP_STATE_NONE) {
            sharedPreferences.edit()
                    .putInt(Settings.KEY_SETUP_STATE, Settings.VALUE_SETUP_STATE_STARTED).commit();
        }
    }

    /**
     * These are the per-widget preferences for the id captured in widgetCreateCalled.
     */
    private SharedPreferences getSharedPreferences() {
        return Utils.getSettingsSharedPreference(mContext, mWidgetId);
    }

    private void notifyChanged() {
        Settings.notifySettingsChanged(mContext, mWidgetId);
    }
}
