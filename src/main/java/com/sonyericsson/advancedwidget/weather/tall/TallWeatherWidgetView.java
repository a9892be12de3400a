/*
 * Draws a home-screen weather widget on a Canvas from a tree of containers, images and labels, and
 * keeps it in step with a WeatherForecast through the WeatherListener callbacks. onLayout builds
 * the tree and creates or reloads the forecast. The callbacks then drive a state machine through
 * setWidgetState: setup, updating, weather view, forecast view, network error, and two cross-fade
 * states. setWidgetState switches which containers are visible and refreshes the labels through
 * updateViews. onDraw reschedules itself, advances a running cross-fade, polls the forecast, ticks
 * clock and animations, and draws the tree. On focus loss the current frame is copied into
 * mBitmapCache and the tree is discarded, so onDraw paints only that bitmap plus the focus
 * highlight until onFocus triggers a new layout.
 */
package com.sonyericsson.advancedwidget.weather.tall;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.weather.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.sonyericsson.advancedwidget.weather.settings.Settings;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.WeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.tall.conditions.BackgroundClouds;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Flurries;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Fog;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Haze;
import com.sonyericsson.advancedwidget.weather.tall.conditions.HazeNight;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Icy;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Moon;
import com.sonyericsson.advancedwidget.weather.tall.conditions.MostlyCloudy;
import com.sonyericsson.advancedwidget.weather.tall.conditions.PartlyCloudy;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Rain;
import com.sonyericsson.advancedwidget.weather.tall.conditions.RainClouds;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Showers;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Snow;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Sunny;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Thunderstorm;
import com.sonyericsson.advancedwidget.weather.wide.conditions.AnimationClock;
import com.sonyericsson.advancedwidget.weather.tall.conditions.WeatherComponent;
import com.sonyericsson.advancedwidget.weather.tall.conditions.WeatherGroup;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Windy;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.wide.LoadingIndicator;
import com.sonyericsson.advancedwidget.weather.wide.WeatherLabel;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Main view of the tall weather widget.
 * <p>
 * The weather view shows an animated background matching the current weather
 * condition, the location, the local time, the current temperature and the
 * forecast for today and tonight.
 * <p>
 * Tapping the widget cross-fades to the forecast view, which shows icons and
 * temperatures for the next three days together with a settings icon and the
 * AccuWeather logo. Tapping the forecast view fades back to the weather view.
 */
public class TallWeatherWidgetView extends WeatherWidgetView implements WeatherForecast.WeatherListener {

    public static final String CLASS_NAME = TallWeatherWidgetView.class.getSimpleName();
    private static final boolean DEBUG_PRINT = false;

    // Constants
    private static final int RETRY_DELAY = 4000;
    /**
     * Fraction of mContentWidth, measured from the centre, at which the forecast view's leading
     * and trailing columns are anchored; it is mirrored for right-to-left text. For example, 380
     * px of content puts the anchors at about plus and minus 167 px.
     */
    private static final float BACKGROUND_WIDTH_OFFSET = 0.44f;
    private static final boolean TEST_MODE = false;
    /**
     * Pixels taken off the back plate's inner width and height when the focus highlight nine-patch
     * is sized, so the ring sits just inside the plate.
     */
    private static final int HIGHLIGHT_INSET = 4;

    /**
     * Number of delayed retries onWeatherNetworkError schedules before it switches to the error
     * screen; with RETRY_DELAY the waits are 4, 8 and 16 seconds.
     */
    private static final int MAX_RETRIES = 3;

    // Compositing and animation
    private Image mDestScreenshot;
    /**
     * Snapshots made by createScreenshots for a cross-fade; the source fades out while the
     * destination fades in. They are children of mContent only during an animate state, and
     * setWidgetState removes and nulls them when that state ends.
     */
    private Image mSrcScreenshot;
    /**
     * Full-view snapshot that onDraw paints while the component tree is absent; buildBitmapCache
     * reallocates it only when the view size changes.
     */
    private Bitmap mBitmapCache;
    private Canvas mCacheCanvas;
    /**
     * True only while buildBitmapCache draws into mCacheCanvas. It makes onDraw render the live
     * tree even when it would otherwise fall back to the cache, and hides the focus highlight so
     * the snapshot does not contain it.
     */
    private boolean mBuildingBitmapCache;
    /**
     * True while createForecast waits for cached weather; onDraw paints the cache bitmap instead
     * of the half-filled labels until the cached-weather callback clears it.
     */
    private boolean mLoadingCached;

    // Clock
    private long mLastClockUpdate;
    /**
     * Clock shared by the weather animations and the time-label refresh. It is paused for
     * cross-fades and on defocus, and resumed when a forecast is created or loaded or when a fade
     * ends.
     */
    private final AnimationClock mWeatherClock;

    // Animation
    private WeatherGroup mWeather;
    /**
     * mWeatherBackground holds the animation group and the data labels, and mForecastBackground
     * holds the three-day view. Both are null between removeWeatherAndForecastLayout and the next
     * createLayouts.
     */
    private Container mWeatherBackground;
    private Container mForecastBackground;
    /**
     * Back plate size after margins; set by createLayouts and used for every position in the tree
     * and when createAnimatedWeather rebuilds the plate.
     */
    private int mContentWidth, mContentHeight;
    private Container mContent;
    private Image mContentBackPlate;
    /**
     * Focus ring, created once in the constructor. It is re-attached to every new back plate or
     * setup screen, and its visibility follows view focus.
     */
    private NinePatchImage mHighlightImage;
    /**
     * Position of the highlight, captured right after it is attached to the back plate, so onDraw
     * can draw it over the cached bitmap once the tree is gone.
     */
    private float mHighlightImageX, mHighlightImageY;
    /**
     * Downward shift applied to the back plate, data container, forecast container and setup
     * screen; createLayouts traces a worked value.
     */
    private float mContentHeightOffset;

    private final AdvWidget mWidget;
    private final String mSharedPreferencesId;
    private final Context mContext;

    private Image mSetupBackground;
    /**
     * Guards createSetupLayout so onLayout builds the setup screen at most once, until
     * removeSetupLayout clears the flag.
     */
    private boolean mSetupLayoutCreated;

    // Weather data and labels
    private WeatherForecast mForecast;
    private WeatherLabel mRealFeelTemperature;
    private WeatherLabel mTemperature;
    private WeatherLabel mLocation;
    private WeatherLabel mTime;
    private Container mWeatherDataContainer;
    /**
     * Forecast-view temperatures stored as a max/min pair per day: indices 0 and 1 are for
     * tomorrow, 2 and 3 for the day after, 4 and 5 for the third day.
     */
    private final WeatherLabel[] mForecastTemperature = new WeatherLabel[6];
    private final WeatherLabel[] mForecastLabel = new WeatherLabel[3];
    private WeatherLabel mForecastLocation;
    /**
     * Last condition codes and temperatures written to the labels. The update methods compare
     * against these so icons and text are rebuilt only on change; clearForecastCondition fills
     * them with -500 to force a rewrite.
     */
    private final int[] mFrontForecast = new int[2];
    private final int[] mFrontForecastTemperature = new int[2];
    private final int[] mThreeDayForecast = new int[3];
    private final int[] mThreeDayTemperature = new int[6];
    /**
     * City text for both location labels, cut from the "city" preference before its first slash;
     * it stays empty while the preference has no slash after the first character.
     */
    private String mCity = "";
    /**
     * Weekday for which the forecast day labels were last written, in the forecast's time zone;
     * -500 forces the next updateDayLablesIfNeeded to rewrite them.
     */
    private int mLastDay;
    private final WeatherLabel[] mFrontForecastLabelTemperature = new WeatherLabel[2];
    /**
     * Time-zone ID built once from the forecast's GMT offset by getCalendar;
     * onWeatherUpdateFinished nulls it so a changed offset is picked up.
     */
    private String mTimeZone;
    private int mCurrentTestWeather = 0;

    // Widget state
    private static final int STATE_WEATHER_VIEW = 0;
    private static final int STATE_FORECAST_VIEW = 1;
    private static final int STATE_UPDATING_WEATHER = 2;
    private static final int STATE_SERVICE_NETWORK_ERROR = 3;
    private static final int STATE_ANIMATE_TO_FORECAST = 4;
    private static final int STATE_ANIMATE_TO_WEATHER = 5;
    private static final int STATE_SETUP_MODE = 6;
    /**
     * Every change of this value goes through setWidgetState, which ignores calls until the layout
     * exists.
     */
    private int mCurrentState = STATE_SETUP_MODE;
    /**
     * View to go back to after an update; onWeatherUpdating records the forecast view or the
     * weather view here, and updateCondition restores it.
     */
    private int mPreviousState = STATE_SETUP_MODE;
    /**
     * Held by setWidgetState and getWidgetState around every access to mCurrentState.
     */
    private final Object mStateLock = new Object();

    // Retry for failed weather updates
    private int mFailedDownloads = 0;
    /**
     * Created on the constructing thread, so the retry runnable runs on that thread's looper.
     */
    private final Handler mHandler = new Handler();

    // Weather loading image
    protected LoadingIndicator mLoadingIndicator;

    /**
     * Width limit for fitted text: 88 percent of the weather background width. The location,
     * welcome, hint and error labels shrink until they fit it.
     */
    private float mMaxLabelWidth;
    /**
     * Mirrors horizontal anchors and pivots and reverses the RealFeel text order for right-to-left
     * alphabets.
     */
    private final boolean mIsRtlLanguage;
    protected Scheduler mScheduler;

    /**
     * True from the end of createLayouts until onDefocus; setWidgetState, updateCondition and the
     * live drawing path all depend on it.
     */
    private boolean mLayoutCreated;
    private Container mNetworkError;
    private static String HIGHLIGHT_IMAGE = "TallModeHighLightImage";
    /**
     * Alpha of the destination screenshot during a fade, from 0 to 255; onDraw adds 30 per frame
     * and gives the source 255 minus this value.
     */
    private int mTransitionAlpha;
    /**
     * Read from the "showRealFeel" preference on each new layout; when false,
     * updateRealFeelTemperature blanks the label.
     */
    private boolean mDisplayRealFeel;

