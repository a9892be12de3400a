/*
 * Draws the collapsed weather widget and runs its life cycle. It builds a tree of containers on
 * layout and picks the sub-layout to show from a state that getWeatherState derives from settings,
 * forecast and connectivity. Forecast callbacks, settings changes and connectivity changes
 * recompute that state and usually clear mLayoutCreated and call requestLayout so onLayout
 * rebuilds. Drawing switches between live drawing of the content tree (focused and loaded) and a
 * cached bitmap that buildBitmapCache fills while the view is unfocused, highlighted or about to
 * expand. The host drives the onStart, onResume, onFocus, onDefocus, onPause, onStop and onDestroy
 * hooks: onFocus registers settings listeners, starts the connection manager and forces a
 * relayout, while onDefocus and onStop release layouts and stop scheduled work.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.WeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.settings.Settings;
import com.sonyericsson.advancedwidget.weather.utils.ConnectionStateManager;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.Recreatable;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.expandablewidget.CollapsedWidget;
import com.sonyericsson.uicomponents.Button;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.UUID;

/**
 * View for Expandable Weather Widget in collapsed state supporting wide mode
 */
public class WideWeatherCollapsedView extends WeatherWidgetView implements WeatherForecast.WeatherListener,
        ConnectionStateManager.AvailabilityListener, Settings.SettingsListener {

    /**
     * Used as the log tag in getBitmapMemoryUsage.
     */
    public static final String CLASS_NAME = WideWeatherCollapsedView.class.getSimpleName();
    /**
     * Condition code passed to createSetupAnimation in every setup state that createLayout
     * animates.
     */
    private static final int SETUP_CONDITION = 14;
    /**
     * Upper bound for mNbrNetworkRetries in onWeatherNetworkError; with 3 the retry delays are
     * 2000, 4000 and 8000 ms.
     */
    private static final int MAX_NBR_NETWORK_RETRIES = 3;
    /**
     * Delay in milliseconds before the first retry; retry n waits 2^(n-1) times this value.
     */
    private static final int FIRST_RETRY_DELAY = 2000;
    /**
     * This counts retries after network errors, up to MAX_NBR_NETWORK_RETRIES, until a network
     * update succeeds.
     */
    protected int mNbrNetworkRetries;
    /**
     * Holds the most recently posted retry so that onDestroy can pass it to removeCallbacks.
     */
    private Runnable mRetryRunnable;
    private static final boolean DEBUG_PRINT = false;
    /**
     * Host widget that supplies the context and activity, launches the expanded activity and is
     * told after every draw.
     */
    protected final CollapsedWidget mWidget;
    protected final UUID mWidgetId;
    /**
     * Per-widget settings that report to this view, so onSettingsChanged and onSettingsLoaded are
     * called back here.
     */
    private final Settings mSettings;
    /**
     * Reports to onConnectionAvailability; it is started in onFocus and stopped in onDefocus.
     */
    private final ConnectionStateManager mConnectionStateManager;
    /**
     * Starts as true, so state computations made before the first report assume a connection.
     */
    private boolean mIsConnectionAvailable = true;
    /**
     * Set in createLayout when the widget is tall enough for two rows; the shown code never sets
     * it back to false.
     */
    private boolean mIsTwoRowWidget = false;
    /**
     * Drives the animations, the spinners and mBackgroundTask; onDraw calls update before each
     * live draw, onStop blocks it and onStart unblocks it.
     */
    protected Scheduler mScheduler;
    /**
     * Paint used for drawing the cache bitmap; highlight puts a color filter on it and unhighlight
     * removes the filter.
     */
    protected Paint mBitmapCachePaint;
    /**
     * May be null; settings callbacks and onRequest set it to null, and createLayout reloads it
     * through loadWeather only in some states.
     */
    protected WeatherForecast mForecast;
    /**
     * Root of the drawn content; it holds the top row and, for two-row widgets, the bottom row.
     */
    protected Container mContent;
    protected Container mTopRowContainer;
    protected Container mBottomRowContainer;
    protected CurrentWeatherLayout mCurrentWeatherLayout;
    private DayNightLayout mDayNightLayout;
    /**
     * Drawn on top of either the live content or the cache, and the only tree that receives touch
     * events; it holds the button, time label, spinners, selection image and error status.
     */
    protected Container mOverlays;
    protected NinePatchImage mSelectionImage;
    protected Button mButton;
    protected NetworkErrorStatus mNetworkErrorStatus;
    protected TimeLabel mTimeLabel;
    protected LoadingIndicator mLoadingIndicator;
    protected LoadingIndicator mPreLoadingIndicator;
    /**
     * True once createLayout has run; clearing it and calling requestLayout makes onLayout rebuild
     * the layout.
     */
    protected boolean mLayoutCreated;
    /**
     * Gates onTouchEvent; when false, all touches are swallowed.
     */
    protected boolean mClickable;
    /**
     * Set by onFocus and cleared by onDefocus; while true and loaded, onDraw draws the live
     * content instead of the cache.
     */
    protected boolean mFocused;
    /**
     * Snapshot of the content at view size; buildBitmapCache reuses it when the size still
     * matches.
     */
    protected Bitmap mBitmapCache;
    /**
     * True only during the draw call inside buildBitmapCache, so that onDraw renders the content
     * without overlays into the snapshot.
     */
    protected boolean mBuildingBitmapCache;
    protected Scheduler.Task mBackgroundTask;
    /**
     * Set by click when the expanded activity is launched and cleared in onResume; onDefocus reads
     * it to keep the settings listeners and to skip rebuilding the cache.
     */
    protected boolean mExpanded;
    /**
     * True while the content layouts hold their resources; cleanup clears it.
     */
    protected boolean mLoaded;
    /**
     * Set when the location picker is launched, so that onDefocus keeps the settings listeners
     * registered until onResume.
     */
    protected boolean mSetupEntered;
    protected boolean mIsRtlLanguage;
    /**
     * While true, onDraw uses the filtered cache even when the view is focused.
     */
    protected boolean mHighlighted;
    /**
     * Makes createLayout skip recreating the day/night layout on its first reuse of an existing
     * current weather layout.
     */
    private boolean mFirstLoad = true;

    /**
     * Settings not loaded yet, or a setup state other than started or done.
     */
    private static final int WEATHER_STATE_NO_STATE = 0;
    /**
     * Setup started, no location has been set yet
     */
    private static final int WEATHER_STATE_SETUP_STARTED_NO_LOCATION = 1;
    /**
     * Setup started, a location has been set
     */
    private static final int WEATHER_STATE_SETUP_STARTED_LOCATION = 2;
    /**
     * The updating does not start due to no connection
     */
    private static final int WEATHER_STATE_SETUP_STARTED_LOCATION_NO_CONNECTION = 3;
    /**
     * Setup done, and the forecast is missing, not in error, or in error with data still up to
     * date.
     */
    private static final int WEATHER_STATE_SETUP_DONE_RECEIVED = 4;
    /**
     * Setup done, the forecast is in error and has no valid data; createLayout shows a
     * NetworkErrorLayout for this state.
     */
    private static final int WEATHER_STATE_SETUP_DONE_NETWORK_ERROR = 5;
    /**
     * Setup done, the forecast is in error, and its valid data is outdated; the data is shown with
     * a last-updated status.
     */
    private static final int WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA = 6;

    /**
     * Set by onSettingsChanged once setup is done; loadWeather consumes it to build a fresh
     * forecast and fetch, and onFocus discards the layout and cache while it is set.
     */
    private boolean mUpdateWeather;

    /**
     * Set by a REFRESH_ANIMATION request so that the next createLayout reloads the forecast even
     * if the view is not focused.
     */
    private boolean mRefreshForcastWhileInExpanded;

    /**
     * Creates the view.
     *
     * @param widget The parent widget.
     * @param widgetId The id of the widget.
     */
    public WideWeatherCollapsedView(CollapsedWidget widget, UUID widgetId) {
        // The view and the widget share one context; later code reads it through mWidget.
        super(widget.getContext());

        mWidget = widget;
        mWidgetId = widgetId;

        Context context = mWidget.getContext();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(m);
        // Configures bitmap density from the w_bitmap_dpi resource before any of the components
        // below are constructed.
        BitmapUtils.setupDensityEmulation(context);
        BitmapUtils.setDefaultBitmapDensity(getResources()
                .getInteger(R.integer.w_bitmap_dpi));

        mSettings = new Settings(mWidgetId, context, this);
        mConnectionStateManager = new ConnectionStateManager(getContext(), this);
        mScheduler = new Scheduler();
        mBitmapCachePaint = new Paint();

        // The top row is the first child of mContent; createLayout adds the bottom row only for
        // two-row widgets.
        mContent = new Container();

        mOverlays = new Container();

        mTopRowContainer = new Container();
        mContent.addChild(mTopRowContainer);

        // Press, release and click are forwarded to the view; touches reach this button only
        // through mOverlays while mClickable is true.
        mButton = new Button(context) {
            @Override
            public void onPress(float x, float y) {
                WideWeatherCollapsedView.this.highlight();
            }

            @Override
            public void onRelease(float x, float y) {
                WideWeatherCollapsedView.this.unhighlight();
            }

            @Override
            public void onClick(float x, float y) {
                WideWeatherCollapsedView.this.click();
            }
        };
        mOverlays.addChild(mButton);
        // Make sure onClick is called when a click finishes even
        // if the press has been moved to dead space.
        mButton.setSkipReleaseOnClick(true);

        mTimeLabel = new TimeLabel(context);
        mOverlays.addChild(mTimeLabel);
        // set default text size
        mTimeLabel.setTextSize(context.getResources(), R.dimen.w_text_small);
        mTimeLabel.setVisible(false);

        // Each animation frame invalidates only the spinner's own screen rectangle, rounding the
        // origin down and the far edge up so partly covered pixels are repainted.
        mLoadingIndicator = new LoadingIndicator(context.getResources(),
                R.drawable.spinner_black_16) {
            @Override
            public void update(long now) {
                super.update(now);
                int x1 = (int)Math.floor(getScreenX());
                int y1 = (int)Math.floor(getScreenY());
                int x2 = (int)Math.ceil(x1 + getWidth());
                int y2 = (int)Math.ceil(y1 + getHeight());
                WideWeatherCollapsedView.this.invalidate(x1, y1, x2, y2);
            }
        };
        // SCREEN blending lightens the spinner onto whatever is drawn beneath it instead of
        // painting it opaquely.
        mLoadingIndicator.getPaint().setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mLoadingIndicator.setId(Id.LOADING_INDICATOR);
        mOverlays.addChild(mLoadingIndicator);

        // Second, larger spinner used for updates while setup is not yet done.
        mPreLoadingIndicator = new LoadingIndicator(context.getResources(),
                R.drawable.spinner_48_inner_holo) {
            @Override
            public void update(long now) {
                super.update(now);
                int x1 = (int)Math.floor(getScreenX());
                int y1 = (int)Math.floor(getScreenY());
                int x2 = (int)Math.ceil(x1 + getWidth());
                int y2 = (int)Math.ceil(y1 + getHeight());
                WideWeatherCollapsedView.this.invalidate(x1, y1, x2, y2);
            }
        };
        mPreLoadingIndicator.getPaint().setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mPreLoadingIndicator.setId(Id.PRELOADING_INDICATOR);
        mOverlays.addChild(mPreLoadingIndicator);

        // Shown only while the view has focus; SelectionListener toggles it.
        mSelectionImage = new NinePatchImage(context.getResources(),
                R.drawable.focus_highlight);
        mSelectionImage.setVisible(false);
        mOverlays.addChild(mSelectionImage);

        mNetworkErrorStatus = new NetworkErrorStatus(context);
        mNetworkErrorStatus.setVisible(false);
        mOverlays.addChild(mNetworkErrorStatus);

        // Two instances of SelectionListener are registered; the class has no fields, so both
        // behave the same.
        setOnFocusChangeListener(new SelectionListener());
        setOnKeyListener(new SelectionListener());
        setFocusable(true);

        // Periodic task scheduled in onStart: it refreshes the visible time label and starts a
        // forecast update when the forecast needs one and shouldStartUpdating allows it for the
        // current state.
        mBackgroundTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long now) {
                if (mTimeLabel.isVisible() && mTimeLabel.refresh()) {
                    invalidate();
                }
                if (mForecast != null) {
                    if (mForecast.isUpdateNeeded()) {
                        // start updating if needed
                        if (shouldStartUpdating(getWeatherState(mForecast,
                                mSettings, mIsConnectionAvailable),
                                mIsConnectionAvailable)) {
                            mForecast.updateWeather();
                        }
                    }
                }
                return true;
            }
        };
        // RTL is detected once here; createLayout reads the flag to mirror its layouts.
        mIsRtlLanguage = BidiUtils.isRtlAlphabet(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The layout is built lazily on the first layout pass, and again after any code clears
        // mLayoutCreated and calls requestLayout.
        super.onLayout(changed, left, top, right, bottom);
        if (!mLayoutCreated) {
            createLayout();
        }
    }

    /**
     * Instantiate different layout based on setup state and animation conditions
     */
    protected void createLayout() {
        // Content size is a resource fraction of the view size; with two rows each row gets half
        // of it, for example h = 200 gives two rows of 100.
        Resources res = getContext().getResources();
        float w = res.getFraction(R.dimen.w_widget_fill_x, 1, 0) * getWidth();
        float h = res.getFraction(R.dimen.w_widget_fill_y, 1, 0) * getHeight();
        float contentWidth = w;
        int margin = res.getDimensionPixelSize(R.dimen.w_widget_margin);
        float layoutHeight = h;
        if (Utils.getNumberOfRows(res, (int) h) > 1) {
            mIsTwoRowWidget = true;
            layoutHeight = h / 2;
        }
        mContent.setSize(contentWidth, h);
        // The content is centered in the view.
        mContent.setPosition(getWidth() * 0.5f, getHeight() * 0.5f);
        mContent.setMargin(margin);
        mTopRowContainer.setSize(contentWidth, layoutHeight);

        if (mIsTwoRowWidget) {
            // The bottom row and the day/night layout are created once and kept for later
            // createLayout calls.
            if (mBottomRowContainer == null) {
                mBottomRowContainer = new Container();
                mContent.addChild(mBottomRowContainer);
            }
            if (mDayNightLayout == null) {
                mDayNightLayout = new DayNightLayout(Id.DAY_NIGHT_LAYOUT, getContext(),
                        BackplateType.BOTTOM_PLATE);
                mDayNightLayout.setVisible(false);
                mBottomRowContainer.addChild(mDayNightLayout);
            }
            mBottomRowContainer.setSize(contentWidth, layoutHeight);

            mTopRowContainer.layout(mContent, 0.5f, 0.5f, 0.5f, 1.0f);
            // The top and bottom rows get mirrored margins, each with one side set to zero.
            mTopRowContainer.setMargin(margin, margin, margin, 0.0f);
            mBottomRowContainer.layout(mContent, 0.5f, 0.5f, 0.5f, 0.0f);
            mBottomRowContainer.setMargin(margin, 0.0f, margin, margin);

            mDayNightLayout.setVisible(true);
            mDayNightLayout.setSizeTo(mBottomRowContainer, false);
            mDayNightLayout.setMargin(margin, 0.0f, margin, margin);
            mDayNightLayout.layoutInside(mBottomRowContainer, 0.5f, 0.0f, 0.5f, 0.0f);
            mDayNightLayout.layoutComponents();
            // The day/night layout survives rebuilds, so the isMirrored check keeps it from being
            // mirrored twice.
            if (mIsRtlLanguage && !mDayNightLayout.isMirrored()) {
                mDayNightLayout.mirrorLayout();
            }
        } else {
            mTopRowContainer.layout(mContent);
            mTopRowContainer.setMargin(margin);
        }

        // The overlays cover one row height and sit at the top edge, centered horizontally.
        mOverlays.setSize(contentWidth, layoutHeight);
        mOverlays.setPosition(getWidth() * 0.5f, 0.0f, 0.5f, 0.0f);
        mOverlays.setMargin(margin);

        mNetworkErrorStatus.setSize(contentWidth, layoutHeight);
        mNetworkErrorStatus.setMargin(margin);
        mNetworkErrorStatus.layout(mOverlays);

        mLoadingIndicator.layoutInside(mOverlays, 1.0f, 0.0f, 1.1f, -0.1f);

        mPreLoadingIndicator.layoutInside(mOverlays, 1.0f, 0.5f, 1.2f,
                0.5f + BaseLayout.getBottomPlateHeight(res) / 2.0f);

        // The time label is excluded from overlay mirroring; its pivot is set explicitly in the
        // RTL branch further down.
        mTimeLabel.setPreventLayoutMirroring(true);

        if (mIsRtlLanguage) {
            mOverlays.mirrorLayout();
        }

        // The button covers the whole view, not only the content area, so a touch anywhere on the
        // widget counts.
        mButton.setSize(getWidth(), getHeight());

        // The selection frame is 4 px smaller than the content's inner size in each dimension; for
        // example, 300x100 gives 296x96.
        mSelectionImage.setContentSize(mContent.getInnerWidth() - 4,
                mContent.getInnerHeight() - 4);
        mSelectionImage.layout(mContent);

        // A network error with no data gets a dedicated NetworkErrorLayout; every other state uses
        // the CurrentWeatherLayout.
        int state = getWeatherState(mForecast, mSettings, mIsConnectionAvailable);
        if (state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR) {
            // A new NetworkErrorLayout is built on each pass through this branch; cleanup at the
            // end of the branch clears it out of the top row again.
            NetworkErrorLayout networkError
                    = new NetworkErrorLayout(mWidget.getContext(),
                            mIsTwoRowWidget ? BackplateType.TOP_PLATE : BackplateType.SINGLE_PLATE);
            networkError.setId(Id.NETWORK_ERROR);
            networkError.setSize(contentWidth, layoutHeight);
            if (mIsTwoRowWidget) {
                networkError.setMargin(margin, margin, margin, 0.0f);
            } else {
                networkError.setMargin(margin);
            }
            networkError.layoutComponents();
            mTopRowContainer.addChild(networkError);
            networkError.layout(mTopRowContainer);
            if (mIsRtlLanguage) {
                networkError.mirrorLayout();
            }

            if (mForecast != null) {
                networkError.setCity(mForecast.getCity());
            }

            // The forecast is loaded if it is missing, so that later updates and retries have an
            // object to work on.
            mTimeLabel.setVisible(true);
            if (mForecast == null) {
                mForecast = loadWeather(mForecast, WideWeatherCollapsedView.this);
            }
            mNetworkErrorStatus.setVisible(false);
            if (mIsTwoRowWidget) {
                mDayNightLayout.setNetworkErrorState(0xffa8d0e6, 0xff4f9abb);
                mDayNightLayout.recreate();
            }
            // The layout is marked loaded and created, and cleanup(true) then builds the cache
            // from it and releases it. mLoaded ends false, so onDraw shows the error from the
            // cache even while focused.
            mLoaded = true;
            mLayoutCreated = true;
            cleanup(true);
        } else {
            // On the first build, any stale child with the CURRENT_WEATHER id is removed before
            // the new layout is added under that id.
            if (mCurrentWeatherLayout == null) {
                mCurrentWeatherLayout = new CurrentWeatherLayout(mWidget.getContext(),
                        this, mScheduler,
                        mIsTwoRowWidget ? BackplateType.TOP_PLATE : BackplateType.SINGLE_PLATE);

                mTopRowContainer.removeChild(Id.CURRENT_WEATHER);
                mCurrentWeatherLayout.setId(Id.CURRENT_WEATHER);
                mTopRowContainer.addChild(mCurrentWeatherLayout);
                mCurrentWeatherLayout.setSize(contentWidth, layoutHeight);
                if (mIsTwoRowWidget) {
                    mCurrentWeatherLayout.setMargin(margin, margin, margin, 0.0f);
                    mCurrentWeatherLayout.layout(mTopRowContainer, 0.5f, 0.0f, 0.5f, 0.0f);
                } else {
                    mCurrentWeatherLayout.setMargin(margin);
                    mCurrentWeatherLayout.layout(mTopRowContainer);
                }
                mCurrentWeatherLayout.layoutComponents();
                // The top plate gets a darker-to-lighter gradient and a fully transparent bottom
                // plate.
                mCurrentWeatherLayout.setBackPlateGradient(0xbf464646, 0x5f464646);
                mCurrentWeatherLayout.setBottomPlateColor(0x00000000);
                mCurrentWeatherLayout.refreshBackPlate(); // layoutComponents already called
                mCurrentWeatherLayout.refreshBottomPlate(); // layoutComponents already called
                if (mIsTwoRowWidget) {
                    // bottom row and top row plates mirror each other
                    mDayNightLayout.setBackPlateGradient(0x5f464646, 0xbf464646);
                    mDayNightLayout.refreshBackPlate(); // layoutComponents already called
                }
                if (mIsRtlLanguage) {
                    mCurrentWeatherLayout.mirrorLayout();
                    // The time label's pivot is on its right edge in RTL and on its left edge
                    // otherwise.
                    mTimeLabel.setPivotPoint(1.0f, 0.5f);
                } else {
                    mTimeLabel.setPivotPoint(0.0f, 0.5f);
                }
            } else {
                // Reuse path: the layout is reattached if cleanup detached it, and its resources
                // are rebuilt with recreate.
                if (mTopRowContainer.findById(Id.CURRENT_WEATHER) == null) {
                    mTopRowContainer.addChild(mCurrentWeatherLayout);
                }
                mCurrentWeatherLayout.recreate(mScheduler);
                if (mIsTwoRowWidget && !mFirstLoad) {
                    mDayNightLayout.recreate();
                }
                mFirstLoad = false;
                //Mark layout as loaded
                mLoaded = true;
            }

            // The time label is placed over the bottom-left label of the current weather layout.
            mTimeLabel.layout(mCurrentWeatherLayout.getBottomLeftLabel());

            // Only the setup states (1, 2 and 3) get the setup animation; state 5 never reaches
            // this branch.
            if (state != WEATHER_STATE_SETUP_DONE_RECEIVED
                    && state != WEATHER_STATE_NO_STATE
                    && state != WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA) {
                boolean animationReset;
                // Without a location, the picker title is shown; otherwise, the chosen city name
                // is shown.
                if (state == WEATHER_STATE_SETUP_STARTED_NO_LOCATION) {
                    animationReset = mCurrentWeatherLayout.createSetupAnimation(SETUP_CONDITION,
                            res.getString(R.string.picker_title));
                } else {
                    animationReset = mCurrentWeatherLayout.createSetupAnimation(SETUP_CONDITION,
                            mSettings.getCityName());
                }
                if (mIsTwoRowWidget) {
                    mDayNightLayout.setSetupState(mCurrentWeatherLayout.getTopColor(),
                            mCurrentWeatherLayout.getBottomColor());
                }
                // When createSetupAnimation returns true, the layout's resources are released
                // before recreate rebuilds them.
                if (animationReset) {
                    mCurrentWeatherLayout.release();
                }
                mCurrentWeatherLayout.recreate(mScheduler);
                if (mIsTwoRowWidget) {
                    mDayNightLayout.recreate();
                }
                //Mark layout as loaded
                mLoaded = true;

                // Only a location set with a connection available triggers the first forecast load
                // and fetch.
                if (state == WEATHER_STATE_SETUP_STARTED_LOCATION) {
                    mForecast = loadWeather(mForecast, WideWeatherCollapsedView.this);
                }
            } else if (mFocused || mRefreshForcastWhileInExpanded) {
                mRefreshForcastWhileInExpanded = false;
                mForecast = loadWeather(mForecast, WideWeatherCollapsedView.this);
            }
            // Clicks are enabled in states 4, 1 and 6; an earlier true value is not cleared here.
            if (state == WEATHER_STATE_SETUP_DONE_RECEIVED
                    || state == WEATHER_STATE_SETUP_STARTED_NO_LOCATION
                    || state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA) {
                mClickable = true;
            }

            if (state == WEATHER_STATE_SETUP_STARTED_NO_LOCATION) {
                mCurrentWeatherLayout.getBottomLeftLabel().setText(
                        res, R.string.tap_to_setup);
            } else {
                mCurrentWeatherLayout.getBottomLeftLabel().setText(null);
            }
            // The status line shows the no-connection text in state 3 and the last-updated text in
            // state 6 (only when that text is not empty); in all other states it is hidden.
            if (state == WEATHER_STATE_SETUP_STARTED_LOCATION_NO_CONNECTION) {
                mNetworkErrorStatus.setText(res, R.string.no_connection);
                mNetworkErrorStatus.setVisible(true);
            } else if (state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA
                    && mForecast != null) {
                mNetworkErrorStatus.setLastUpdatedText(
                        mForecast.getLastUpdateStored(), mForecast.getCurrentGmtOffset());
                if (!mNetworkErrorStatus.getText().equals("")) {
                    mNetworkErrorStatus.setVisible(true);
                }
            } else {
                mNetworkErrorStatus.setVisible(false);
            }

            //Mark layout as created
            mLayoutCreated = true;
            // An unfocused view snapshots the new layout into the cache and releases it; a focused
            // view keeps it live for animation.
            if (!mFocused) {
                //Free resources, bitmap cache is built anyway if needed
                cleanup(true);
            }
        }
        // Key focus is allowed only in states 4 and 1.
        if (state == WEATHER_STATE_SETUP_DONE_RECEIVED
                || state == WEATHER_STATE_SETUP_STARTED_NO_LOCATION) {
            setFocusable(true);
        } else {
            setFocusable(false);
        }
        invalidate();
    }

    /**
     * Returns the forecast to keep. After a settings change (mUpdateWeather), the flag is consumed
     * once and a new forecast is built and fetched in states 4, 5 and 2; in any other state the
     * passed forecast, possibly null, is returned unchanged. Otherwise the existing forecast, or a
     * new one, loads its cached data and invalidates the view when done.
     */
    public WeatherForecast loadWeather(WeatherForecast forecast,
            WeatherForecast.WeatherListener listener) {
        if (mUpdateWeather) {
            mUpdateWeather = false;
            int state = getWeatherState(forecast, mSettings, mIsConnectionAvailable);
            if (state == WEATHER_STATE_SETUP_DONE_RECEIVED
                    || state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR
                    || state == WEATHER_STATE_SETUP_STARTED_LOCATION) {
                forecast = new WeatherForecast(
                        mWidget.getContext(), mWidgetId, listener);
                if (shouldStartUpdating(state, mIsConnectionAvailable)) {
                    forecast.updateWeather();
                }
            }
        } else {
            if (forecast == null) {
                forecast = new WeatherForecast(mWidget.getContext(), mWidgetId, listener);
            }
            forecast.loadCachedWeather(new WeatherForecast.CachedWeatherListener() {
                @Override
                public void onCachedWeatherUpdateDone() {
                    invalidate();
                }
            });
        }
        return forecast;
    }

    /**
     * The filter is set first, and the cache is rebuilt from the live content if it is loaded;
     * onDraw then draws the cache through the filtered paint while highlighted.
     */
    private void highlight() {
        mBitmapCachePaint.setColorFilter(Elements.getHighlightFilter());
        if (mLoaded) {
            buildBitmapCache();
        }
        mHighlighted = true;
        invalidate();
    }

    private void unhighlight() {
        mBitmapCachePaint.setColorFilter(null);
        mHighlighted = false;
        invalidate();
    }

    /**
     * States 4 and 6 with a cache open the expanded activity, state 1 opens the location picker,
     * and any other state only clears the highlight.
     */
    private void click() {
        int state = getWeatherState(mForecast, mSettings, mIsConnectionAvailable);
        if ((state == WEATHER_STATE_SETUP_DONE_RECEIVED
                || state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA)
                && mBitmapCache != null) {
            mExpanded = true;
            mClickable = false;
            // Overlays are drawn onto the cache, with the loading spinner hidden and then
            // restored, so the snapshot handed to the expanded activity shows the time label and
            // status.
            boolean hide = mLoadingIndicator.isVisible();
            mLoadingIndicator.setVisible(false);
            Canvas canvas = new Canvas(mBitmapCache);
            mOverlays.draw(canvas);
            mLoadingIndicator.setVisible(hide);

            // Animation bundle
            Bundle animationBundle = new Bundle();
            // Saving animation info
            Recreatable c = (Recreatable)mCurrentWeatherLayout.findById(Id.CONDITION_ANIMATION);
            if (c != null) {
                Bundle animationSetupBundle = c.saveToBundle();
                if (animationSetupBundle != null) {
                    animationBundle.putBundle(ExpandedProtocol.KEY_SETUP_BUNDLE,
                            animationSetupBundle);
                }
            }
            mCurrentWeatherLayout.pauseAnimation();
            animationBundle.putLong(ExpandedProtocol.KEY_ANIMATION_TIME,
                    mCurrentWeatherLayout.getAnimationTime());

            Intent intent = new Intent();
            intent.putExtra(ExpandedProtocol.INTENT_EXTRA_ANIMATION_BUNDLE, animationBundle);
            intent.putExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID, mWidgetId.toString());
            intent.putExtra(ExpandedProtocol.WIDGET_WIDTH, getWidth());
            intent.putExtra(ExpandedProtocol.WIDGET_HEIGHT, getHeight());
            // Start expanded activity
            mWidget.startExpandedActivity(WideWeatherExpandedActivity.class, intent,
                    mBitmapCache);
        } else if (state == WEATHER_STATE_SETUP_STARTED_NO_LOCATION) {
            mSetupEntered = true;
            mClickable = false;
            Intent intent = new Intent(mWidget.getContext(), LocationActivity.class);
            intent.putExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID, mWidgetId.toString());
            // The picker is started in a new task that stays out of the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS // Do not show it in recents
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );
            mWidget.getActivity().startActivity(intent);
        } else {
            unhighlight();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            mTimeLabel.refresh();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while not clickable consumes the event, so a broken or busy widget
        // ignores taps.
        if (mClickable) {
            return mOverlays.dispatchTouchEvent(event);
        } else {
            // Do not allow a click for a "broken" widget
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Live drawing happens when the view is focused, loaded and not highlighted, when no cache
        // exists yet, or while the cache is being built; otherwise the cache is drawn. For
        // example, an unfocused view with a cache draws the cache plus overlays.
        if (((mFocused && mLoaded && !mHighlighted) || mBitmapCache == null)
                || mBuildingBitmapCache) {
            mScheduler.update();
            mContent.draw(canvas);
        } else {
            drawBitmapCache(canvas);
        }
        // Overlays are left out of the cache snapshot and drawn on top of it at display time.
        if (!mBuildingBitmapCache) {
            drawOverlays(canvas);
        }
        // The host is notified after every frame, whether live or cached.
        mWidget.notifyDrawFinished();
    }

    protected void drawBitmapCache(Canvas canvas) {
        if (mBitmapCache != null) {
            // The cache is built at view size, so both offsets are zero unless the view has been
            // resized since the cache was built.
            float left = (getWidth() - mBitmapCache.getWidth()) * 0.5f;
            float top = (getHeight() - mBitmapCache.getHeight()) * 0.5f;
            canvas.drawBitmap(mBitmapCache, left, top, mBitmapCachePaint);
        }
    }

    protected void drawOverlays(Canvas canvas) {
        mOverlays.draw(canvas);
    }

    /**
     * Builds the bitmap cache. This means drawing this view to
     * mBitmapCache in memory.
     */
    public void buildBitmapCache() {
        int width = getWidth();
        int height = getHeight();
        // A zero-sized view has nothing to draw, and Bitmap.createBitmap rejects zero dimensions.
        if (width == 0 || height == 0) {
            return;
        }
        if (mBitmapCache != null
                && mBitmapCache.getWidth() == width
                && mBitmapCache.getHeight() == height) {
            // A cache of the same size is reused and cleared to transparent instead of being
            // reallocated.
            mBitmapCache.eraseColor(0);
        } else {
            mBitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mBitmapCache);
        // Makes onDraw draw the content only, without overlays
        mBuildingBitmapCache = true;
        // draw routes through onDraw, which sees mBuildingBitmapCache and draws the live content
        // only.
        draw(canvas);
        mBuildingBitmapCache = false;
    }

    @Override
    public void onWeatherUpdating(WeatherForecast sender, boolean cached) {
    }

    @Override
    public void onWeatherUpdatingAsync(WeatherForecast sender, boolean cached) {
        // Only network updates show a spinner: the small one once setup is done, and the larger
        // pre-loading one during setup. postInvalidate can be called from any thread.
        if (!cached) {
            int state = getWeatherState(mForecast, mSettings, mIsConnectionAvailable);
            if (state == WEATHER_STATE_SETUP_DONE_RECEIVED
                    || state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR
                    || state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA) {
                mLoadingIndicator.show(mScheduler);
            } else {
                mPreLoadingIndicator.show(mScheduler);
            }
            postInvalidate();
        }
    }

    @Override
    public void onWeatherUpdateFinished(WeatherForecast sender, boolean cached) {
        // Another update is chained while the forecast still needs one and the state allows it;
        // otherwise both spinners are hidden.
        if (sender.isUpdateNeeded()
                && shouldStartUpdating(getWeatherState(mForecast,
                        mSettings, mIsConnectionAvailable),
                        mIsConnectionAvailable)) {
            sender.updateWeather();
        } else {
            mLoadingIndicator.hide(mScheduler);
            mPreLoadingIndicator.hide(mScheduler);
        }

        // A successful network update ends the retries.
        if (!cached) {
            mNbrNetworkRetries = 0;
        }

        // A network result that arrives here clears any stored error state on the forecast.
        if (!cached
                && sender.getState() != WeatherForecast.STATE_SUCCESS) {
            // Clear the error state after a successful update
            sender.setState(WeatherForecast.STATE_SUCCESS, true);
        }

        // Detect first successful weather update and set to ready
        if (mSettings.setSetupState(Settings.VALUE_SETUP_STATE_DONE)) {
            // Save result
            mSettings.save(false);
        }

        // The layout is refreshed for the state computed after the setup state change above.
        handleNewForecastData(sender, cached);

        invalidate();
    }

    @Override
    public void onWeatherUpdateFailed(WeatherForecast sender, boolean cached) {
        // A failed cache load, or a forecast still needing an update, triggers a network fetch
        // when the state allows it.
        if ((cached || sender.isUpdateNeeded())
                && shouldStartUpdating(getWeatherState(mForecast,
                        mSettings, mIsConnectionAvailable),
                        mIsConnectionAvailable)) {
            // If updating from cache then make sure to start update instead of
            // showing error.
            sender.updateWeather();
        } else {
            // Make sure animation is stopped since updating was not even started
            mLoadingIndicator.hide(mScheduler);
            mPreLoadingIndicator.hide(mScheduler);
            // A cache load that failed while the forecast is in error still starts a fetch if a
            // connection is available.
            if (cached && sender.getState() == WeatherForecast.STATE_ERROR
                    && mIsConnectionAvailable) {
                // Cached data is in network error state, start an update
                sender.updateWeather();
            }
        }
        handleNewForecastData(sender, cached);
    }

    @Override
    public void onWeatherNetworkError(WeatherForecast sender, boolean cached) {
        int state = getWeatherState(mForecast,
                mSettings, mIsConnectionAvailable);
        // When a network fetch fails while offline and the forecast reports -1 as its current
        // condition, cached data is loaded to have something to show.
        if (mForecast != null
                && !cached
                && !mIsConnectionAvailable
                && mForecast.getCurrentCondition() == -1) {
            mForecast.loadCachedWeather(new WeatherForecast.CachedWeatherListener() {
                @Override
                public void onCachedWeatherUpdateDone() {
                    invalidate();
                }
            });
        }

        // In the error-without-data state there is no retry counting; a fetch starts only if one
        // is needed and a connection is available.
        if (state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR) {
            if (sender.isUpdateNeeded() && mIsConnectionAvailable) {
                sender.updateWeather();
            } else {
                // Make sure animation is stopped since updating was not even started
                mLoadingIndicator.hide(mScheduler);
                mPreLoadingIndicator.hide(mScheduler);
            }
        } else {
            // Otherwise failed fetches are retried up to three times with doubling delays of 2000,
            // 4000 and 8000 ms. A network result passed to onWeatherUpdateFinished resets the
            // counter; being offline skips straight to the error handling.
            if (mIsConnectionAvailable
                    && mNbrNetworkRetries < MAX_NBR_NETWORK_RETRIES) {
                mNbrNetworkRetries++;
                // Retry with an exponentially growing delay
                mRetryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mForecast != null) {
                            mForecast.updateWeather();
                        }
                    }
                };
                postDelayed(mRetryRunnable,
                        ((int)Math.pow(2, mNbrNetworkRetries - 1)) * FIRST_RETRY_DELAY);
            } else {
                // The error state is set and the cache loaded only once, on the transition into
                // error.
                if (sender.getState() != WeatherForecast.STATE_ERROR) {
                    sender.setState(WeatherForecast.STATE_ERROR, true);
                    // We got a network error; load weather info from cache
                    sender.loadCachedWeather(null);
                }
                mLoadingIndicator.hide(mScheduler);
                mPreLoadingIndicator.hide(mScheduler);
                handleNewForecastData(sender, cached);
            }
        }
        invalidate();
    }

    /**
     * Applies forecast data according to the current state. States 4 and 6 refresh the weather
     * layouts, or request a rebuild if they are missing or detached. State 5 drops the current
     * layout so createLayout builds the error layout, state 3 rebuilds to show the no-connection
     * status, and other states disable clicks.
     */
    private void handleNewForecastData(WeatherForecast forecast, boolean cached) {
        int state = getWeatherState(mForecast,
                mSettings, mIsConnectionAvailable);
        switch (state) {
            case WEATHER_STATE_SETUP_STARTED_NO_LOCATION:
                // No forecast data to process
            break;
            case WEATHER_STATE_SETUP_DONE_RECEIVED:
            case WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA:
                // We should always have the current weather data here, check anyway
                if (mCurrentWeatherLayout != null) {
                    mCurrentWeatherLayout.setDisplayRealfeel(mSettings.getShowRealFeel());
                    // When refresh returns true, the layout's resources are released before
                    // recreate.
                    if (mCurrentWeatherLayout.refresh(forecast)) {
                        mCurrentWeatherLayout.release();
                    }
                    mCurrentWeatherLayout.recreate(mScheduler);
                    ((TimeLabel) mCurrentWeatherLayout.getBottomLeftLabel()).setGmtOffset(
                            forecast.getCurrentGmtOffset());
                    if (mIsTwoRowWidget) {
                        mDayNightLayout.refresh(forecast, mCurrentWeatherLayout.getTopColor(),
                                mCurrentWeatherLayout.getBottomColor());
                        mDayNightLayout.recreate();
                    }
                    mTimeLabel.setVisible(true);
                    // cleanup may have detached the layout; in that case a full rebuild is
                    // requested instead of marking the layout loaded.
                    if (mTopRowContainer.findById(Id.CURRENT_WEATHER) == null) {
                        // The current weather layout is not attached, request a new layout
                        mLayoutCreated = false;
                        requestLayout();
                    } else {
                        //Mark layout as loaded
                        mLoaded = true;
                        mClickable = true;
                    }
                } else {
                    mTimeLabel.setVisible(true);
                    mLayoutCreated = false;
                    // There is no weather layout set yet
                    requestLayout();
                }
                if (state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA) {
                    mNetworkErrorStatus.setLastUpdatedText(
                            forecast.getLastUpdateStored(), forecast.getCurrentGmtOffset());
                    if (!mNetworkErrorStatus.getText().equals("")) {
                        mNetworkErrorStatus.setVisible(true);
                    }
                } else {
                    mNetworkErrorStatus.setVisible(false);
                }
                mTimeLabel.setGmtOffset(forecast.getCurrentGmtOffset());
                mTimeLabel.refresh();
                break;
            case WEATHER_STATE_SETUP_DONE_NETWORK_ERROR:
                // Nulling the current layout after cleanup makes the next createLayout construct a
                // fresh one if the state leaves the error.
                cleanup(false);
                mLayoutCreated = false;
                mCurrentWeatherLayout = null;
                requestLayout();
                mClickable = false;
                break;
            case WEATHER_STATE_SETUP_STARTED_LOCATION_NO_CONNECTION:
                mLayoutCreated = false;
                requestLayout();
                mClickable = false;
                break;
           default:
               mClickable = false;
               break;
        }
    }

    /**
     * @return The state of the associated weather forecast.
     */
    protected int getState() {
        // Returns -1 when no forecast object exists.
        return (mForecast != null) ? mForecast.getState() : -1;
    }

    /**
     * Cleans up any used memory.
     *
     * @param createBitmapCache If set to true, a bitmap cache will be built before the memory is
     *            cleared up if the layout has been created.
     */
    protected void cleanup(boolean createBitmapCache) {
        // The snapshot step runs only when the layout is loaded or no cache exists; an unloaded
        // view keeps its existing cache. For example, onDefocus after a focused session builds the
        // cache from the live layout and then marks it not created.
        if (mLoaded || mBitmapCache == null) {
            mLoaded = false;
            if (mLayoutCreated) {
                if (createBitmapCache) {
                    buildBitmapCache();
                }
                mLayoutCreated = false;
            }
        }
        // The layouts' resources are always released, whatever happened above.
        if (mCurrentWeatherLayout != null) {
            mCurrentWeatherLayout.release();
        }
        if (mDayNightLayout != null) {
            mDayNightLayout.release();
        }
        clearAll();
    }

    protected void clearAll() {
        // The current weather layout is detached but kept in its field, so createLayout can
        // reattach and recreate it.
        mTopRowContainer.removeChild(mCurrentWeatherLayout);
        mTopRowContainer.clearAllDescendants();
    }

    /**
     * @return A rough estimate in bytes on how much memory this view uses.
     */
    protected int getBitmapMemoryUsage() {
        int bitmapCacheUsage = 0;
        if (mBitmapCache != null) {
            // Bytes are height times row stride; for example, 400x200 ARGB_8888 gives 200 × 1600 =
            // 320000.
            bitmapCacheUsage = mBitmapCache.getHeight() * mBitmapCache.getRowBytes();
        }
        Log.d(CLASS_NAME, "### [" + Thread.currentThread().getName()
                + "] WideWeatherCollapsedView.getBitmapMemoryUsage: bitmap cache: "
                + bitmapCacheUsage);

        // Adds estimates for both component trees to the cache size; every call also writes a
        // debug log line.
        return Utils.getBitmapMemoryUsage(mContent, true)
                + Utils.getBitmapMemoryUsage(mOverlays, true) + bitmapCacheUsage;
    }

    public void onCreate() {
    }

    public void onStart() {
        // Undoes the block from onStop and schedules the background task again, since onStop
        // unscheduled all tasks.
        mScheduler.unblock();
        mScheduler.scheduleDelayedTask(mBackgroundTask, 2000, 1000);
    }

    public void onResume() {
        // Clearing these flags lets the next onDefocus unregister the settings listeners and
        // rebuild the cache.
        mExpanded = false;
        mSetupEntered = false;
    }

    public void onFocus() {
        // Settings are initialized and listeners registered on each focus; onDefocus may have
        // unregistered them.
        mSettings.init();
        mSettings.registerListeners();
        mConnectionStateManager.start();
        int state = getWeatherState(mForecast,
                mSettings, mIsConnectionAvailable);
        // A spinner is shown immediately if a fetch is running or about to start, picked the same
        // way as in onWeatherUpdatingAsync.
        if (mForecast != null
                && (mForecast.isUpdating()
                || (mForecast.isUpdateNeeded() && shouldStartUpdating(state,
                        mIsConnectionAvailable)))) {
            if (state == WEATHER_STATE_SETUP_DONE_RECEIVED
                    || state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR
                    || state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA) {
                mLoadingIndicator.show(mScheduler);
            } else {
                mPreLoadingIndicator.show(mScheduler);
            }
        }
        // After a settings change the cache and layouts are discarded. With the cache nulled
        // first, cleanup's snapshot block runs but builds nothing because it is passed false.
        if (mUpdateWeather) {
            mLayoutCreated = false;
            mBitmapCache = null;
            mTimeLabel.setVisible(false);
            cleanup(false);
            // force recreation of layout
            mCurrentWeatherLayout = null;
        }
        // The layout is always rebuilt on focus so the live content matches the current state.
        mLayoutCreated = false;
        mFocused = true;
        requestLayout();
        invalidate();
    }

    public void onDefocus() {
        // While expanded or in setup, the listeners stay registered so changes made there still
        // reach this view.
        if (!mExpanded && !mSetupEntered) {
            mSettings.unregisterListeners();
        }
        mConnectionStateManager.stop();
        // A synthetic cancel ends any press in progress so the button does not stay pressed.
        dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0));
        unhighlight();
        // When expanding, click already drew the snapshot into the cache, so no new cache is
        // built.
        if (mExpanded) {
            // If we are just expanding to full screen, update the bitmap cache
            // later
            cleanup(false);
        } else {
            cleanup(true);
        }
        mFocused = false;
    }

    public void onPause() {
        unhighlight();
        // Clicks stay disabled until createLayout or handleNewForecastData enables them again.
        mClickable = false;
    }

    public void onStop() {
        mLoadingIndicator.hide(mScheduler);
        mPreLoadingIndicator.hide(mScheduler);
        mScheduler.block();
        mScheduler.unscheduleAllTasks();
    }

    public void onDestroy() {
        // Removes a pending network retry before the forecast is closed.
        removeCallbacks(mRetryRunnable);
        if (mForecast != null) {
            mForecast.close(true);
        }
        cleanup(false);
        mScheduler.unscheduleAllTasks();
        mSettings.unregisterListeners();
    }

    public void onRequest(long requestId, String request, Bundle params) {
        // A snapshot refresh drops the forecast so it is reloaded on the next createLayout.
        if (ExpandedProtocol.REFRESH_SNAPSHOT.equals(request)) {
            mForecast = null;
            requestLayout();
        } else if (ExpandedProtocol.REFRESH_ANIMATION.equals(request)
                && mCurrentWeatherLayout != null
                && params != null) {
            long animTime = params.getLong(ExpandedProtocol.KEY_ANIMATION_TIME, 0);
            Bundle animationSetupBundle =
                    params.getBundle(ExpandedProtocol.KEY_SETUP_BUNDLE);
            // The animation time and setup bundle from the expanded view are applied so the
            // collapsed animation resumes where it left off; the forecast is reloaded on rebuild
            // even if unfocused.
            mCurrentWeatherLayout.setAnimationTime(animTime);
            mCurrentWeatherLayout.setReceivedBundle(animationSetupBundle);

            mForecast = null;
            mLayoutCreated = false;
            mRefreshForcastWhileInExpanded = true;
            requestLayout();
        }
    }

    /**
     * State 4 always allows an update regardless of connectivity; states 2, 5 and 6 need a
     * connection; all other states never update. For example, state 6 while offline gives false.
     */
    private static boolean shouldStartUpdating(int weatherState, boolean hasNetworkConnection) {
        boolean res = false;
        if (weatherState == WEATHER_STATE_SETUP_DONE_RECEIVED) {
            res = true;
        } else if (hasNetworkConnection && (weatherState == WEATHER_STATE_SETUP_STARTED_LOCATION
                        || weatherState == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR
                        || weatherState == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA)) {
            res = true;
        }
        return res;
    }

    /**
     * Helper method to get the current widget state while taking any current forecast object into
     * account.
     *
     * @param forecast The current weather forecast object, may be null
     * @param settings The widget settings object
     * @param hasNetworkConnection
     * @return The widget state, one of the WEATHER_STATE_* constants
     */
    private static int getWeatherState(WeatherForecast forecast, Settings settings,
            boolean hasNetworkConnection) {
        // Maps settings and forecast onto the WEATHER_STATE_* values. For example, setup started
        // with a city id but no connection gives 3, while setup done with a forecast in error that
        // has valid but outdated data gives 6.
        if (!settings.isLoaded()) {
            return WEATHER_STATE_NO_STATE;
        }

        int state = settings.getSetupState();
        if (state == Settings.VALUE_SETUP_STATE_STARTED) {
            // A location is either a city id or both coordinates.
            if (settings.getCityId() != null
                    || (settings.getLatitude() != null && settings.getLongitude() != null)) {
                // we have a location but we may need to wait until connection comes online
                if (hasNetworkConnection) {
                    return WEATHER_STATE_SETUP_STARTED_LOCATION;
                } else {
                    return WEATHER_STATE_SETUP_STARTED_LOCATION_NO_CONNECTION;
                }
            } else {
                return WEATHER_STATE_SETUP_STARTED_NO_LOCATION;
            }
        } else if (state != Settings.VALUE_SETUP_STATE_DONE) {
            return WEATHER_STATE_NO_STATE;
        } else if (forecast == null
                || forecast.getState() != WeatherForecast.STATE_ERROR) {
            return WEATHER_STATE_SETUP_DONE_RECEIVED;
        } else if (forecast.hasValidWeatherData()) {
            //Detect if weather data is too old
            if (forecast.isWeatherDataUpToDate()) {
                return WEATHER_STATE_SETUP_DONE_RECEIVED;
            } else {
                return WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA;
            }
        } else {
            return WEATHER_STATE_SETUP_DONE_NETWORK_ERROR;
        }
    }

    @Override
    public void onConnectionAvailability(boolean isAvailable) {
        // Only the flag is stored; the next state computation picks it up.
        mIsConnectionAvailable = isAvailable;
    }

    @Override
    public void onSettingsChanged() {
        int state = getWeatherState(mForecast, mSettings, mIsConnectionAvailable);
        // Once setup is done, a settings change makes the next loadWeather build and fetch a new
        // forecast.
        if (state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR_HAS_FORECAST_DATA
                || state == WEATHER_STATE_SETUP_DONE_RECEIVED
                || state == WEATHER_STATE_SETUP_DONE_NETWORK_ERROR) {
            // Next time weather layout is requested, update weather
            mUpdateWeather = true;
        }
        mForecast = null;
        mLayoutCreated = false;
        mTimeLabel.setVisible(false);
        // Unfocused views wait for onFocus, which always requests a layout.
        if (mFocused) {
            requestLayout();
        }
    }

    @Override
    public void onSettingsLoaded() {
        // Same reset as a settings change, but without requesting a fresh fetch.
        mForecast = null;
        mLayoutCreated = false;
        mTimeLabel.setVisible(false);
        if (mFocused) {
            requestLayout();
        }
    }

    /**
     * Handles key selection and focus for the view; keys work only while the selection frame is
     * visible, which is while the view has focus.
     */
    protected class SelectionListener
            implements View.OnFocusChangeListener, View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if (mSelectionImage != null && mSelectionImage.isVisible()) {
                // Center or Enter highlights on key down and clicks then unhighlights on key up;
                // both are consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        highlight();
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        click();
                        unhighlight();
                    }
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus clears any highlight and hides the selection frame; gaining focus shows
            // it.
            if (mSelectionImage != null) {
                if (!hasFocus) {
                    unhighlight();
                }
                mSelectionImage.setVisible(hasFocus);
                postInvalidate();
            }
        }
    }

}