    /**
     * Posted by onWeatherNetworkError after a growing delay; it asks an existing forecast to fetch
     * again in the background and does nothing when there is no forecast.
     */
    private final Runnable mRetryUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mForecast != null) {
                mForecast.getWeatherSetAsync();
            }
        }
    };


    /**
     * Constructor for the Tall Weather Widget.
     *
     * @param widget the hosting widget.
     * @param sharedPreferencesId the shared preferences ID.
     */
    public TallWeatherWidgetView(final AdvWidget widget, final String sharedPreferencesId) {
        // The widget's context serves for the view, for resources, for preferences and for
        // starting activities.
        super(widget.getContext());
        mWidget = widget;
        mSharedPreferencesId = sharedPreferencesId;
        mContext = widget.getContext();
        mWeatherClock = new AnimationClock();
        mLastDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        mIsRtlLanguage = (BidiUtils.isRtlAlphabet(mContext));
        mScheduler = new Scheduler();

        // Query the screen resolution
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Utils.setupDensityEmulation(widget.getContext());
        // Overwrites the weekday just stored in mLastDay with -500, so the first updateViews
        // writes every icon and label.
        clearForecastCondition();
        // Focusable so key navigation can reach the widget: the focus listener toggles the
        // highlight and the key listener handles center and enter.
        setFocusable(true);
        setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // mHighlightImage is assigned at the end of the constructor; this listener only
                // runs on later focus changes, when the image exists.
                mHighlightImage.setVisible(hasFocus);
                postInvalidate();
            }
        });
        setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acts once per press, on key down. In setup mode it opens the location picker;
                // otherwise it opens the extended forecast URL in whichever view is shown.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mCurrentState == STATE_SETUP_MODE) {
                        launchSetUp(false);
                    } else {
                        try {
                            Intent viewIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse(mForecast.getExtendedForecastUrl()));
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(viewIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Log.d(TallWeatherWidgetView.class.getSimpleName(),
                                    "Could not find activity." + anfe);
                        }
                    }
                    // Both keys are reported as handled even when no activity could be found to
                    // view the URL.
                    handled = true;
                }
                return handled;
            }
        });
        mHighlightImage = new NinePatchImage(HIGHLIGHT_IMAGE,
                widget.getContext().getResources(), R.drawable.focus_highlight);
        mHighlightImage.setVisible(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The tree is built only on the first layout, or on the first layout after onDefocus
        // cleared mLayoutCreated; later layouts only check setup and the cache.
        super.onLayout(changed, left, top, right, bottom);
        if (!mLayoutCreated) {
            Utils.resetMemoryCounter();

            createLayouts();
            // When "settingsChanged" is true, createForecast builds a fresh forecast; the flag is
            // then cleared so a later layout takes the normal path.
            boolean settingsChanged = getSharedPreferences().getBoolean(
                    Settings.KEY_SETTINGS_CHANGED, false);
            mDisplayRealFeel = getSharedPreferences().getBoolean(
                    Settings.KEY_SHOW_REALFEEL, false);
            createForecast(settingsChanged);

            if (settingsChanged) {
                getSharedPreferences().edit().putBoolean(Settings.KEY_SETTINGS_CHANGED, false)
                        .apply();
                updateLocationAndTempLabel();
                // Shows the loading indicator at once and records the view to return to; the time
                // label stays hidden until onWeatherUpdateFinished shows it again.
                onWeatherUpdating(mForecast, false);

                mTime.setVisible(false);
            }
        }
        // Read after createForecast because it may have just stored setupDone as true; apply()
        // updates the in-memory preferences at once, so this read sees the new value and the setup
        // screen is not rebuilt.
        boolean setupDone = getSharedPreferences().getBoolean("setupDone", false);
        if (!mSetupLayoutCreated && !setupDone) {
            createSetupLayout();
        }

        if (!setupDone) {
            setWidgetState(STATE_SETUP_MODE);
        }

        // Only the first snapshot is made here; onDefocus rebuilds it before it discards the tree.
        if (mBitmapCache == null) {
            buildBitmapCache();
        }
    }

    /**
     * Creates the setup layout.
     */
    private void createSetupLayout() {
        Resources res = mContext.getResources();
        // Scale factor for this view size, used only for the back plate margin.
        float scale = Utils.getScaleFactor(res, getWidth(), getHeight());

        // The setup screen uses the same grey gradient plate as the main layout, without asking
        // for its margin rectangle.
        Bitmap backPlateBitmap = Elements.createBackPlate(mContext.getResources(),
                R.drawable.w_back_plate, R.drawable.w_back_plate_gradient_mask,
                mContentWidth, mContentHeight,
                0f, 0xBF464646, 0.98f, 0x5F464646, null);

        Image background = new Image(backPlateBitmap);
        background.setMargin(10.0f * scale);
        mSetupBackground = background;
        // Centred like the main back plate and shifted down by mContentHeightOffset; its children
        // are placed relative to this centre.
        mSetupBackground.setPosition(getWidth() / 2f, getHeight() / 2f + mContentHeightOffset);

        Image welcomeImage = new Image("WelcomeIcon",
                Utils.loadScaledBitmap(res, R.drawable.welcome_icon));
        // The welcome icon sits one sixth of the plate height above the centre and the welcome
        // text one eighth below it.
        welcomeImage.setPosition(0, -mSetupBackground.getHeight() / 6f);

        WeatherLabel setupWelcome = new WeatherLabel();
        setupWelcome.setPivotPoint(0.5f, 0.5f);
        setupWelcome.setPosition(0, mSetupBackground.getHeight() / 8f);

        mSetupBackground.addChild(welcomeImage);
        mSetupBackground.addChild(setupWelcome);

        String welcomeText = res.getString(R.string.welcome);
        float maxSize = mContext.getResources().getDimension(R.dimen.t_text_large);
        float minSize = mContext.getResources().getDimension(R.dimen.t_text_minimum);
        // The welcome text shrinks from the large size toward the minimum until it fits
        // mMaxLabelWidth.
        float textSize = Utils.getTextSizeToFit(welcomeText, maxSize, minSize, mMaxLabelWidth);
        setupWelcome.setTextSize(textSize);
        setupWelcome.setText(welcomeText);

        // The hint starts just below the welcome text, at its bottom edge plus 10 percent of its
        // height.
        createHintLabel(res, mSetupBackground, setupWelcome.getY(1f) + setupWelcome.getHeight()
                * 0.1f);
        // The highlight moves into the setup screen so focus shows here; createLayouts attaches it
        // to the new back plate again.
        mSetupBackground.addChild(mHighlightImage);
        // Stays hidden until setWidgetState enters setup mode.
        mSetupBackground.setVisible(false);
        mSetupLayoutCreated = true;
    }

    /**
     * Creates the hint label. If the text does not fit on one line it is split
     * at the space closest to its middle.
     *
     * @param res the resource.
     * @param parent the parent component.
     * @param topYPosition the top Y position.
     */
    private void createHintLabel(Resources res, Component parent, float topYPosition) {
        // Picks one line at the fitted size, or two lines when one line would need text smaller
        // than t_text_minimum.
        String setupText = res.getString(R.string.tap_to_setup);
        float maxSize = mContext.getResources().getDimension(R.dimen.t_text_small);
        float minSize = mContext.getResources().getDimension(R.dimen.t_text_minimum);
        // Measured with a floor of 1 instead of minSize, so a result below minSize shows that a
        // single line would have to shrink too far; that triggers the two-line split.
        float suggestSize = Utils.getTextSizeToFit(setupText, maxSize, 1f, mMaxLabelWidth);
        if (suggestSize < minSize) {
            int middleOfText = setupText.length() / 2;
            // A trailing space is added to odd lengths so the text has an even length and the
            // outward search covers both halves equally.
            if (middleOfText * 2 != setupText.length()) {
                setupText = setupText.concat(" ");
            }
            int cutPosition = middleOfText;
            // Searches outward from the middle, checking one step right and then one step left at
            // each distance, and cuts at the first space found. Example: "Tap to set up" (13
            // chars) becomes 14 with middle 6; index 7 is 's' and index 6 is a space, giving "Tap
            // to" and "set up". With no space, the cut falls at the middle.
            for (int i = 0; i < middleOfText; i++) {
                if (middleOfText + 1 + i < setupText.length()
                        && setupText.charAt(middleOfText + 1 + i) == ' ') {
                    cutPosition = middleOfText + 1 + i;
                    break;
                } else if (setupText.charAt(middleOfText - i) == ' ') {
                    cutPosition = middleOfText - i;
                    break;
                }
            }
            String text1 = setupText.substring(0, cutPosition).trim();
            String text2 = setupText.substring(cutPosition).trim();
            float textSize1 = Utils
                    .getTextSizeToFit(text1, maxSize, minSize, mMaxLabelWidth);
            float textSize2 = Utils
                    .getTextSizeToFit(text2, maxSize, minSize, mMaxLabelWidth);
            // Both lines take the smaller of the two fitted sizes so they look alike.
            textSize1 = textSize1 < textSize2 ? textSize1 : textSize2;

            WeatherLabel setupLabelFirstLine = new WeatherLabel();
            setupLabelFirstLine.setPivotPoint(0.5f, 0.5f);
            setupLabelFirstLine.setPosition(0, topYPosition, 0.5f, 0);
            setupLabelFirstLine.setTextSize(textSize1);
            setupLabelFirstLine.setText(text1);

            WeatherLabel setupLabelSecondLine = new WeatherLabel();
            setupLabelSecondLine.setPivotPoint(0.5f, 0.5f);
            // The second line starts at the bottom edge of the first.
            setupLabelSecondLine.setPosition(0, setupLabelFirstLine.getY(1f), 0.5f, 0);
            setupLabelSecondLine.setTextSize(textSize1);
            setupLabelSecondLine.setText(text2);

            parent.addChild(setupLabelFirstLine);
            parent.addChild(setupLabelSecondLine);
        } else {
            WeatherLabel setupLabel = new WeatherLabel();
            setupLabel.setPivotPoint(0.5f, 0.5f);
            setupLabel.setPosition(0, topYPosition, 0.5f, 0);
            setupLabel.setTextSize(suggestSize);
            setupLabel.setText(setupText);
            parent.addChild(setupLabel);
        }
    }

    /**
     * Removes the weather and forecast layout.
     */
    private void removeWeatherAndForecastLayout() {
        // Does nothing if the tree was never built; onDefocus resets mLayoutCreated itself.
        if (mLayoutCreated) {
            // Hidden first so the overridden setVisible drops the welcome bitmap before the
            // descendants are cleared.
            mNetworkError.setVisible(false);
            mContent.clearAllDescendants();
            mContent = null;
            mWeatherBackground = null;
            mWeatherDataContainer = null;
            mWeather = null;
            mForecastBackground = null;
        }
    }

    /**
     * Removes the setup layout.
     */
    private void removeSetupLayout() {
        // Recycles the generated plate bitmap because the setup screen is always rebuilt from
        // scratch; the welcome icon goes with the cleared descendants.
        if (mSetupBackground != null) {
            mSetupBackground.clearAllDescendants();
            Bitmap bitmap = mSetupBackground.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
            mSetupBackground = null;
            mSetupLayoutCreated = false;
        }
    }

    /**
     * Launches the setup activity.
     *
     * @param relaunch <code>true</code> to open the configuration if a location
     *            is already set up.
     */
    private void launchSetUp(boolean relaunch) {
        SharedPreferences prefs = getSharedPreferences();
        // With relaunch (the settings icon) and a saved location, the main configuration opens; in
        // every other case, including taps in setup mode, the location picker opens. Both are
        // given this widget, by preferences id or widget id, so they write the file this view reads.
        if (Settings.isLocationValid(prefs) && relaunch) {
            Intent intent = new Intent(mContext, MainConfigurationActivity.class);
            intent.putExtra(MainConfigurationActivity.INTENT_SHARED_PREFERENCES,
                    mSharedPreferencesId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mWidget.getActivity().startActivity(intent);

        } else {
            Intent intent = new Intent(mContext, LocationActivity.class);
            intent.putExtra("WidgetId", mWidget.getId().toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mWidget.getActivity().startActivity(intent);
        }
    }

    /**
     * Gets the SharedPreferences for the widget.
     *
     * @return The SharedPreferences for the widget.
     */
    private SharedPreferences getSharedPreferences() {
        // Opened on every call with MODE_MULTI_PROCESS, so values written by the configuration
        // activities are reloaded when the file changed on disk.
        return mContext.getSharedPreferences(mSharedPreferencesId,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Creates the widget layout.
     * <p>
     * mContent is the top level container and holds the back plate, the
     * weather background, the network error view, the forecast background and
     * the loading indicator. The weather background holds the weather
     * animation and the weather data container with the labels and icons of
     * the weather view. The forecast background holds the labels and icons of
     * the three day forecast view.
     */
    private void createLayouts() {
        // Measure the widget
        Resources res = mContext.getResources();
        float scale = Utils.getScaleFactor(res, getWidth(), getHeight());
        int widgetMargin = res.getDimensionPixelSize(R.dimen.w_widget_margin);
        int contentWidth = getWidth();
        int contentHeight = getHeight();
        // Worked example: a 400x500 view with a 10 px margin gives 380x430 content (500 - 20 -
        // 50), and mContentHeightOffset is (500 - 430) / 2 - 10 = 25 px down.
        mContentWidth = (int)(contentWidth - widgetMargin * 2);
        mContentHeight = (int)(contentHeight - widgetMargin * 2 - (contentHeight * 0.1f));

        mContentHeightOffset = (contentHeight - mContentHeight) / 2f - widgetMargin;

        // Create the back plate
        Rect contentMargin = new Rect();
        // contentMargin is filled by createBackPlate and applied to the plate image, so the
        // plate's inner size, used for the highlight, leaves that margin out.
        Bitmap backPlateBitmap = Elements.createBackPlate(mContext.getResources(),
                R.drawable.w_back_plate, R.drawable.w_back_plate_gradient_mask,
                mContentWidth, mContentHeight,
                0f, 0xBF464646, 0.98f, 0x5F464646,
                contentMargin);

        mContent = new Container(getWidth(), getHeight());
        mContentBackPlate = new Image(backPlateBitmap);
        mContentBackPlate.setMargin(contentMargin);
        mContentBackPlate.setPosition(0, mContentHeightOffset);

        // mContent is centred in the view and its children are offsets from this centre; the hit
        // tests add mContent's position back to compare with touch coordinates.
        mContent.setPosition(getWidth() / 2f, getHeight() / 2f);
        mContent.addChild(mContentBackPlate);
        mHighlightImage
                .setContentSize(mContentBackPlate.getInnerWidth() - HIGHLIGHT_INSET,
                        mContentBackPlate.getInnerHeight() - HIGHLIGHT_INSET);
        mContentBackPlate.addChild(mHighlightImage);
        // Captured while the highlight is attached to the plate, for drawing over the cache after
        // the tree is removed.
        mHighlightImageX = mHighlightImage.getOriginX() + mHighlightImage.getX();
        mHighlightImageY = mHighlightImage.getOriginY() + mHighlightImage.getY();

        // Weather background.
        // Parent container of the weather animation and the weather data.
        Container c = new Container(mContent.getWidth(), mContent.getHeight());
        c.setMargin(10.0f * scale);
        mWeatherBackground = c;
        mMaxLabelWidth = mWeatherBackground.getWidth() * 0.88f;

        // Weather data container.
        // Holds the location, time, temperatures, front forecast and the
        // divider line.
        mWeatherDataContainer = new Container(mContentWidth, mContentHeight);
        mWeatherDataContainer.setPosition(0, mContentHeightOffset);

        // Create the static icons and labels
        Bitmap iconEmpty = BitmapFactory.decodeResource(res, R.drawable.icon_empty);
        Image[] frontForecastIcon = new Image[2];
        // Front forecast rows and columns are fractions of the data container: labels 33 percent
        // and icons 42 percent of the height below the centre, columns 29 percent of the width to
        // each side. With 430 px the labels land at about 142 px and the icons at about 181 px.
        float forecastFirstRowPos = 0.330f * mWeatherDataContainer.getHeight();
        float forecastSecondRowPos = 0.420f * mWeatherDataContainer.getHeight();
        float forecastTempOffset = 0.010f * mWeatherDataContainer.getHeight();
        float forcastColumn = 0.29f * mWeatherDataContainer.getWidth();
        // Negating the column puts today on the right and tonight on the left for right-to-left
        // text.
        if (mIsRtlLanguage) {
            forcastColumn = -forcastColumn;
        }

        frontForecastIcon[0] = new Image("MainDayForecastIcon", Utils.rescaleBitmapIfNeeded(
                iconEmpty, 1.0f, 1.0f));
        frontForecastIcon[0].setPosition(-forcastColumn, forecastSecondRowPos);
        frontForecastIcon[1] = new Image("MainNightForecastIcon", Utils.rescaleBitmapIfNeeded(
                iconEmpty, 1.0f, 1.0f));
        frontForecastIcon[1].setPosition(forcastColumn, forecastSecondRowPos);

        mLocation = new WeatherLabel();
        mLocation.setTextSize(res, R.dimen.t_text_large);
        mLocation.setText("");

        mLocation.setPosition(0, 0.12f * mWeatherDataContainer.getHeight());

        mTime = new WeatherLabel();
        mTime.setTextSize(res, R.dimen.t_text_small);
        mTime.setPosition(0, 0.24f * mWeatherDataContainer.getHeight());

        // Set one second back so the time label is written on the first draw after the clock
        // advances.
        mLastClockUpdate = mWeatherClock.getTime() - 1000;

        // Temperature labels
        mTemperature = new WeatherLabel();
        mTemperature.setTextSize(res, R.dimen.t_text_huge);
        mTemperature.setPosition(10.0f * scale, -0.055f * mWeatherDataContainer.getHeight());

        mRealFeelTemperature = new WeatherLabel();
        mRealFeelTemperature.setTextSize(res, R.dimen.t_text_small);
        mRealFeelTemperature.setPosition(0, -0.1975f * mWeatherDataContainer
                .getHeight());

        WeatherLabel[] frontForecastLabel = new WeatherLabel[2];
        frontForecastLabel[0] = new WeatherLabel();
        frontForecastLabel[0].setPosition(-forcastColumn, forecastFirstRowPos);
        frontForecastLabel[0].setTextSize(res, R.dimen.t_text_small);
        frontForecastLabel[0].setText(res.getString(R.string.today));

        frontForecastLabel[1] = new WeatherLabel();
        frontForecastLabel[1].setPosition(forcastColumn, forecastFirstRowPos);
        frontForecastLabel[1].setTextSize(res, R.dimen.t_text_small);
        frontForecastLabel[1].setText(res.getString(R.string.tonight));

        // Horizontal divider
        Image horizontalDivider = new Image("MainHorizontalDivider", BitmapFactory.decodeResource(
                res, R.drawable.divider_horizontal));
        horizontalDivider.setPosition(0, 0.28f * mWeatherDataContainer.getHeight());

        mFrontForecastLabelTemperature[0] = new WeatherLabel();
        mFrontForecastLabelTemperature[0].setPosition(0, forecastFirstRowPos + forecastTempOffset);
        mFrontForecastLabelTemperature[0].setTextSize(res, R.dimen.t_text_medium);

        mFrontForecastLabelTemperature[1] = new WeatherLabel();
        mFrontForecastLabelTemperature[1]
                .setPosition(0, forecastSecondRowPos + forecastTempOffset);
        mFrontForecastLabelTemperature[1].setTextSize(res, R.dimen.t_text_medium);
        // Tonight's temperature uses the dimmer blue-grey that also marks the minimum temperatures
        // in the forecast view.
        mFrontForecastLabelTemperature[1].setTextColor(0xFF919BAA);

        mContent.addChild(mWeatherBackground);
        mWeather = new WeatherGroup();
        mWeather.setClock(mWeatherClock);
        mWeatherBackground.addChild(mWeather);

        mWeatherBackground.addChild(mWeatherDataContainer);
        mWeatherDataContainer.addChild(horizontalDivider);
        mWeatherDataContainer.addChild(mLocation);
        mWeatherDataContainer.addChild(mTime);
        mWeatherDataContainer.addChild(mTemperature);
        mWeatherDataContainer.addChild(mRealFeelTemperature);
        mWeatherDataContainer.addChild(frontForecastLabel[0]);
        mWeatherDataContainer.addChild(frontForecastLabel[1]);
        mWeatherDataContainer.addChild(frontForecastIcon[0]);
        mWeatherDataContainer.addChild(frontForecastIcon[1]);
        mWeatherDataContainer.addChild(mFrontForecastLabelTemperature[0]);
        mWeatherDataContainer.addChild(mFrontForecastLabelTemperature[1]);

        // The welcome icon starts without a bitmap; the error container's setVisible finds it by
        // the id "Welcome".
        Image welcomeImage = new Image();
        welcomeImage.setPosition(0, -mContent.getHeight() / 6f);
        welcomeImage.setId("Welcome");

        // Weather update error; the welcome icon is only loaded while shown
        mNetworkError = new Container(mContent.getWidth(), mContent.getHeight()) {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                Component component = mContent.findById("Welcome");

                if (component != null) {
                    if (visible) {
                        Bitmap welcome = Utils.loadScaledBitmap(res, R.drawable.welcome_icon);
                        ((Image)component).setBitmap(welcome);
                    } else {
                        ((Image)component).setBitmap(null);
                    }
                }
            }
        };

        WeatherLabel networkErrorLabel = new WeatherLabel();
        // The error text is placed two thirds of the weather background's height below its top
        // edge.
        networkErrorLabel.setPosition(0, mWeatherBackground.getY(0f)
                + mWeatherBackground.getHeight() * 2f / 3f);
        float maxSize = mContext.getResources().getDimension(R.dimen.t_text_medium);
        float minSize = mContext.getResources().getDimension(R.dimen.t_text_minimum);
        float textSize = Utils.getTextSizeToFit(res.getString(R.string.update_failed), maxSize, minSize,
                mMaxLabelWidth);
        networkErrorLabel.setTextSize(textSize);
        networkErrorLabel.setText(res.getString(R.string.update_failed));
        mNetworkError.addChild(networkErrorLabel);
        mNetworkError.addChild(welcomeImage);
        mContent.addChild(mNetworkError);
        mNetworkError.setVisible(false);

        // Forecast
        c = new Container(mContent.getWidth(), mContent.getHeight());
        c.setMargin(10.0f * scale);
        mForecastBackground = c;
        // Hidden at first; setWidgetState shows it for the forecast view.
        mForecastBackground.setVisible(false);

        // Create the 3 day forecast labels and icons
        Image[] forecastDividers = new Image[4];
        Image[] forecastBigIcon = new Image[3];

        for (int i = 0; i < forecastDividers.length; i++) {
            forecastDividers[i] = new Image(BitmapFactory.decodeResource(res,
                    R.drawable.divider_horizontal));
        }
        // Dividers at -29, -8, 13 and 34 percent of the content height are 21 percent apart. They
        // bracket three day rows whose names and icons sit midway, at -18.5, 2.5 and 23.5 percent.
        forecastDividers[0].setPosition(0, mContentHeight * -0.290f);
        forecastDividers[1].setPosition(0, mContentHeight * -0.080f);
        forecastDividers[2].setPosition(0, mContentHeight * 0.130f);
        forecastDividers[3].setPosition(0, mContentHeight * 0.340f);

        Image settings = new Image("Settings",
                BitmapFactory.decodeResource(res, R.drawable.settings));

        // Settings sits on the trailing side with its pivot on the outer edge, pushed 8 percent of
        // its own width past the anchor; the location label mirrors it on the leading side. Both
        // are on the title row at -39.5 percent.
        if (mIsRtlLanguage) {
            settings.setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET - settings.getWidth()
                    * 0.08f, -mContentHeight * 0.395f, 0f, 0.5f);
        } else {
            settings.setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET + settings.getWidth()
                    * 0.08f, -mContentHeight * 0.395f, 1f, 0.5f);
        }

        mForecastLocation = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastLocation.setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    -mContentHeight * 0.395f, 1f, 0.5f);
        } else {
            mForecastLocation.setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    -mContentHeight * 0.395f, 0f, 0.5f);
        }
        maxSize = mContext.getResources().getDimension(R.dimen.t_text_medium_large);
        // Sized first for the "forecast" string at 71 percent of the label width limit;
        // updateLocationAndTempLabel sizes it again for the city.
        textSize = Utils.getTextSizeToFit(res.getString(R.string.forecast), maxSize, minSize,
                mMaxLabelWidth * 0.71f);
        mForecastLocation.setTextSize(textSize);

        mForecastLabel[0] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastLabel[0].setPivotPoint(1f, 0.5f);
            mForecastLabel[0].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET, mContentHeight
                    * -0.1850f);
        } else {
            // Day names pivot on the leading edge so they grow inward from the anchor; the
            // temperatures use the opposite pivot on the trailing side.
            mForecastLabel[0].setPivotPoint(0f, 0.5f);
            mForecastLabel[0].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * -0.1850f);
        }
        mForecastLabel[0].setTextSize(res, R.dimen.t_text_medium);
        // getShortDay(1) to getShortDay(3) name tomorrow and the two days after it.
        mForecastLabel[0].setText(getShortDay(1));

        mForecastLabel[1] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastLabel[1].setPivotPoint(1f, 0.5f);
            mForecastLabel[1].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET, mContentHeight
                    * 0.024999991f);
        } else {
            mForecastLabel[1].setPivotPoint(0f, 0.5f);
            mForecastLabel[1].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET, mContentHeight
                    * 0.024999991f);
        }
        mForecastLabel[1].setTextSize(res, R.dimen.t_text_medium);
        mForecastLabel[1].setText(getShortDay(2));

        mForecastLabel[2] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastLabel[2].setPivotPoint(1f, 0.5f);
            mForecastLabel[2].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET, mContentHeight
                    * 0.23499998f);
        } else {
            mForecastLabel[2].setPivotPoint(0f, 0.5f);
            mForecastLabel[2].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET, mContentHeight
                    * 0.23499998f);
        }
        mForecastLabel[2].setTextSize(res, R.dimen.t_text_medium);
        mForecastLabel[2].setText(getShortDay(3));

        // First Day Temperature
        mForecastTemperature[0] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[0].setPivotPoint(0f, 0.5f);
            mForecastTemperature[0].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * -0.22f);
        } else {
            mForecastTemperature[0].setPivotPoint(1f, 0.5f);
            mForecastTemperature[0].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * -0.22f);
        }
        mForecastTemperature[0].setTextSize(res, R.dimen.t_text_medium);

        mForecastTemperature[1] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[1].setPivotPoint(0f, 0.5f);
            mForecastTemperature[1].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * -0.136f);
        } else {
            mForecastTemperature[1].setPivotPoint(1f, 0.5f);
            mForecastTemperature[1].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * -0.136f);
        }
        mForecastTemperature[1].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[1].setTextColor(0xFF919BAA);

        // Second Day Temperature
        mForecastTemperature[2] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[2].setPivotPoint(0f, 0.5f);
            mForecastTemperature[2].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * -0.010000005f);
        } else {
            mForecastTemperature[2].setPivotPoint(1f, 0.5f);
            mForecastTemperature[2].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * -0.010000005f);
        }
        mForecastTemperature[2].setTextSize(res, R.dimen.t_text_medium);

        mForecastTemperature[3] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[3].setPivotPoint(0f, 0.5f);
            mForecastTemperature[3].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * 0.07399999f);
        } else {
            mForecastTemperature[3].setPivotPoint(1f, 0.5f);
            mForecastTemperature[3].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * 0.07399999f);
        }
        mForecastTemperature[3].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[3].setTextColor(0xFF919BAA);

        // Third Day Temperature
        mForecastTemperature[4] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[4].setPivotPoint(0f, 0.5f);
            mForecastTemperature[4].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * 0.19999999f);
        } else {
            mForecastTemperature[4].setPivotPoint(1f, 0.5f);
            mForecastTemperature[4].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * 0.19999999f);
        }
        mForecastTemperature[4].setTextSize(res, R.dimen.t_text_medium);

        mForecastTemperature[5] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[5].setPivotPoint(0f, 0.5f);
            mForecastTemperature[5].setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * 0.28399998f);
        } else {
            mForecastTemperature[5].setPivotPoint(1f, 0.5f);
            mForecastTemperature[5].setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET,
                    mContentHeight * 0.28399998f);
        }
        mForecastTemperature[5].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[5].setTextColor(0xFF919BAA);

        // The big icons are centred on the same three rows as the day names.
        forecastBigIcon[0] = new Image("ForecastIcon0", Utils.rescaleBitmapIfNeeded(iconEmpty,
                1.0f, 1.0f));
        forecastBigIcon[0].setPosition(0, mContentHeight * -0.1850f);

        forecastBigIcon[1] = new Image("ForecastIcon1", Utils.rescaleBitmapIfNeeded(iconEmpty,
                1.0f, 1.0f));
        forecastBigIcon[1].setPosition(0, mContentHeight * 0.024999991f);

        forecastBigIcon[2] = new Image("ForecastIcon2", Utils.rescaleBitmapIfNeeded(iconEmpty,
                1.0f, 1.0f));
        forecastBigIcon[2].setPosition(0, mContentHeight * 0.23499998f);

        Image accuWeatherLogo = new Image("AccuWeatherLogo", BitmapFactory.decodeResource(res,
                R.drawable.accuweather_logotype_color));
        // The logo sits 42 percent below the centre; isClickOnAccuWeatherLogo tests a band around
        // it.
        accuWeatherLogo.setPosition(0, mContentHeight * 0.42000002f);

        mContent.addChild(mForecastBackground);
        // Shifted down like the data container so both views line up in the cross-fade.
        mForecastBackground.setPosition(0, mContentHeightOffset);
        for (int i = 0; i < forecastDividers.length; i++) {
            mForecastBackground.addChild(forecastDividers[i]);
        }
        mForecastBackground.addChild(mForecastLocation);
        mForecastBackground.addChild(settings);
        for (int i = 0; i < mForecastLabel.length; i++) {
            mForecastBackground.addChild(mForecastLabel[i]);
        }

        for (int i = 0; i < mForecastTemperature.length; i++) {
            mForecastBackground.addChild(mForecastTemperature[i]);
        }

        for (int i = 0; i < forecastBigIcon.length; i++) {
            mForecastBackground.addChild(forecastBigIcon[i]);
        }
        mForecastBackground.addChild(accuWeatherLogo);

        // The spinner invalidates the whole view on each update, so it keeps moving between the
        // timed redraws.
        mLoadingIndicator = new LoadingIndicator(mContext.getResources(),
                R.drawable.spinner_black_48) {
            @Override
            public void update(long time) {
                super.update(time);
                TallWeatherWidgetView.this.invalidate();
            }
        };

        // SCREEN transfer mode blends the spinner with the pixels beneath it.
        mLoadingIndicator.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        mContent.addChild(mLoadingIndicator);
        mLoadingIndicator.layoutInside(mWeatherBackground, 0.5f, 0.2f, 0.5f, 0);
        // Set last: setWidgetState, updateCondition and onDraw ignore the tree until it is
        // complete.
        mLayoutCreated = true;
    }

    /**
     * Creates the weather forecast if needed, or reloads the weather of an
     * existing one.
     *
     * @param reloadLocation <code>true</code> if the settings changed,
     *            <code>false</code> otherwise.
     */
    private void createForecast(boolean reloadLocation) {
        // Settings path: whenever a location is saved it builds a new forecast that updates at
        // once, even when one exists, and marks setup as done so onLayout skips the setup screen.
        if (reloadLocation) {
            SharedPreferences prefs = getSharedPreferences();
            String city = prefs.getString(Settings.KEY_CITY, null);
            if (Settings.isLocationValid(prefs)) {
                prefs.edit().putBoolean("setupDone", true).apply();
                removeSetupLayout();
                // For "Paris /FR" the slash is at index 6 and substring(0, 5) gives "Paris",
                // leaving out the character before the slash; a city with no slash after the first
                // character keeps the earlier mCity.
                if (city != null && city.length() > 1 && city.indexOf('/') > 0) {
                    int index = city.indexOf('/');
                    mCity = city.substring(0, index - 1);
                }
                mForecast = new WeatherForecast(mContext, mWidget.getId(), this);
                mForecast.updateWeather();
            }
            // The clock resumes even when no location is saved yet.
            if (mWeatherClock != null) {
                mWeatherClock.resumeTime();
            }

        } else {

            SharedPreferences prefs = getSharedPreferences();
            // The normal path chooses by the state left over: setup mode, no forecast yet, error
            // screen, or a forecast already shown.
            switch (getWidgetState()) {
            case STATE_SETUP_MODE:
                String city = prefs.getString(Settings.KEY_CITY, null);
                // A forecast is created only once a location is saved; until then the setup screen
                // stays.
                if (Settings.isLocationValid(prefs)) {
                    prefs.edit().putBoolean("setupDone", true).apply();

                    removeSetupLayout();
                    if (mForecast == null) {
                        if (city != null && city.length() > 1 && city.indexOf('/') > 0) {
                            int index = city.indexOf('/');
                            mCity = city.substring(0, index - 1);
                        }
                        mForecast = new WeatherForecast(mContext, mWidget.getId(), this);
                        mForecast.loadCachedWeather(null);
                    }
                }
                if (mWeatherClock != null) {
                    mWeatherClock.resumeTime();
                }
                break;
            default:
                // First layout once setup is done: creating the forecast starts the listener
                // callbacks that move the state on.
                if (mForecast == null) {
                    String cityStr = prefs.getString(Settings.KEY_CITY, null);
                    if (cityStr != null && cityStr.length() > 1 && cityStr.indexOf('/') > 0) {
                        int index = cityStr.indexOf('/');
                        mCity = cityStr.substring(0, index - 1);
                    }
                    mForecast = new WeatherForecast(mContext, mWidget.getId(), this);
                    mForecast.loadCachedWeather(null);

                    if (mWeatherClock != null) {
                        mWeatherClock.resumeTime();
                    }
                } else if (getWidgetState() == STATE_SERVICE_NETWORK_ERROR) {
                    // Rebuilding the layout while the error screen shows starts a new background
                    // fetch.
                    mForecast.getWeatherSetAsync();

                    if (mWeatherClock != null) {
                        mWeatherClock.resumeTime();
                    }
                } else {
                    // With data already present, the new labels are filled from cached weather;
                    // meanwhile onDraw paints mBitmapCache, and the callback clears the flag,
                    // resumes the clock and redraws.
                    mLoadingCached = true;
                    mForecast.loadCachedWeather(new WeatherForecast.CachedWeatherListener() {

                        @Override
                        public void onCachedWeatherUpdateDone() {
                            mLoadingCached = false;
                            mWeatherClock.resumeTime();
                            postInvalidate();
                        }

                    });
                }
                break;
            }
        }
    }

    /**
     * Check if user tap on AccuWeather logo.
     *
     * @param event Motion event.
     * @return true if user tap on the logo, false if not.
     */
    private boolean isClickOnAccuWeatherLogo(MotionEvent event) {
        // Tests only y: a tap across the full width counts if it falls within 40 scaled pixels
        // above or below the logo. Adding mContent.getY() turns the logo's position into view
        // coordinates.
        Component accuWeatherLogo = mForecastBackground.findById("AccuWeatherLogo");
        float scale = Utils.getCurrentScaleFactor();
        float margin = 40f * scale;

        float logoTop = (mContent.getY() + accuWeatherLogo.getY());
        float logoBottom = logoTop + accuWeatherLogo.getHeight();

        return (event.getY() > logoTop - margin && event.getY() < logoBottom + margin);
    }

    /**
     * Check if user tap on Front forecast.
     *
     * @param event Motion event.
     * @return true if user tap the Front forecast, false if not.
     */
    private boolean isClickOnFrontForecast(MotionEvent event) {
        // Hit band from the divider's bottom edge down to the data container's inner bottom, the
        // part holding today's and tonight's forecasts; x is not tested.
        Component divider = mWeatherDataContainer.findById("MainHorizontalDivider");

        return (event.getY() > divider.getY(1f) + mContent.getY()
                && event.getY() < mWeatherDataContainer.getInnerY(1f)
                + mContent.getY());
    }

    /**
     * Check if user tap on Setting icon.
     *
     * @param event Motion event.
     * @return true if user tap the setting icon, false if not.
     */
    private boolean isClickOnSettings(MotionEvent event) {
        // Hit box is the settings icon's bounds grown by 20 scaled pixels on every side, moved
        // into view coordinates by mContent's position.
        Component settings = mForecastBackground.findById("Settings");
        float scale = Utils.getCurrentScaleFactor();
        float margin = 20f * scale;
        float settingsLeft = mContent.getX() + settings.getX(0f);
        float settingsRight = mContent.getX() + settings.getX(1f);
        float settingsTop = mContent.getY() + settings.getY(0f);
        float settingsBottom = mContent.getY() + settings.getY(1f);
        return (event.getX() > settingsLeft - margin && event.getX() < settingsRight + margin
                && event.getY() > settingsTop - margin && event.getY() < settingsBottom + margin);
    }

    /**
     * Handle touch events from the widget.
     *
     * @param event The MotionEvent object
     * @return <code>true</code> if the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only on ACTION_UP, but returns true for every event so the rest of each gesture
        // keeps coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mLayoutCreated && mLayoutCreated) {
                // Taps while updating, on the error screen or during a fade fall to default and do
                // nothing.
                switch (getWidgetState()) {
                case STATE_SETUP_MODE:
                    launchSetUp(false);
                    break;
                case STATE_FORECAST_VIEW:
                    // Check if the user tapped the AccuWeather logo
                    if (isClickOnAccuWeatherLogo(event)) {
                        try {
                            Intent viewIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse(mForecast.getExtendedForecastUrl()));
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(viewIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Log.d(TallWeatherWidgetView.class.getSimpleName(),
                                    "Could not find activity." + anfe);
                        }
                    } else if (isClickOnSettings(event)) {
                        launchSetUp(true);
                    } else {
                        switchAnimateState();
                    }
                    break;
                case STATE_WEATHER_VIEW:
                    // A tap on today's and tonight's forecasts opens the current-conditions URL; a
                    // tap anywhere else flips to the forecast view.
                    if (isClickOnFrontForecast(event)) {
                        try {
                            Intent viewIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse(mForecast.getCurrentUrl()));
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(viewIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Log.d(TallWeatherWidgetView.class.getSimpleName(),
                                    "Could not find activity." + anfe);
                        }
                    } else {
                        switchAnimateState();
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Starts the cross-fade between the weather view and the forecast view.
     */
    private void switchAnimateState() {
        // Freezes the animations for the fade. The screenshots are taken before the state changes
        // because createScreenshots picks the direction from the current state. setWidgetState
        // resumes the clock when the fade ends.
        mWeatherClock.pauseTime();
        createScreenshots();

        if (getWidgetState() == STATE_FORECAST_VIEW) {
            setWidgetState(STATE_ANIMATE_TO_WEATHER);
        } else {
            setWidgetState(STATE_ANIMATE_TO_FORECAST);
        }
        // The fade starts fully on the source image; onDraw advances it.
        mTransitionAlpha = 0;
    }

    /**
     * Build Bitmap cache.
     *
     * @return the Bitmap cached.
     */
    public Bitmap buildBitmapCache() {
        // Before the first layout the size is zero; then nothing is drawn and the existing cache,
        // possibly null, is returned.
        int width = getWidth();
        int height = getHeight();
        if (width != 0 && height != 0) {
            // Reallocated only when the size changed; otherwise erased to transparent so old
            // pixels do not show through the new frame.
            if (mBitmapCache == null || mBitmapCache.getWidth() != width
                    || mBitmapCache.getHeight() != height) {
                mBitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mCacheCanvas = new Canvas(mBitmapCache);
            } else {
                mBitmapCache.eraseColor(0);
            }
            // Drawing goes through onDraw with this flag set, so the cache gets the live tree
            // without the highlight. As a side effect it schedules another redraw and moves a
            // running fade one step.
            mBuildingBitmapCache = true;
            draw(mCacheCanvas);
            mBuildingBitmapCache = false;
        }
        return mBitmapCache;
    }

    /**
     * Called when the widget gains focus.
     */
    @Override
    public void onFocus() {
        // The layout pass rebuilds the tree in onLayout, because onDefocus cleared mLayoutCreated.
        requestLayout();
    }

    /**
     * Called when the widget loses focus.
     */
    @Override
    public void onDefocus() {
        // Order matters: the cache must be drawn while the tree still exists, because after
        // removal onDraw paints only the cache. clearForecastCondition makes the next tree get all
        // labels written.
        mWeatherClock.pauseTime();
        buildBitmapCache();
        removeWeatherAndForecastLayout();
        removeSetupLayout();
        clearForecastCondition();
        mLayoutCreated = false;
    }

    /**
     * Called when the widget goes to the background.
     */
    @Override
    public void onPause() {
    }

    /**
     * Called when the widget comes to the foreground.
     */
    @Override
    public void onResume() {
    }

    /**
     * Called when the widget will be drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The live tree is drawn when it exists and no cached load is pending, or always while the
        // cache is being built; otherwise the snapshot is drawn.
        if ((mLayoutCreated && !mLoadingCached) || mBuildingBitmapCache) {
            boolean highlight = false;
            if (mBuildingBitmapCache) {
                highlight = mHighlightImage.isVisible();
                mHighlightImage.setVisible(false);
            }

            int state = getWidgetState();
            int waitTime;
            if (state == STATE_ANIMATE_TO_FORECAST || state == STATE_ANIMATE_TO_WEATHER) {
                // At 30 per frame the alpha reaches 270 on the ninth frame and is clamped to 255,
                // so a fade lasts nine frames, about 300 ms at 33 ms each.
                mTransitionAlpha += 30;
                mSrcScreenshot.setAlpha(255 - mTransitionAlpha);
                mDestScreenshot.setAlpha(mTransitionAlpha);
                if (mTransitionAlpha >= 255) {
                    mTransitionAlpha = 255;
                    // Entering the final view through setWidgetState removes the screenshots and
                    // shows the target container.
                    if (getWidgetState() == STATE_ANIMATE_TO_FORECAST) {
                        setWidgetState(STATE_FORECAST_VIEW);
                    } else {
                        setWidgetState(STATE_WEATHER_VIEW);
                    }
                }
                waitTime = 33; // About 30 fps.
            } else if (mForecast != null
                    && mForecast.getCurrentCondition() == WeatherForecast.FOG) {
                // Condition 11, which createAnimatedWeather shows as fog, redraws every 50 ms; all
                // other steady states every 83 ms.
                waitTime = 50; // About 20 fps.
            } else {
                waitTime = 83; // About 12 fps.
            }

            // Each draw schedules the next one, so the view keeps redrawing on this loop as long
            // as it is drawn.
            postInvalidateDelayed(waitTime);

            // The forecast is polled for a needed update once per frame.
            if (mForecast != null && mForecast.isUpdateNeeded()) {
                mForecast.updateWeather();
            }

            if (mLayoutCreated) {
                // The time label is written at most once per clock second.
                if (mWeatherClock.getTime() > mLastClockUpdate + 1000) {
                    updateTimeIfNeeded();
                }

                // Animations and scheduled tasks advance before the tree is drawn, so each frame
                // shows the current step.
                update();
                mContent.draw(canvas);
            }
            // The setup screen, when it exists, is drawn after mContent.
            if (mSetupBackground != null) {
                mSetupBackground.draw(canvas);
            }

            if (highlight) {
                mHighlightImage.setVisible(true);
            }
        } else if (mBitmapCache != null) {
            // Used between onDefocus and the next layout, and while cached weather loads; the
            // highlight is drawn separately at its saved position so focus changes show without
            // rebuilding the cache.
            canvas.drawBitmap(mBitmapCache, 0f, 0f, null);
            mHighlightImage.draw(canvas, mHighlightImageX, mHighlightImageY);
        }
    }

    /**
     * Fits the given text into the location label the same way updateLocationAndTempLabel fits the
     * city.
     */
    private void setTestLabel(String location) {
        float maxSize = mContext.getResources().getDimension(R.dimen.t_text_large);
        float minSize = mContext.getResources().getDimension(R.dimen.t_text_minimum);
        float textSize = Utils.getTextSizeToFit(location, maxSize, minSize, mMaxLabelWidth);
        mLocation.setTextSize(textSize);
        mLocation.setText(location);
    }

    /**
     * Maps mCurrentTestWeather 0 to 18 to a condition code and puts that icon on both today's and
     * tonight's slots; any other value sets a null bitmap.
     */
    private void drawTestFrontForecast(Canvas canvas) {
        Bitmap image = null;
        switch (mCurrentTestWeather) {
        case 0:
            image = getForecastImage(WeatherForecast.SUNNY);
            break;
        case 1:
            image = getForecastImage(WeatherForecast.HAZY_SUNSHINE);
            break;
        case 2:
            image = getForecastImage(WeatherForecast.MOSTLY_SUNNY);
            break;
        case 3:
            image = getForecastImage(WeatherForecast.PARTLY_SUNNY_WITH_SHOWERS);
            break;
        case 4:
            image = getForecastImage(WeatherForecast.MOSTLY_CLOUDY);
            break;
        case 5:
            image = getForecastImage(WeatherForecast.CLOUDY);
            break;
        case 6:
            image = getForecastImage(WeatherForecast.FOG);
            break;
        case 7:
            image = getForecastImage(WeatherForecast.SHOWERS);
            break;
        case 8:
            image = getForecastImage(WeatherForecast.RAIN);
            break;
        case 9:
            image = getForecastImage(WeatherForecast.THUNDERSTORMS);
            break;
        case 10:
            image = getForecastImage(WeatherForecast.WINDY);
            break;
        case 11:
            image = getForecastImage(WeatherForecast.CLEAR_NIGHT);
            break;
        case 12:
            image = getForecastImage(WeatherForecast.HAZY_NIGHT);
            break;
        case 13:
            image = getForecastImage(WeatherForecast.MOSTLY_CLEAR_NIGHT);
            break;
        case 14:
            image = getForecastImage(WeatherForecast.MOSTLY_CLOUDY_NIGHT);
            break;
        case 15:
            image = getForecastImage(WeatherForecast.SLEET);
            break;
        case 16:
            image = getForecastImage(WeatherForecast.FLURRIES);
            break;
        case 17:
            image = getForecastImage(WeatherForecast.SNOW);
            break;
        case 18:
            image = getForecastImage(WeatherForecast.ICE);
            break;
        default:
            break;
        }
        ((Image)mWeatherDataContainer.findById("MainDayForecastIcon")).setBitmap(image);
        ((Image)mWeatherDataContainer.findById("MainNightForecastIcon")).setBitmap(image);
    }

    /**
     * Creates the animated weather and colors the back plate to match it.
     *
     * @param condition the weather condition code.
     */
    private void createAnimatedWeather(int condition) {
        // Removes the old animation layers, adds the layers for the condition and picks two
        // gradient colours for the back plate. Codes not listed, including 0 from the error state,
        // leave no animation and a plain grey plate.
        mWeather.clear();
        int c2;
        int c1;
        switch (condition) {
        case WeatherForecast.SUNNY:
        case WeatherForecast.HOT:
            createSunny();
            c1 = 0xBBF0FF;
            c2 = 0x0E75B6;
            break;
        case WeatherForecast.MOSTLY_SUNNY:
        case WeatherForecast.PARTLY_SUNNY:
        case WeatherForecast.INTERMITTENT_CLOUDS:
            createPartlyCloudy();
            c1 = 0x86BFE3;
            c2 = 0x045F87;
            break;
        case WeatherForecast.HAZY_SUNSHINE:
            createHazySunshine();
            c1 = 0x86BFE3;
            c2 = 0x045F87;
            break;
        case WeatherForecast.MOSTLY_CLOUDY:
            createMostlyCloudy();
            c1 = 0x79ACCD;
            c2 = 0x05567A;
            break;
        case WeatherForecast.CLOUDY:
        case WeatherForecast.DREARY:
            createCloudy();
            c1 = 0x86BFE3;
            c2 = 0x03405A;
            break;
        case WeatherForecast.FOG:
            createFoggy();
            c1 = 0x9BB6C8;
            c2 = 0x41494D;

            break;
        case WeatherForecast.SHOWERS:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS:
        case WeatherForecast.PARTLY_CLOUDY_WITH_SHOWERS:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT:
            createShowers();
            c1 = 0x92C8EA;
            c2 = 0x0076AA;
            break;
        case WeatherForecast.PARTLY_SUNNY_WITH_SHOWERS:
            createPartlySunnyWithShowers();
            c1 = 0xBBF0FF;
            c2 = 0x0E75B6;
            break;
        case WeatherForecast.THUNDERSTORMS:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS:
        case WeatherForecast.PARTLY_SUNNY_WITH_THUNDER_SHOWERS:
        case WeatherForecast.PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
            createThunderstorm();
            c1 = 0x2F537E;
            c2 = 0x0F1C28;
            break;
        case WeatherForecast.RAIN:
            createRain();
            c1 = 0x74A2BF;
            c2 = 0x03405A;
            break;
        case WeatherForecast.FLURRIES:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES:
        case WeatherForecast.PARTLY_SUNNY_WITH_FLURRIES:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT:
            createFlurries();
            c1 = 0x86BFE3;
            c2 = 0x045F87;
            break;
        case WeatherForecast.SNOW:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW_NIGHT:
            createSnow();
            c1 = 0x92C8EA;
            c2 = 0x005B83;
            break;
        case WeatherForecast.ICE:
        case WeatherForecast.COLD:
            createIcy();
            c1 = 0x86BFE3;
            c2 = 0x045F87;
            break;
        case WeatherForecast.SLEET:
        case WeatherForecast.FREEZING_RAIN:
        case WeatherForecast.RAIN_AND_SNOW_MIXED:
            createSnowWithRain();
            c1 = 0x0F2135;
            c2 = 0x1F2F36;
            break;
        case WeatherForecast.WINDY:
            createWindy();
            c1 = 0x79ACCD;
            c2 = 0x05567A;
            break;
        case WeatherForecast.CLEAR_NIGHT:
            createMoon();
            c1 = 0x020F20;
            c2 = 0x133665;
            break;
        case WeatherForecast.MOSTLY_CLEAR_NIGHT:
        case WeatherForecast.PARTLY_CLOUDY_NIGHT:
        case WeatherForecast.INTERMITTENT_CLOUDS_NIGHT:
            createPartlyCloudyNight();
            c1 = 0x020F20;
            c2 = 0x133665;
            break;
        case WeatherForecast.HAZY_NIGHT:
            createHazyNight();
            c1 = 0x020F20;
            c2 = 0x133665;
            break;
        case WeatherForecast.MOSTLY_CLOUDY_NIGHT:
            createMostlyCloudyNight();
            c1 = 0x020F20;
            c2 = 0x133665;
            break;
        default:
            c2 = 0x464646;
            c1 = 0x464646;
            break;
        }
        // Both colours are blended with the base grey using weight 127 before use.
        c1 = Elements.blendARGB(c1, 0x464646, 127);
        c2 = Elements.blendARGB(c2, 0x464646, 127);
        // ORing 0xE5000000 sets those bits in the alpha byte, so the plate colours are never fully
        // transparent.
        c1 |= 0xE5000000;
        c2 |= 0xE5000000;
        // Rebuilt at content size with the same gradient stops, 0 and 0.98, as the grey plate from
        // createLayouts.
        Bitmap backPlateFrontBitmap = Elements.createBackPlate(mContext.getResources(),
                R.drawable.w_back_plate, R.drawable.w_back_plate_gradient_mask,
                mContentWidth, mContentHeight,
                0f, c1, 0.98f, c2,
                null);
        mContentBackPlate.setBitmap(backPlateFrontBitmap);
    }

    /**
     * Clear the forecast condition.
     */
    private void clearForecastCondition() {
        // The -500 values make the comparisons in the update methods report a change, unless the
        // forecast itself returns -500.
        mLastDay = -500;
        mFrontForecast[0] = -500;
        mFrontForecast[1] = -500;
        mFrontForecastTemperature[0] = -500;
        mFrontForecastTemperature[1] = -500;
        for (int i = 0; i < mThreeDayTemperature.length; i++) {
            mThreeDayTemperature[i] = -500;
        }
        for (int i = 0; i < mThreeDayForecast.length; i++) {
            mThreeDayForecast[i] = -500;
        }
    }

    /**
     * Update the front forecast.
     */
    private void updateFrontForecast() {
        // Today's forecast

        // Update the day icon if the weather forecast changed
        if (mForecast.getDaytimeCondition(0) != mFrontForecast[0]) {
            ((Image)mWeatherDataContainer.findById("MainDayForecastIcon"))
                    .setBitmap(getForecastImage(mForecast.getDaytimeCondition(0)));
            // The icon bitmap is reloaded only when the daytime condition code differs from the
            // cached one.
            mFrontForecast[0] = mForecast.getDaytimeCondition(0);
        }

        // Update today's maximum temperature if it changed
        if (mForecast.getMaxTemperature(0) != mFrontForecastTemperature[0]) {
            // Integer.MIN_VALUE from the forecast is shown as "-°" and is cached like any other
            // value, so it is not written again until it changes.
            if (mForecast.getMaxTemperature(0) != Integer.MIN_VALUE) {
                mFrontForecastLabelTemperature[0]
                        .setText(String.valueOf(mForecast.getMaxTemperature(0))
                                + Character.toString('\u00B0'));
            } else {
                mFrontForecastLabelTemperature[0].setText("-" + Character.toString('\u00B0'));
            }
            mFrontForecastTemperature[0] = mForecast.getMaxTemperature(0);
        }

        // Tonight's forecast

        if (mForecast.getNighttimeCondition(0) != mFrontForecast[1]) {
            ((Image)mWeatherDataContainer.findById("MainNightForecastIcon"))
                    .setBitmap(getForecastImage(mForecast.getNighttimeCondition(0)));
            // Tonight uses the night condition of day 0 and, below, that day's minimum
            // temperature.
            mFrontForecast[1] = mForecast.getNighttimeCondition(0);
        }

        if (mForecast.getMinTemperature(0) != mFrontForecastTemperature[1]) {
            if (mForecast.getMinTemperature(0) != Integer.MIN_VALUE) {
                mFrontForecastLabelTemperature[1]
                        .setText(String.valueOf(mForecast.getMinTemperature(0)) + Character.toString('\u00B0'));
            } else {
                mFrontForecastLabelTemperature[1].setText("-"
                        + Character.toString('\u00B0'));
            }
            mFrontForecastTemperature[1] = mForecast.getMinTemperature(0);
        }
    }

    private void updateRealFeelTemperature() {
        // When RealFeel is off or no forecast exists, the label is blanked instead of hidden.
        if (mDisplayRealFeel && mForecast != null) {
            // Right-to-left text puts the value first and the brand last.
            if (mIsRtlLanguage) {
                mRealFeelTemperature.setText(mForecast.getCurrentRealFeel()
                        + Character.toString('\u00B0') + " " + "\u00AE" + "RealFeel");
            } else {
                mRealFeelTemperature.setText("RealFeel" + "\u00AE " + mForecast.getCurrentRealFeel()
                        + Character.toString('\u00B0'));
            }
        } else {
            mRealFeelTemperature.setText("");
        }
    }

    /**
     * Update the next three day forecast.
     */
    private void updateThreeDayForecast() {
        // Days one to three ahead use getCondition rather than the day or night variants; each
        // day's pair of temperature labels is rewritten when either value changed.
        if (mForecast.getCondition(1) != mThreeDayForecast[0]) {
            Image icon = (Image)mForecastBackground.findById("ForecastIcon0");
            icon.setBitmap(getForecastImage(mForecast.getCondition(1)));
            mThreeDayForecast[0] = mForecast.getCondition(1);
        }

        // Day1 forecast

        if (mForecast.getMaxTemperature(1) != mThreeDayTemperature[0]
                || mForecast.getMinTemperature(1) != mThreeDayTemperature[1]) {

            // Integer.MIN_VALUE is shown as "-°", as in the front forecast.
            if (mForecast.getMaxTemperature(1) != Integer.MIN_VALUE) {
                mForecastTemperature[0]
                        .setText(String.valueOf(mForecast.getMaxTemperature(1)) + Character.toString('\u00B0'));
            } else {
                mForecastTemperature[0].setText("-" + Character.toString('\u00B0'));
            }

            if (mForecast.getMinTemperature(1) != Integer.MIN_VALUE) {
                mForecastTemperature[1]
                        .setText(String.valueOf(mForecast.getMinTemperature(1)) + Character.toString('\u00B0'));
            } else {
                mForecastTemperature[1].setText("-" + Character.toString('\u00B0'));
            }

            mThreeDayTemperature[0] = mForecast.getMaxTemperature(1);
            mThreeDayTemperature[1] = mForecast.getMinTemperature(1);
        }
        // Day2 forecast

        if (mForecast.getCondition(2) != mThreeDayForecast[1]) {
            // Icons are looked up by the ids given in createLayouts.
            Image icon = (Image)mForecastBackground.findById("ForecastIcon1");
            icon.setBitmap(getForecastImage(mForecast.getCondition(2)));
            mThreeDayForecast[1] = mForecast.getCondition(2);
        }

        if (mForecast.getMaxTemperature(2) != mThreeDayTemperature[2]
                || mForecast.getMinTemperature(2) != mThreeDayTemperature[3]) {
            if (mForecast.getMaxTemperature(2) != Integer.MIN_VALUE) {
                mForecastTemperature[2]
                        .setText(String.valueOf(mForecast.getMaxTemperature(2)) + Character.toString('\u00B0'));
            } else {
                mForecastTemperature[2].setText("-" + Character.toString('\u00B0'));
            }
            if (mForecast.getMinTemperature(2) != Integer.MIN_VALUE) {
                mForecastTemperature[3]
                        .setText(String.valueOf(mForecast.getMinTemperature(2)) + Character.toString('\u00B0'));
            } else {
                mForecastTemperature[3].setText("-" + Character.toString('\u00B0'));
            }

            mThreeDayTemperature[2] = mForecast.getMaxTemperature(2);
            mThreeDayTemperature[3] = mForecast.getMinTemperature(2);
        }

        // Day3 forecast

        if (mForecast.getCondition(3) != mThreeDayForecast[2]) {
            Image icon = (Image)mForecastBackground.findById("ForecastIcon2");
            icon.setBitmap(getForecastImage(mForecast.getCondition(3)));
            mThreeDayForecast[2] = mForecast.getCondition(3);
        }

        if (mForecast.getMaxTemperature(3) != mThreeDayTemperature[4]
                || mForecast.getMinTemperature(3) != mThreeDayTemperature[5]) {
            if (mForecast.getMaxTemperature(3) != Integer.MIN_VALUE) {
                mForecastTemperature[4]
                        .setText(String.valueOf(mForecast.getMaxTemperature(3)) + Character.toString('\u00B0'));
            } else {
                mForecastTemperature[4].setText("-" + Character.toString('\u00B0'));
            }
            if (mForecast.getMinTemperature(3) != Integer.MIN_VALUE) {
                mForecastTemperature[5]
                        .setText(String.valueOf(mForecast.getMinTemperature(3)) + Character.toString('\u00B0'));
            } else {
                mForecastTemperature[5].setText("-" + Character.toString('\u00B0'));
            }

            mThreeDayTemperature[4] = mForecast.getMaxTemperature(3);
            mThreeDayTemperature[5] = mForecast.getMinTemperature(3);
        }
    }

    private void updateLocationAndTempLabel() {
        // The location labels are written once per tree, when still empty and a city is known; a
        // new tree from createLayouts starts empty, so the city shows again after defocus.
        if (mLocation.getText().equals("") && !mCity.equals("")) {
            Resources res = mContext.getResources();
            float maxSize = res.getDimension(R.dimen.t_text_large);
            float minSize = res.getDimension(R.dimen.t_text_minimum);
            float textSize = Utils.getTextSizeToFit(mCity, maxSize, minSize, mMaxLabelWidth);
            mLocation.setTextSize(textSize);
            mLocation.setText(mCity);

            maxSize = res.getDimension(R.dimen.t_text_medium_large);
            // The forecast view's location label gets 71 percent of the width limit, leaving room
            // for the settings icon on the same row.
            textSize = Utils.getTextSizeToFit(mCity, maxSize,
                    minSize, mMaxLabelWidth * 0.71f);
            mForecastLocation.setTextSize(textSize);
            mForecastLocation.setText(mCity);
            // The position is set again with the same anchor and pivot as in createLayouts.
            if (mIsRtlLanguage) {
                mForecastLocation.setPosition(mContentWidth * BACKGROUND_WIDTH_OFFSET,
                        -mContentHeight * 0.395f, 1f, 0.5f);
            } else {
                mForecastLocation.setPosition(-mContentWidth * BACKGROUND_WIDTH_OFFSET,
                        -mContentHeight * 0.395f, 0f, 0.5f);
            }
        }

        // Integer.MIN_VALUE means no current temperature, and the big label is cleared.
        if (mForecast != null && mForecast.getCurrentTemperature() != Integer.MIN_VALUE) {
            mTemperature.setText(Integer.toString(mForecast.getCurrentTemperature())
                    + Character.toString('\u00B0'));
        } else {
            mTemperature.setText("");
        }
    }

    /**
     * Update the day labels if needed.
     */
    private void updateDayLablesIfNeeded() {
        // Update the day labels
        int weekDay = getCalendar().get(Calendar.DAY_OF_WEEK);
        // Compares the weekday in the forecast's time zone, so the names roll over at local
        // midnight of the forecast location.
        if (weekDay != mLastDay) {
            for (int i = 0; i < mForecastLabel.length; i++) {
                mForecastLabel[i].setText(getShortDay(i + 1));
            }
            mLastDay = weekDay;
        }
    }

    /**
     * Returns an initialized bitmap appropriate to the condition. Used to
     * initialize the forecast bitmaps.
     *
     * @param condition The weather condition code.
     *
     * @return The matching bitmap.
     */
    private Bitmap getForecastImage(int condition) {
        Resources res = mContext.getResources();
        Bitmap result;
        // Uses the same condition codes as createAnimatedWeather; any code not listed gets the
        // partly cloudy icon.
        switch (condition) {
        case WeatherForecast.SUNNY:
        case WeatherForecast.HOT:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_sun);
            break;
        case WeatherForecast.MOSTLY_SUNNY:
        case WeatherForecast.PARTLY_SUNNY:
        case WeatherForecast.INTERMITTENT_CLOUDS:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_partly_cloud);
            break;
        case WeatherForecast.HAZY_SUNSHINE:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_haze);
            break;
        case WeatherForecast.MOSTLY_CLOUDY:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_mostly_clouds);
            break;
        case WeatherForecast.CLOUDY:
        case WeatherForecast.DREARY:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_clouds);
            break;
        case WeatherForecast.FOG:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_fog_small);
            break;
        case WeatherForecast.SHOWERS:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS:
        case WeatherForecast.PARTLY_CLOUDY_WITH_SHOWERS:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_showers);
            break;
        case WeatherForecast.PARTLY_SUNNY_WITH_SHOWERS:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_sunny_rain);
            break;
        case WeatherForecast.THUNDERSTORMS:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS:
        case WeatherForecast.PARTLY_SUNNY_WITH_THUNDER_SHOWERS:
        case WeatherForecast.PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_lightning);
            break;
        case WeatherForecast.RAIN:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_rain);
            break;
        case WeatherForecast.FLURRIES:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES:
        case WeatherForecast.PARTLY_SUNNY_WITH_FLURRIES:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW_NIGHT:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_flurries);
            break;
        case WeatherForecast.SNOW:
        case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_snow);
            break;
        case WeatherForecast.ICE:
        case WeatherForecast.COLD:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_snowflake);
            break;
        case WeatherForecast.SLEET:
        case WeatherForecast.FREEZING_RAIN:
        case WeatherForecast.RAIN_AND_SNOW_MIXED:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_snow_and_rain);
            break;
        case WeatherForecast.WINDY:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_windy);
            break;
            // Set the weather conditions for night
        case WeatherForecast.CLEAR_NIGHT:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_moon);
            break;
        case WeatherForecast.MOSTLY_CLEAR_NIGHT:
        case WeatherForecast.PARTLY_CLOUDY_NIGHT:
        case WeatherForecast.INTERMITTENT_CLOUDS_NIGHT:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_partly_cloud_moon);
            break;
        case WeatherForecast.HAZY_NIGHT:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_haze_night);
            break;
        case WeatherForecast.MOSTLY_CLOUDY_NIGHT:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_mostly_clouds_night);
            break;
        default:
            result = Utils.loadScaledBitmap(res, R.drawable.icon_partly_cloud);
            break;
        }
        return result;
    }

    /**
     * Updates the scheduler and all of the weather components of the weather
     * background.
     */
    private void update() {

        // Advances scheduled tasks, then every direct child of the weather background that is a
        // WeatherComponent; deeper descendants are not visited here.
        mScheduler.update();
        int n = mWeatherBackground.getNbrChildren();
        for (int i = 0; i < n; i++) {
            Component child = mWeatherBackground.getChild(i);
            if (child instanceof WeatherComponent) {
                ((WeatherComponent)mWeatherBackground.getChild(i)).update();
            }
        }
    }

    // /////////////////////////////////////////////////////////////
    // Weather condition elements are defined here.
    // /////////////////////////////////////////////////////////////

    private void createSunny() {
        // Each weather component receives the weather background as its area.
        mWeather.addChild(new Sunny(mContext, mWeatherBackground));
    }

    /**
     * Layers are added in this order: background clouds, a sun with weak rays, then the partly
     * cloudy layer.
     */
    private void createPartlyCloudy() {
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        Sunny weakSunny = new Sunny(mContext, mWeatherBackground);
        weakSunny.setWeakRays(true);
        mWeather.addChild(weakSunny);
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createPartlySunnyWithShowers() {
        // Showers are added before the partly cloudy layers, so they come first in the group's
        // child list.
        mWeather.addChild(new Showers(mContext, mWeatherBackground));
        createPartlyCloudy();
    }

    private void createMostlyCloudy() {
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        Sunny weakSunny = new Sunny(mContext, mWeatherBackground);
        weakSunny.setWeakRays(true);
        mWeather.addChild(weakSunny);
        mWeather.addChild(new MostlyCloudy(mContext, mWeatherBackground));
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createFoggy() {
        mWeather.addChild(new Fog(mContext, mWeatherBackground));
    }

    private void createCloudy() {
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        mWeather.addChild(new MostlyCloudy(mContext, mWeatherBackground));
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createShowers() {
        mWeather.addChild(new Showers(mContext, mWeatherBackground));
        mWeather.addChild(new RainClouds(mContext, mWeatherBackground));
    }

    private void createRain() {
        mWeather.addChild(new Rain(mContext, mWeatherBackground));
        mWeather.addChild(new RainClouds(mContext, mWeatherBackground));
    }

    private void createWindy() {
        mWeather.addChild(new Windy(mContext, mWeatherBackground));
    }

    private void createMoon() {
        mWeather.addChild(new Moon(mContext, mWeatherBackground));
    }

    /**
     * The moon is added between the background clouds and the foreground cloud layer.
     */
    private void createPartlyCloudyNight() {
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        createMoon();
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createMostlyCloudyNight() {
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        createMoon();
        mWeather.addChild(new MostlyCloudy(mContext, mWeatherBackground));
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createSnowWithRain() {
        mWeather.addChild(new Showers(mContext, mWeatherBackground));
        mWeather.addChild(new Snow(mContext, mWeatherBackground));
        mWeather.addChild(new RainClouds(mContext, mWeatherBackground));
    }

    private void createThunderstorm() {
        mWeather.addChild(new Thunderstorm(mContext, mWeatherBackground));
    }

    private void createSnow() {
        mWeather.addChild(new Snow(mContext, mWeatherBackground));
        mWeather.addChild(new Flurries(mContext, mWeatherBackground));
    }

    private void createIcy() {
        // Icy receives the content width as an extra argument.
        mWeather.addChild(new Icy(mContext, mWeatherBackground, mContentWidth));
    }

    /**
     * Creates the hazy sunshine.
     */
    private void createHazySunshine() {
        createSunny();
        mWeather.addChild(new Haze(mContext, mWeatherBackground));
    }

    /**
     * Creates the hazy night.
     */
    private void createHazyNight() {
        createMoon();
        mWeather.addChild(new HazeNight(mContext, mWeatherBackground));
    }

    /**
     * Creates the flurries.
     */
    private void createFlurries() {
        mWeather.addChild(new Flurries(mContext, mWeatherBackground));
    }

    /**
     * Gets the short day.
     *
     * @param day the number of days from today.
     *
     * @return the short day.
     */
    private String getShortDay(int day) {
        Resources res = mContext.getResources();
        StringBuilder result = new StringBuilder();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Example: on Friday (6), day 1
        // gives 7 % 7 = 0, which falls to the Saturday branch; day 2 gives 8 % 7 = 1, Sunday.
        int weekDay = ((getCalendar().get(GregorianCalendar.DAY_OF_WEEK) + day) % 7);
        if (weekDay == 1) {
            result.append(res.getString(R.string.abbr_weekdays_sun));
        } else if (weekDay == 2) {
            result.append(res.getString(R.string.abbr_weekdays_mon));
        } else if (weekDay == 3) {
            result.append(res.getString(R.string.abbr_weekdays_tue));
        } else if (weekDay == 4) {
            result.append(res.getString(R.string.abbr_weekdays_wed));
        } else if (weekDay == 5) {
            result.append(res.getString(R.string.abbr_weekdays_thu));
        } else if (weekDay == 6) {
            result.append(res.getString(R.string.abbr_weekdays_fri));
        } else {
            result.append(res.getString(R.string.abbr_weekdays_sat));
        }
        return result.toString();
    }

    /**
     * Gets the weekday.
     *
     * @return the weekday
     */
    public String getWeekday() {
        Resources res = mContext.getResources();
        StringBuilder result = new StringBuilder();
        GregorianCalendar cal = getCalendar();
        // Computed in the forecast's time zone; the value 1, like anything unmatched, gives
        // Sunday.
        int day = cal.get(GregorianCalendar.DAY_OF_WEEK);
        if (day == 2) {
            result.append(res.getString(R.string.weekdays_mon));
        } else if (day == 3) {
            result.append(res.getString(R.string.weekdays_tue));
        } else if (day == 4) {
            result.append(res.getString(R.string.weekdays_wed));
        } else if (day == 5) {
            result.append(res.getString(R.string.weekdays_thu));
        } else if (day == 6) {
            result.append(res.getString(R.string.weekdays_fri));
        } else if (day == 7) {
            result.append(res.getString(R.string.weekdays_sat));
        } else {
            result.append(res.getString(R.string.weekdays_sun));
        }
        return result.toString();
    }


    private void updateTimeIfNeeded() {
        GregorianCalendar cal = getCalendar();

        if (cal != null) {
            // The clock time is recorded so onDraw waits another second before the next refresh.
            mLastClockUpdate = mWeatherClock.getTime();
            mTime.setText(Utils.getTimeText(mWidget.getContext(), cal).toString());
        }
    }

    /**
     * Returns a calendar in the time zone of the forecast location, or in the
     * default time zone if the offset is unknown.
     */
    private GregorianCalendar getCalendar() {
        final GregorianCalendar calendar;
        // Uses the forecast's offset unless it equals the fixed float compared here; the result is
        // cached in mTimeZone until onWeatherUpdateFinished clears it.
        if (mForecast != null
                && mForecast.getCurrentGmtOffset() != -2.1474836E9f) {
            if (mTimeZone == null) {
                // Offset hours become minutes, then split. Example: 5.5 gives 330, hour 5 and
                // minute 30, so "GMT+5:30"; -3.5 gives -210, hour -3 and minute -30, so
                // "GMT-3:30". Negative hours already carry their minus sign.
                double offset = mForecast.getCurrentGmtOffset() * 60;
                int hour = (int)offset / 60;
                int minute = (int)offset % 60;
                if (hour < 0) {
                    if (minute == 0) {
                        mTimeZone = "GMT" + hour + ":00";
                    } else {
                        mTimeZone = "GMT" + hour + ":" + Math.abs(minute);
                    }
                } else {
                    if (minute == 0) {
                        mTimeZone = "GMT+" + hour + ":00";
                    } else {
                        mTimeZone = "GMT+" + hour + ":" + minute;
                    }
                }
            }
            // A new calendar is created on every call, so it always holds the current time in that
            // zone.
            calendar = new GregorianCalendar(TimeZone.getTimeZone(mTimeZone));
        } else {
            calendar = new GregorianCalendar();
        }

        return calendar;
    }

    // /////////////////////////////////////////////////////////////
    // WeatherListener interface
    // /////////////////////////////////////////////////////////////

    @Override
    public void onWeatherUpdating(WeatherForecast forecast, boolean isCache) {
        // A fade or other state is recorded as the weather view, so after the update the widget
        // lands on the weather view unless the forecast view was showing.
        mPreviousState = getWidgetState() == STATE_FORECAST_VIEW ? STATE_FORECAST_VIEW
                : STATE_WEATHER_VIEW;
        // While the error screen is up, setWidgetState ignores this, so the error stays until an
        // update finishes.
        setWidgetState(STATE_UPDATING_WEATHER);
    }

    @Override
    public void onWeatherUpdatingAsync(WeatherForecast forecast, boolean isCache) {
    }

    @Override
    public void onWeatherNetworkError(WeatherForecast forecast, boolean isCache) {
        // Back-off: failures 1, 2 and 3 wait 4000, 8000 and 16000 ms; the fourth consecutive
        // failure shows the error screen.
        if (mFailedDownloads < MAX_RETRIES) {
            mFailedDownloads++;
            // Exponential back-off between retries
            mHandler.postDelayed(mRetryUpdateRunnable,
                    (int)(Math.pow(2, mFailedDownloads - 1) * RETRY_DELAY));
        } else {
            // The forecast's state is set to 1 only if it is not already 1.
            setWidgetState(STATE_SERVICE_NETWORK_ERROR);
            if (forecast.getState() != WeatherForecast.STATE_ERROR) {
                forecast.setState(WeatherForecast.STATE_ERROR, true);
            }
        }
    }

    @Override
    public void onWeatherUpdateFailed(WeatherForecast forecast, boolean isCache) {
    }

    @Override
    public void onWeatherUpdateFinished(WeatherForecast forecast, boolean isCache) {
        // A success ends the back-off and clears the cached time zone, so the clock uses the new
        // offset.
        mFailedDownloads = 0;
        mTimeZone = null;
        updateCondition(forecast.getCurrentCondition());
        if (forecast.getState() != WeatherForecast.STATE_SUCCESS) {
            forecast.setState(WeatherForecast.STATE_SUCCESS, true);
        }
        // Shows the time label hidden by onLayout after a settings change.
        mTime.setVisible(true);
    }

    /**
     * Updates the condition.
     *
     * @param condition the new condition.
     */
    public void updateCondition(int condition) {
        // Does nothing before the tree exists; otherwise it rebuilds the animation and plate
        // colours, then returns to the view that onWeatherUpdating recorded, which calls
        // updateViews.
        if (mLayoutCreated) {
            createAnimatedWeather(condition);
            updateRealFeelTemperature();
            setWidgetState(mPreviousState);
        }
    }

    /**
     * Logs the state and current condition, with an optional stack trace of the caller.
     */
    private void debugPrint(boolean withStackTrace) {
        if (withStackTrace) {
            Exception e = new Exception();
            e.fillInStackTrace();
            e.printStackTrace();
        }
        StringBuilder debugString = new StringBuilder();
        debugString.append("mCurrentState " + getWidgetState());
        if (mForecast != null) {
            debugString
                    .append(" mForecast.getCurrentCondition() " + mForecast.getCurrentCondition());
        } else {
            debugString.append(", mForecast " + mForecast);
        }
        Log.d(CLASS_NAME, "debug-print-" + debugString.toString());
    }

    private void createScreenshots() {

        // Two full-view bitmaps are allocated for each transition; the views are drawn at
        // mContent's position so the pixels line up with the live tree.
        Bitmap srcBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap destBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // The direction comes from the state before switchAnimateState changes it; any state other
        // than the weather view is treated as going back to the weather.
        boolean toForecast = getWidgetState() == STATE_WEATHER_VIEW;

        // Both backgrounds must be visible to be drawn into the screenshots
        mForecastBackground.setVisible(true);
        mWeatherBackground.setVisible(true);

        if (toForecast) {
            Canvas srcCanvas = new Canvas(srcBitmap);
            mWeatherBackground.draw(srcCanvas, mContent.getX(), mContent.getY());

            Canvas destCanvas = new Canvas(destBitmap);
            mForecastBackground.draw(destCanvas, mContent.getX(), mContent.getY());
        } else {
            Canvas srcCanvas = new Canvas(srcBitmap);
            mForecastBackground.draw(srcCanvas, mContent.getX(), mContent.getY());

            Canvas destCanvas = new Canvas(destBitmap);
            mWeatherBackground.draw(destCanvas, mContent.getX(), mContent.getY());
        }

        mSrcScreenshot = new Image("srcscreenshot", srcBitmap);
        mDestScreenshot = new Image("destscreenshot", destBitmap);

        // Only the screenshots are shown during the transition
        mForecastBackground.setVisible(false);
        mWeatherBackground.setVisible(false);

        // Added to mContent so onDraw shows them while both backgrounds are hidden; setWidgetState
        // removes them when the fade ends.
        mContent.addChild(mSrcScreenshot);
        mContent.addChild(mDestScreenshot);
    }

    private void setWidgetState(int state) {
        // Calls made before the tree exists are dropped without changing the state.
        if (mLayoutCreated) {
            synchronized (mStateLock) {
                // Leaving a fade, whatever the target, removes the screenshots, shows the weather
                // background and resumes the clock before the new state's own settings apply.
                if (mCurrentState == STATE_ANIMATE_TO_FORECAST
                        || mCurrentState == STATE_ANIMATE_TO_WEATHER) {
                    mContent.removeChild(mSrcScreenshot);
                    mContent.removeChild(mDestScreenshot);
                    mSrcScreenshot = null;
                    mDestScreenshot = null;
                    mWeatherBackground.setVisible(true);
                    mForecastBackground.setVisible(false);
                    mWeatherClock.resumeTime();
                } else if (mCurrentState == STATE_SERVICE_NETWORK_ERROR
                        && state == STATE_UPDATING_WEATHER) {
                    // A retry started on the error screen does not replace it with the loading
                    // spinner; only a finished update or another state does.
                    return;
                }
                switch (state) {
                case STATE_SERVICE_NETWORK_ERROR:
                    mLoadingIndicator.hide(mScheduler);
                    mWeatherBackground.setVisible(false);
                    mForecastBackground.setVisible(false);
                    mNetworkError.setVisible(true);
                    // Condition 0 clears the animation and resets the plate to plain grey.
                    createAnimatedWeather(0);
                    break;
                case STATE_UPDATING_WEATHER:
                    mNetworkError.setVisible(false);
                    mContent.setVisible(true);
                    mLoadingIndicator.show(mScheduler);
                    break;
                case STATE_WEATHER_VIEW:
                    mLoadingIndicator.hide(mScheduler);
                    mNetworkError.setVisible(false);
                    mWeatherBackground.setVisible(true);
                    mForecastBackground.setVisible(false);
                    updateViews();
                    break;
                case STATE_FORECAST_VIEW:
                    mLoadingIndicator.hide(mScheduler);
                    mNetworkError.setVisible(false);
                    mWeatherBackground.setVisible(false);
                    mForecastBackground.setVisible(true);
                    updateViews();
                    break;
                case STATE_SETUP_MODE:
                    // mSetupBackground must exist here; onLayout creates the setup screen before
                    // it asks for this state.
                    mContent.setVisible(false);
                    mSetupBackground.setVisible(true);
                    break;
                default:
                    break;
                }
                mCurrentState = state;
                postInvalidate();
            }

            if (!mLayoutCreated) {
              buildBitmapCache();
            }
        }
    }

    /**
     * Read under the same lock setWidgetState holds while it changes the state.
     */
    private int getWidgetState() {
        synchronized (mStateLock) {
            return mCurrentState;
        }
    }

    private void updateViews() {
        // Writes day labels, front forecast, location and temperature, and the three-day forecast;
        // each step writes only what changed since the cached values.
        updateDayLablesIfNeeded();
        updateFrontForecast();
        updateLocationAndTempLabel();
        updateThreeDayForecast();
    }

    /**
     * Creates a colorized bitmap from another bitmap by applying a color
     * filter.
     *
     * @param bitmap The original bitmap.
     * @param color The color that should be applied.
     * @return The colorized bitmap.
     */
    public Bitmap createColorizedBitmap(Bitmap bitmap, int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // LightingColorFilter multiplies each channel by the matching channel of color divided by
        // 255 and adds nothing; for example 0xFF8080 keeps red and roughly halves green and blue.
        LightingColorFilter colorFilter = new LightingColorFilter(color, 0x00000000);
        paint.setColorFilter(colorFilter);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0f, 0f, paint);

        return result;
    }

    /**
     * Calculates and returns memory usage by Bitmaps of the class.
     *
     * @return the number of bytes used by the bitmaps.
     */

    protected int getBitmapMemoryUsage() {
        int cacheUsage = 0;
        if (mBitmapCache != null) {
            // Cache size is height times row bytes; a 400x500 ARGB_8888 bitmap has 1600-byte rows,
            // giving 800000 bytes.
            cacheUsage = mBitmapCache.getHeight() * mBitmapCache.getRowBytes();
        }
        return Utils.getBitmapMemoryUsage(mContent)
                + Utils.getBitmapMemoryUsage(mHighlightImage)
                + Utils.getBitmapMemoryUsage(mSetupBackground) + cacheUsage;
    }

    @Override
    public void onCreate() {
        // ignore
    }

    @Override
    public void onStart() {
        // Lets the scheduler run tasks again after onStop blocked it.
        mScheduler.unblock();
    }

    @Override
    public void onStop() {
        // Blocks the scheduler and drops pending tasks while the widget is stopped.
        mScheduler.block();
        mScheduler.unscheduleAllTasks();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mRetryUpdateRunnable);
        if (mForecast != null) {
            // Closes the forecast and drops the scheduler's tasks.
            mForecast.close(true);
        }
        mScheduler.unscheduleAllTasks();
    }

    @Override
    public void onRequest(long requestId, String request, Bundle params) {
        // ignore
    }
}
