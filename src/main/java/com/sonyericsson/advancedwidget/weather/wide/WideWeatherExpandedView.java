/*
 * Runs the full-screen expanded form of a weather widget, from the collapsed widget's snapshot to
 * live forecast plates and back. Each step waits for the one before it: the first layout places
 * the widget snapshot where the widget sits on screen, and the first scheduler tick hides the real
 * widget and slides the snapshot to its expanded position. When the slide finishes, the live
 * layout is built and the cached forecast loaded, and the first finished forecast update swaps the
 * snapshot for live plates and flips them open one after another. mState moves OPENING, OPENED,
 * CLOSING, CLOSED; the lifecycle, back, touch and key handlers read it to choose between animating
 * closed and finishing the activity at once. The scheduler advances only from onDraw, so every
 * animation step calls invalidate to request the next frame.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.settings.Settings;
import com.sonyericsson.advancedwidget.weather.utils.ConnectionStateManager;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.Recreatable;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.expandablewidget.RequestCallback;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.ImageButton;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.Animation;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.UUID;

/**
 * Base view for the expanded widget.
 */
public class WideWeatherExpandedView extends View
        implements WeatherForecast.WeatherListener, ConnectionStateManager.AvailabilityListener {

    /**
     * The debug print activate.
     */
    private static final boolean DEBUG_PRINT = false;

    /**
     * The velocity tolerance before locks the final position.
     */
    public static final float VELOCITY_TOLERANCE = 0.02f;

    /**
     * The position tolerance before locks the final position.
     */
    public static final float POSITION_TOLERANCE = 0.01f;

    /**
     * Simple class name, for use as a log tag.
     */
    public static final String CLASS_NAME = WideWeatherExpandedView.class.getSimpleName();

    /**
     * Height of the fifteen day plate relative to the other plates.
     */
    public static final float FIFTEENDAY_HEIGHT = 0.37f;

    /**
     * The number of retries before we display an error message.
     */
    private static final int MAX_NBR_NETWORK_RETRIES = 3;

    /**
     * The first retry is done after this delay.
     */
    private static final int FIRST_RETRY_DELAY = 2 * 1000;

    /**
     * Lifecycle states held in mState: OPENING from construction, OPENED once the last fold-out
     * flip ends, CLOSING once close() starts the close animations, and CLOSED once onStop has
     * released resources.
     */
    private static final int STATE_OPENING = 0;

    private static final int STATE_OPENED = 1;

    private static final int STATE_CLOSING = 2;

    private static final int STATE_CLOSED = 3;

    /**
     * The number of instances of the component.
     */
    private static int sInstances = 0;

    /**
     * The width of the small widget.
     */
    private final float mWidgetWidth;

    /**
     * The height of the small widget.
     */
    private final float mWidgetHeight;

    /**
     * The height of the row.
     */
    private final float mWidgetRowHeight;

    /**
     * True if is a two rows widgets.
     */
    private final boolean mIsTwoRowWidget;

    /**
     * The activity hosting this view.
     */
    protected final WideWeatherExpandedActivity mActivity;

    /**
     * The id of the widget.
     */
    protected final UUID mWidgetId;

    /**
     * The number of network retries done so far.
     */
    protected int mNbrNetworkRetries;
    /**
     * Pending delayed network retry posted by onWeatherNetworkError; onDestroy removes it so it
     * cannot run after the view is gone.
     */
    private Runnable mRetryRunnable;

    /**
     * Horizontal centre and top of the collapsed widget in window coordinates, with the status bar
     * height subtracted. Both are read and written under mBoundsLock because the bounds request
     * callback can replace them while an animation reads them.
     */
    protected float mWidgetX;

    protected float mWidgetY;

    /**
     * Set when the open slide finishes; the next onWeatherUpdateFinished clears it and starts the
     * fold-out, so the fold-out runs once.
     */
    protected boolean mReadyForAnimation;

    /**
     * Guards createLayout so repeated onLayout passes do not rebuild the content tree.
     */
    protected boolean mLayoutCreated;

    /**
     * Periodic task started by onOpened: it refreshes the time label and, when connected, asks the
     * forecast to update when it reports that an update is needed.
     */
    protected Scheduler.Task mBackgroundTask;

    /**
     * Root of the component tree drawn by onDraw and searched with findById; createLayout replaces
     * the empty container made in the constructor.
     */
    protected Container mContent;

    protected TimeLabel mTimeLabel;

    protected NinePatchImage mSelectionImage;

    protected NetworkErrorStatus mNetworkErrorStatus;

    /**
     * Image of the collapsed widget, shown during the open slide and removed once live content is
     * visible.
     */
    protected Image3d mAnimScreenshot;

    /**
     * Null until setupLayout finds a valid location in the widget's settings.
     */
    protected WeatherForecast mForecast;

    protected NinePatchImage mNinePatchBackground;

    protected LoadingIndicator mLoadingIndicator;

    protected boolean mIsRtlLanguage;

    /**
     * One of the STATE_ constants above.
     */
    protected int mState;

    /**
     * Item that currently owns D-pad focus; the key listener walks the links between items to
     * change it.
     */
    protected SelectionItem mSelectedItem;

    private final ConnectionStateManager mConnectionStateManager;

    protected final Scheduler mScheduler;

    /**
     * Expanded top position as a fraction of this view's height.
     */
    private final float mExpandedYPosition;

    private int mOrientation;

    /**
     * Updated by the connection manager callback; starts true so work is not blocked before the
     * first report.
     */
    private boolean mIsConnectionAvailable = true;

    /**
     * Start time handed to a continuous condition animation so it carries on from the collapsed
     * widget; -1 when the bundle has no such value.
     */
    private final long mAnimationTime;

    /**
     * Setup bundle from the collapsed widget, passed on to the current-weather layout.
     */
    private final Bundle mAnimationSetup;

    /**
     * The lock to use when reading the bounds of the widget.
     */
    protected final Object mBoundsLock = new Object();

    /**
     * Create the WideWeatherExpandedView.
     * @param activity context.
     * @param widgetId id of the widget.
     * @param data the bundle sent from the interface part of the widget.
     * @param widgetWidth the width of the widget to be expanded.
     * @param widgetHeight the height of the widget to be expanded.
     */
    public WideWeatherExpandedView(WideWeatherExpandedActivity activity, UUID widgetId,
            Bundle data, int widgetWidth, int widgetHeight) {
        super(activity);
        Resources res = getResources();

        // The widget's usable width is a resource fraction of the width passed in. For example, a
        // fraction of 0.9 and a width of 400 give 360.
        mWidgetWidth = res.getFraction(
                R.dimen.w_widget_fill_x, widgetWidth, 0);
        mWidgetHeight = widgetHeight;
        // With base 1 the fraction comes back unscaled, so 0.25 means a quarter of the view
        // height.
        mExpandedYPosition = res.getFraction(R.dimen.w_expanded_y_position, 1, 0);

        // A widget taller than one row is treated as two rows of equal height. For example, a
        // height of 240 that counts as two rows gives a row height of 120.
        int numRows = Utils.getNumberOfRows(res, (int)mWidgetHeight);
        if (numRows > 1) {
            mIsTwoRowWidget = true;
            mWidgetRowHeight = mWidgetHeight / 2f;
        } else {
            mIsTwoRowWidget = false;
            mWidgetRowHeight = mWidgetHeight;
        }

        // Counts live views; onDestroy decrements it and onStop reads it.
        sInstances++;
        mActivity = activity;
        mWidgetId = widgetId;

        mAnimationSetup = data.getBundle(ExpandedProtocol.KEY_SETUP_BUNDLE);
        // Stays -1 when the sender did not include an animation time.
        mAnimationTime = data.getLong(ExpandedProtocol.KEY_ANIMATION_TIME, -1);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mActivity.getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Bitmap density settings must be set before any component below decodes its bitmaps.
        BitmapUtils.setupDensityEmulation(mActivity);
        BitmapUtils.setDefaultBitmapDensity(res.getInteger(R.integer.w_bitmap_dpi));
        // Kept for layout decisions; the placement of the settings button and its focus links
        // depend on it.
        mOrientation = res.getConfiguration().orientation;

        // Reports connectivity back through onConnectionAvailability; started in onResume and
        // stopped in onPause.
        mConnectionStateManager = new ConnectionStateManager(getContext(), this);
        mContent = new Container();

        mScheduler = new Scheduler();
        mLoadingIndicator = new LoadingIndicator(
                res, R.drawable.spinner_black_16) {

            // Invalidates only the spinner's own screen rectangle on each update. Left and top are
            // floored and right and bottom ceiled, so a fractional position such as x 10.6 and
            // width 16 redraws 10 to 27 and no edge pixel is missed.
            @Override
            public void update(long time) {
                super.update(time);
                int left = (int) Math.floor(getScreenX());
                int top = (int) Math.floor(getScreenY());
                int right = (int) Math.ceil(left + getWidth());
                int bottom = (int) Math.ceil(top + getHeight());
                WideWeatherExpandedView.this.invalidate(left, top, right, bottom);
            }

        };
        // SCREEN blending lets the dark spinner bitmap lighten what lies beneath it instead of
        // covering it.
        mLoadingIndicator.getPaint().setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mLoadingIndicator.setId(Id.LOADING_INDICATOR);
        mBackgroundTask = new Scheduler.Task() {

            // Returns true so the scheduler keeps it, whereas the one-shot tasks in this class
            // return false. A forecast update is started only while a connection is available.
            @Override
            public boolean onUpdate(long time) {
                if (mTimeLabel != null) {
                    if (mTimeLabel.refresh()) {
                        invalidate();
                    }
                }
                if (mIsConnectionAvailable && mForecast != null && mForecast.isUpdateNeeded()) {
                    mForecast.updateWeather();
                }
                return true;
            }

        };
        mSelectionImage = new NinePatchImage(res, R.drawable.focus_highlight);
        mSelectionImage.setVisible(false);
        // The same listener class serves both focus changes and key presses; it keeps no state of
        // its own, so two instances behave as one.
        setOnFocusChangeListener(new SelectionListener());
        setOnKeyListener(new SelectionListener());
        setFocusable(true);
        mState = STATE_OPENING;
        mIsRtlLanguage = BidiUtils.isRtlAlphabet(activity);
    }

    /**
     * Back during CLOSING finishes at once, skipping the rest of the animation. During OPENED it
     * starts the close animation. During OPENING or CLOSED it does nothing.
     */
    public void onBackPressed() {
        if (mState == STATE_CLOSING) {
            if (!mActivity.isFinishing()) {
                mActivity.finish();
            }
        } else if (mState == STATE_OPENED) {
            close();
        }
    }

    public void onStart() {
    }

    public void onResume() {
        // Connectivity tracking runs only while the activity is in the foreground.
        mConnectionStateManager.start();
        // An activity that returns while still closing is finished instead of being shown
        // half-animated.
        if (mState == STATE_CLOSING && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    public void onPause() {
        mConnectionStateManager.stop();
        if (mState == STATE_CLOSING && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    /**
     * Runs its teardown once; the CLOSED state blocks a repeat. The real widget is shown again
     * only when no other expanded instance is alive. The scheduler is blocked and emptied so no
     * animation or background task touches the released layouts.
     */
    public void onStop() {
        if (mState != STATE_CLOSED) {
            mState = STATE_CLOSED;
            if (sInstances < 2) {
                mActivity.requestShowWidget(null);
            }
            mScheduler.block();
            mScheduler.unscheduleAllTasks();
            if (mForecast != null) {
                // Passes true to WeatherForecast.close.
                mForecast.close(true);
            }
            CurrentWeatherLayout currentWeather =
                    (CurrentWeatherLayout) mContent.findById(Id.CURRENT_WEATHER);
            if (currentWeather != null) {
                currentWeather.release();
            }
        }
    }

    public void onDestroy() {
        // Stops a pending network retry from firing after destruction.
        removeCallbacks(mRetryRunnable);
        sInstances--;
    }

    /**
     * Leaving the app while OPENED runs the normal close. Leaving while still OPENING finishes at
     * once, because the plates are not ready to animate back.
     */
    public void onUserLeaveHint() {
        if (mState == STATE_OPENED) {
            close();
        } else if (mState == STATE_OPENING && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onLayout can run many times, but the content tree is built only once, after the view has
        // a size that the open animation can use.
        if (!mLayoutCreated) {
            createLayout();
            mLayoutCreated = true;
        }
    }

    /**
     * Create the base layout.
     */
    private void createLayout() {
        Resources resources = mActivity.getResources();
        int widgetMargin = resources.getDimensionPixelSize(R.dimen.w_widget_margin);
        // The bounds are in screen coordinates; offsetting by the status bar height turns them
        // into this window's coordinates. For example, a widget top of 300 with a 25-pixel status
        // bar becomes 275.
        Rect widgetBounds = mActivity.getWidgetScreenBounds();
        widgetBounds.offset(0, -mActivity.getStatusBarHeight());
        synchronized(mBoundsLock) {
            mWidgetX = widgetBounds.centerX();
            mWidgetY = widgetBounds.top;
        }

        // Asks for fresher bounds asynchronously. When they arrive, non-null, the stored centre
        // and top are replaced under the lock, so an animation constructed later starts from the
        // updated position.
        mActivity.requestWidgetScreenBounds(new RequestCallback() {

            @Override
            public void onCallback(Object object) {
                synchronized(mBoundsLock) {
                    if (object != null) {
                        Rect widgetBounds = (Rect) object;
                        widgetBounds.offset(0, -mActivity.getStatusBarHeight());
                        mWidgetX = widgetBounds.centerX();
                        mWidgetY = widgetBounds.top;
                    }
                }
            }

        });

        // The content is sized to one widget row; in two-row mode the bottom margin is dropped so
        // the lower plate can join the upper one.
        mContent = new Container();
        mContent.setSize(mWidgetWidth, mWidgetRowHeight);
        if (mIsTwoRowWidget) {
            mContent.setMargin(widgetMargin, widgetMargin, widgetMargin, 0);
        } else {
            mContent.setMargin(widgetMargin);
        }
        Bitmap snapshot = mActivity.getWidgetSnapshot();
        mAnimScreenshot = new Image3d(snapshot);
        mContent.addChild(mAnimScreenshot);
        synchronized(mBoundsLock) {
            // Anchors the content at its horizontal centre and top edge, so it starts exactly over
            // the collapsed widget.
            mContent.setPosition(mWidgetX, mWidgetY, .5f, 0f);
        }
        mAnimScreenshot.layout(mContent, 0.5f, 0, 0.5f, 0);
        // Runs once on the first scheduler tick, which comes from the first onDraw, so the widget
        // is hidden only after the snapshot has been drawn in its place.
        mScheduler.scheduleRunningTask(new Scheduler.Task() {

            @Override
            public boolean onUpdate(long time) {
                onFirstDraw(time);
                return false;
            }

        });
    }

    /**
     * Setup the layout.
     */
    protected void setupLayout() {
        Resources resources = mActivity.getResources();
        int widgetMargin = resources.getDimensionPixelSize(R.dimen.w_widget_margin);
        // Built in every case, because onWeatherUpdateFinished and onWeatherNetworkError rely on
        // it being there.
        mNetworkErrorStatus = new NetworkErrorStatus(mActivity.getApplicationContext());
        // The focus highlight is 4 pixels smaller than the content's inner area in each dimension.
        mSelectionImage.setContentSize(
                mContent.getInnerWidth() - 4, mContent.getInnerHeight() - 4);

        SharedPreferences prefs = Utils.getSettingsSharedPreference(mActivity, mWidgetId);
        // Without a valid location no forecast or plates are created and the view shows only what
        // createLayout made.
        if (Settings.isLocationValid(prefs)) {
            // The forecast reports loading and results through the WeatherListener methods of this
            // class.
            mForecast = loadWeather(this);

            // A single-row widget uses one self-contained plate; a two-row widget uses a top plate
            // that the day/night plate completes below.
            int backplateType = BackplateType.SINGLE_PLATE;
            if (mIsTwoRowWidget) {
                backplateType = BackplateType.TOP_PLATE;
            }
            CurrentWeatherLayout currentWeather =
                    new CurrentWeatherLayout(mActivity.getApplicationContext(), this, mScheduler,
                            backplateType);
            currentWeather.setSize(mWidgetWidth, mWidgetRowHeight);
            currentWeather.setId(Id.CURRENT_WEATHER);
            // Stays hidden until the first finished update swaps it in for the snapshot.
            currentWeather.setVisible(false);
            currentWeather.setReceivedBundle(mAnimationSetup);
            mContent.addChild(currentWeather);
            if (mIsTwoRowWidget) {
                currentWeather.setMargin(widgetMargin, widgetMargin, widgetMargin, 0);
                currentWeather.layout(mContent, 0.5f, 0, 0.5f, 0);
            } else {
                currentWeather.setMargin(widgetMargin);
                currentWeather.layout(mContent);
            }
            currentWeather.layoutComponents();

            setupPlateLayouts();

            mContent.addChild(mLoadingIndicator);
            // Positions the spinner against the top-right corner of the current-weather plate,
            // slightly outside it.
            mLoadingIndicator.layoutInside(currentWeather, 1f, 0f, 1.1f, -0.1f);

            mContent.addChild(mNetworkErrorStatus);
            mNetworkErrorStatus.setSize(mWidgetWidth, mWidgetRowHeight);
            mNetworkErrorStatus.setVisible(false);
            mNetworkErrorStatus.setMargin(widgetMargin);
            // Covers the current-weather row and stays hidden until a stale cached result or an
            // update error needs it.
            mNetworkErrorStatus.layout(mContent, 0.5f, 0, 0.5f, 0);

            if (mIsRtlLanguage) {
                // Mirrors the finished tree for right-to-left languages; it runs after every child
                // has been added, so all are mirrored.
                mContent.mirrorLayout();
            }
        }
        mLayoutCreated = true;
        invalidate();
    }

    /**
     * Creates and lays out the plate components.
     */
    public void setupPlateLayouts() {
        // Must run after the current-weather layout has been added, since its margins size every
        // plate below it.
        Context context = mActivity.getApplicationContext();
        CurrentWeatherLayout currentWeather =
                (CurrentWeatherLayout) mContent.findById(Id.CURRENT_WEATHER);

        int backplateType = BackplateType.CENTER_PLATE;
        if (mIsTwoRowWidget) {
            backplateType = BackplateType.BOTTOM_PLATE;
        }
        DayNightLayout dayNightLayout =
                new DayNightLayout(Id.DAY_NIGHT_LAYOUT, context, backplateType);
        mContent.addChild(dayNightLayout);
        RectF margin = currentWeather.getMargin();
        // In two-row mode the day/night plate fills the second row minus the top margin. For
        // example, a row of 120 and a margin of 8 give 112. A single-row widget uses a fixed plate
        // height from resources instead.
        float dayNightRowHeight;
        if (mIsTwoRowWidget) {
            dayNightRowHeight = mWidgetRowHeight - margin.top;
        } else {
            dayNightRowHeight =
                    getResources().getDimensionPixelSize(
                            R.dimen.w_singlerow_expanded_plate_height);
        }
        dayNightLayout.setSize(mWidgetWidth, dayNightRowHeight);
        dayNightLayout.setMargin(margin.left, 0, margin.right, 0);
        dayNightLayout.setPivotPoint(.5f, 0);
        dayNightLayout.layoutComponents();
        // In a single-row widget the day/night plate is hidden until its fold-out flip makes it
        // visible; in two-row mode it shows at once as part of the widget's second row.
        if (!mIsTwoRowWidget) {
            dayNightLayout.setVisible(false);
        }

        ThreeDayLayout threeDayLayout =
                new ThreeDayLayout(Id.THREE_DAY_LAYOUT, context, currentWeather);
        mContent.addChild(threeDayLayout);
        threeDayLayout.setVisible(false);
        threeDayLayout.setSize(mWidgetWidth, dayNightRowHeight);
        threeDayLayout.setMargin(margin.left, 0, margin.right, 0);
        threeDayLayout.layout();

        // The three-day and fifteen-day plates are shown through opaque snapshot images that can
        // rotate around their top edge. The layouts draw into bitmaps in refreshPlateLayouts, and
        // the link buttons are children of these images.
        Image3d threePlate = new Image3d(Id.THREE_DAY_PLATE_SNAPSHOT);
        mContent.addChild(threePlate);
        threePlate.setOpaque(true);
        threePlate.setPivotPoint(.5f, 0f);
        threePlate.setVisible(false);

        FifteenDayLayout fifteenDayLayout =
                new FifteenDayLayout(Id.FIFTEEN_DAY_LAYOUT, context, currentWeather);
        mContent.addChild(fifteenDayLayout);
        fifteenDayLayout.setVisible(false);
        // For example, a plate height of 112 gives the fifteen-day plate 112 × 0.37 = 41.44.
        fifteenDayLayout.setSize(mWidgetWidth, dayNightRowHeight * FIFTEENDAY_HEIGHT);
        fifteenDayLayout.setMargin(margin.left, 0, margin.right, 0);
        fifteenDayLayout.layout();

        Image3d fifteenPlate = new Image3d(Id.FIFTEEN_DAY_PLATE_SNAPSHOT);
        mContent.addChild(fifteenPlate);
        fifteenPlate.setOpaque(true);
        fifteenPlate.setPivotPoint(.5f, 0f);
        fifteenPlate.setVisible(false);

        // Create Day / Night link
        HighlightButton dayNightLink = new HighlightButton(context, this) {
            @Override
            public void onClick(float x, float y) {
                try {
                    String url = mForecast.getCurrentUrl();
                    url = url.replace("current.aspx", "hourly.aspx");
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url.toString()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Log.d(WideWeatherExpandedView.class.getSimpleName(),
                            "Could not find activity." + anfe);
                }
            }
        };
        dayNightLink.setId(Id.DAY_NIGHT_LINK);
        dayNightLayout.addChild(dayNightLink);

        // Create Three Day links
        for (int i = 0; i < 3; i++) {
            // The three links pass days 2, 3 and 4 to getForecastUrl.
            final int day = i + 2;
            HighlightButton threeDayLink = new HighlightButton(context, this) {
                @Override
                public void onClick(float x, float y) {
                    try {
                        String url = mForecast.getForecastUrl(day);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url.toString()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Log.d(WideWeatherExpandedView.class.getSimpleName(),
                                "Could not find activity." + anfe);
                    }
                }
            };
            if (i == 0) {
                threeDayLink.setId(Id.THREE_DAY_LINK_1);
            } else if (i == 1) {
                threeDayLink.setId(Id.THREE_DAY_LINK_2);
            } else {
                threeDayLink.setId(Id.THREE_DAY_LINK_3);
            }
            threePlate.addChild(threeDayLink);
        }

        // Create Fifteen Day link
        HighlightButton fifteenDayButton = new HighlightButton(context, this) {
            @Override
            public void onClick(float x, float y) {
                try {
                    String url = mForecast.getExtendedForecastUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url.toString()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Log.d(WideWeatherExpandedView.class.getSimpleName(),
                            "Could not find activity." + anfe);
                }
            }
        };
        fifteenDayButton.setId(Id.FIFTEEN_DAY_LINK);
        // Fully transparent, so the fifteen-day plate snapshot shows through this button.
        fifteenDayButton.setAlphaf(0f);
        fifteenPlate.addChild(fifteenDayButton);

        // Create Settings button
        ImageButton settingsButton = new ImageButton(context,
                BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.w_settings)) {
            @Override
            public void onClick(float x, float y) {
                Intent intent = new Intent(mActivity, MainConfigurationActivity.class);
                intent.putExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID,
                        mWidgetId.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mActivity.startActivity(intent);
            }
        };
        settingsButton.setId(Id.SETTINGS_BUTTON);
        mContent.addChild(settingsButton);
        // Touch padding equal to the button's own size on every side makes its tap area three
        // times as wide and three times as tall.
        int paddingX = Math.round(settingsButton.getWidth());
        int paddingY = Math.round(settingsButton.getHeight());
        settingsButton.setTouchPadding(paddingX, paddingY, paddingX, paddingY);

        // The landscape and portrait branches place the button differently relative to the
        // current-weather plate. The focus links below match this: right of the current-weather
        // item in landscape, above it in portrait.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            settingsButton.layout(currentWeather, 1, Float.MIN_VALUE, 0, Float.MIN_VALUE);
            settingsButton.layoutInside(
                    currentWeather, Float.MIN_VALUE, 0, Float.MIN_VALUE, 0);
        } else {
            settingsButton.layout(currentWeather, Float.MIN_VALUE, 0, Float.MIN_VALUE, 1);
            settingsButton.layoutInside(
                    currentWeather, 1, Float.MIN_VALUE, 1, Float.MIN_VALUE);
        }
        // Stays hidden until the fold-out fades it in.
        settingsButton.setVisible(false);

        SelectionItem settings = new SelectionItem() {

            @Override
            public void onActivate() {
                ((ImageButton) mContent.findById(Id.SETTINGS_BUTTON)).onClick(0, 0);
            }

        };
        // Each item below hands its action to the matching component found in the content tree,
        // and with the flag true its highlight tracks the followed component's inner area.
        settings.setFollowComponent(settingsButton, true);

        // Activating the current-weather item acts like Back, so D-pad centre on it closes the
        // expanded view.
        SelectionItem animation = new SelectionItem() {

            @Override
            public void onActivate() {
                onBackPressed();
            }

        };
        animation.setFollowComponent(currentWeather, true);

        SelectionItem dayNight = new SelectionItem() {

            @Override
            public void onActivate() {
                ((HighlightButton) mContent.findById(Id.DAY_NIGHT_LINK)).onClick(0, 0);
            }

        };
        dayNight.setFollowComponent(dayNightLayout, true);
        // Held in a final local so the three-day items below can look up their sub-plates.
        final ThreeDayLayout finalLayout = threeDayLayout;

        SelectionItem threeDayLink1 = new SelectionItem() {

            @Override
            public void onActivate() {
                ((HighlightButton) mContent.findById(Id.THREE_DAY_LINK_1)).onClick(0, 0);
            }

            // All three three-day items follow the same snapshot image. This override then moves
            // the highlight horizontally onto one day's sub-plate and resizes it to that
            // sub-plate, 4 pixels smaller; it keeps the vertical position from the snapshot.
            @Override
            public void onFocus(NinePatchImage focus) {
                super.onFocus(focus);
                Component selectedComponent = finalLayout.findById(Id.THREE_DAY_PLATE_1);
                focus.setPosition(selectedComponent.getX(), focus.getY());
                focus.setContentSize(selectedComponent.getWidth() - 4, selectedComponent.getHeight() - 4);
            }

        };
        threeDayLink1.setFollowComponent(threePlate, true);

        SelectionItem threeDayLink2 = new SelectionItem() {

            @Override
            public void onActivate() {
                ((HighlightButton) mContent.findById(Id.THREE_DAY_LINK_2)).onClick(0, 0);
            }

            @Override
            public void onFocus(NinePatchImage focus) {
                super.onFocus(focus);
                Component selectedComponent = finalLayout.findById(Id.THREE_DAY_PLATE_2);
                focus.setPosition(selectedComponent.getX(), focus.getY());
                focus.setContentSize(selectedComponent.getWidth() - 4, selectedComponent.getHeight() - 4);
            }

        };
        threeDayLink2.setFollowComponent(threePlate, true);

        SelectionItem threeDayLink3 = new SelectionItem() {

            @Override
            public void onActivate() {
                ((HighlightButton) mContent.findById(Id.THREE_DAY_LINK_3)).onClick(0, 0);
            }

            @Override
            public void onFocus(NinePatchImage focus) {
                super.onFocus(focus);
                Component selectedComponent = finalLayout.findById(Id.THREE_DAY_PLATE_3);
                focus.setPosition(selectedComponent.getX(), focus.getY());
                focus.setContentSize(selectedComponent.getWidth() - 4, selectedComponent.getHeight() - 4);
            }

        };
        threeDayLink3.setFollowComponent(threePlate, true);

        SelectionItem fifteenDayLink = new SelectionItem() {

            @Override
            public void onActivate() {
                ((HighlightButton) mContent
                        .findById(Id.FIFTEEN_DAY_LINK))
                        .onClick(0, 0);
            }
        };
        fifteenDayLink.setFollowComponent(fifteenPlate, true);
        // setLinks takes left, up, right, down. Down from current weather reaches day/night, down
        // again the middle three-day item, and down again the fifteen-day item; up from the
        // fifteen-day item returns to the middle day.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            settings.setLinks(animation, null, null, null);
            animation.setLinks(null, null, settings, dayNight);
        } else {
            settings.setLinks(null, null, null, animation);
            animation.setLinks(null, settings, null, dayNight);
        }
        dayNight.setLinks(null, animation, null, threeDayLink2);
        threeDayLink1.setLinks(null, dayNight, threeDayLink2, fifteenDayLink);
        threeDayLink2.setLinks(threeDayLink1, dayNight, threeDayLink3, fifteenDayLink);
        threeDayLink3.setLinks(threeDayLink2, dayNight, null, fifteenDayLink);
        fifteenDayLink.setLinks(null, threeDayLink2, null, null);

        // Mirrored items swap their left and right links, so the arrow keys follow the
        // right-to-left layout.
        if (mIsRtlLanguage) {
            settings.setMirrored(true);
            animation.setMirrored(true);
            dayNight.setMirrored(true);
            threeDayLink1.setMirrored(true);
            threeDayLink2.setMirrored(true);
            threeDayLink3.setMirrored(true);
            fifteenDayLink.setMirrored(true);
        }

        // Focus starts on the current-weather item.
        mSelectedItem = animation;
        animation.onFocus(mSelectionImage);
    }

    /**
     * Refresh the plates.
     */
    public void refreshPlateLayouts() {
        CurrentWeatherLayout currentWeather = (CurrentWeatherLayout)
                mContent.findById(Id.CURRENT_WEATHER);
        DayNightLayout dayNightLayout = (DayNightLayout)
                mContent.findById(Id.DAY_NIGHT_LAYOUT);
        ThreeDayLayout threeDayLayout =
                (ThreeDayLayout) mContent.findById(Id.THREE_DAY_LAYOUT);
        FifteenDayLayout fifteenDayLayout = (FifteenDayLayout)
                mContent.findById(Id.FIFTEEN_DAY_LAYOUT);
        Image3d threePlate = (Image3d) mContent.findById(Id.THREE_DAY_PLATE_SNAPSHOT);
        Image3d fifteenPlate = (Image3d) mContent.findById(Id.FIFTEEN_DAY_PLATE_SNAPSHOT);
        HighlightButton dayNightLink = (HighlightButton) mContent.findById(Id.DAY_NIGHT_LINK);
        HighlightButton threeDayLink1 = (HighlightButton) mContent.findById(Id.THREE_DAY_LINK_1);
        HighlightButton threeDayLink2 = (HighlightButton) mContent.findById(Id.THREE_DAY_LINK_2);
        HighlightButton threeDayLink3 = (HighlightButton) mContent.findById(Id.THREE_DAY_LINK_3);
        HighlightButton fifteenDayLink = (HighlightButton) mContent.findById(Id.FIFTEEN_DAY_LINK);

        // The day/night plate uses the current-weather plate's top and bottom colours so the two
        // blend.
        dayNightLayout.refresh(mForecast, currentWeather.getTopColor(), currentWeather.getBottomColor());
        dayNightLayout.recreate();
        threeDayLayout.refresh(mForecast);
        fifteenDayLayout.refresh();
        threePlate.setMargin(threeDayLayout.getMargin());
        fifteenPlate.setMargin(fifteenDayLayout.getMargin());
        // Each snapshot image receives a new bitmap drawn from its layout's refreshed content.
        threePlate.setBitmap(threeDayLayout.createBitmap());
        fifteenPlate.setBitmap(fifteenDayLayout.createBitmap());

        // Stacks the plates: day/night at the bottom centre of current weather, the three-day
        // plate at the bottom of day/night, and the fifteen-day plate below that.
        dayNightLayout.layoutInside(currentWeather, 0.5f, 1f);
        if (currentWeather.getBackplateType().getType() == BackplateType.SINGLE_PLATE) {
            // Shifted up by one unit against a single plate, and likewise the three-day plate
            // against a bottom plate, to close the seam between stacked plates.
            dayNightLayout.move(0, -1f);
        }
        threePlate.layoutInside(dayNightLayout, 0.5f, 1f);
        if (dayNightLayout.getBackplateType().getType() == BackplateType.BOTTOM_PLATE) {
            threePlate.move(0, -1f);
        }
        fifteenPlate.layout(threePlate, 0.5f, 1f);

        dayNightLink.setSize(
                dayNightLayout.getInnerWidth(),
                dayNightLayout.getInnerHeight());
        dayNightLink.layoutInside(dayNightLayout, .5f, .5f);
        // Each day link is a third of the plate wide, centred at 1/6, 1/2 and 5/6. For example, an
        // inner width of 300 gives 100-wide links centred at 50, 150 and 250.
        threeDayLink1.setSize(
                threePlate.getInnerWidth() / 3f,
                threePlate.getInnerHeight());
        threeDayLink1.layoutInside(threePlate, 1f / 6f, .5f);
        threeDayLink2.setSize(
                threePlate.getInnerWidth() / 3f,
                threePlate.getInnerHeight());
        threeDayLink2.layoutInside(threePlate, .5f, .5f);
        threeDayLink3.setSize(
                threePlate.getInnerWidth() / 3f,
                threePlate.getInnerHeight());
        threeDayLink3.layoutInside(threePlate, 5f / 6f, .5f);
        fifteenDayLink.setSize(
                fifteenPlate.getInnerWidth(),
                fifteenPlate.getInnerHeight());
        fifteenDayLink.layoutInside(fifteenPlate, .5f, .5f);
    }

    /**
     * Build a bitmap that contains your view.
     * @return the bitmap.
     */
    public Bitmap buildBitmapCache() {
        // Bitmap.createBitmap throws IllegalArgumentException when either size is zero, so this is
        // only usable after the view has been laid out.
        int width = getWidth();
        int height = getHeight();
        Bitmap bitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cacheCanvas = new Canvas(bitmapCache);
        draw(cacheCanvas);
        return bitmapCache;
    }

    /**
     * Load weather.
     * @param weatherListener the weather listener.
     * @return The weather forecast.
     */
    public WeatherForecast loadWeather(WeatherForecast.WeatherListener weatherListener) {
        WeatherForecast forecast = new WeatherForecast(mActivity, mWidgetId, weatherListener);
        // Starts from whatever is cached; the results arrive through the listener passed in.
        forecast.loadCachedWeather(null);
        return forecast;
    }

    /**
     * Close action.
     */
    protected void close() {
        // Only an OPENED view animates closed; in any other state the activity is finished at once
        // unless it is already finishing.
        if (mState == STATE_OPENED) {
            mState = STATE_CLOSING;
            mActivity.dimBackground(0);
            // Stops the background task and any running animation before the close sequence is
            // scheduled.
            mScheduler.unscheduleAllTasks();
            CurrentWeatherLayout currentWeather =
                    (CurrentWeatherLayout) mContent.findById(Id.CURRENT_WEATHER);
            if (currentWeather != null) {
                currentWeather.pauseAnimation();
            }
            // A continuous condition animation saves its state and time so the collapsed widget
            // can resume it from the same point.
            if (currentWeather != null && currentWeather.isSupportingContinuousAnimation()) {
                Recreatable rec = (Recreatable) currentWeather.findById(
                        Id.CONDITION_ANIMATION);
                Bundle data = null;
                if (rec != null) {
                    data = rec.saveToBundle();
                }
                mActivity.refreshCollapsedWidgetAnimation(currentWeather.getAnimationTime(), data);
            }
            startCloseAnimation();
            invalidate();
        } else if (!mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    /**
     * Called on the first draw.
     * @param time current time in milliseconds.
     */
    protected void onFirstDraw(long time) {
        // Hides the real widget now that the snapshot covers it, then starts the slide.
        mActivity.requestHideWidget(null);
        startOpenAnimation();
        invalidate();
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.weather.forecast.
     * WeatherForecast.WeatherListener#onWeatherUpdating
     * (com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast, boolean)
     */
    @Override
    public void onWeatherUpdating(WeatherForecast forecast, boolean cached) {
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast.WeatherListener
     * #onWeatherUpdatingAsync(com.sonyericsson.advancedwidget.weather.forecast.
     *   WeatherForecast, boolean)
     */
    @Override
    public void onWeatherUpdatingAsync(WeatherForecast forecast, boolean cached) {
        // May arrive from a background thread, so postInvalidate is used rather than invalidate.
        mLoadingIndicator.show(mScheduler);
        postInvalidate();
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.weather.forecast.
     * WeatherForecast.WeatherListener#onWeatherUpdateFinished
     * (com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast, boolean)
     */
    @Override
    public void onWeatherUpdateFinished(WeatherForecast forecast, boolean cached) {
        mLoadingIndicator.hide(mScheduler);
        // A cached result that is valid but out of date shows the last-updated notice, if its text
        // is not empty. A fresh network result resets the retry count, refreshes the collapsed
        // widget's snapshot and hides the notice.
        if (cached && forecast.hasValidWeatherData() && !forecast.isWeatherDataUpToDate()) {
            mNetworkErrorStatus.setLastUpdatedText(
                    forecast.getLastUpdateStored(),
                    forecast.getCurrentGmtOffset());
            if (!mNetworkErrorStatus.getText().equals("")) {
                mNetworkErrorStatus.setVisible(true);
            }
        } else if (!cached) {
            mNbrNetworkRetries = 0;
            mActivity.refreshCollapsedWidgetSnapshot();
            mNetworkErrorStatus.setVisible(false);
        }
        CurrentWeatherLayout currentWeather =
                (CurrentWeatherLayout) mContent.findById(Id.CURRENT_WEATHER);
        if (currentWeather != null) {
            mTimeLabel = (TimeLabel) currentWeather.getBottomLeftLabel();
            mTimeLabel.setGmtOffset(forecast.getCurrentGmtOffset());
            mTimeLabel.refresh();

            SharedPreferences prefs = Utils.getSettingsSharedPreference(mActivity, mWidgetId);
            currentWeather.setDisplayRealfeel(prefs.getBoolean(Settings.KEY_SHOW_REALFEEL, false));

            // When refresh returns true, the current-weather layout is released before the plates
            // are refreshed.
            boolean refreshAfterPlateAnimations = currentWeather.refresh(forecast);
            if (refreshAfterPlateAnimations) {
                currentWeather.release();
            }
            refreshPlateLayouts();

            // Runs only on the first update after the open slide: the live plate replaces the
            // snapshot, the focus highlight joins the tree, and the fold-out starts.
            if (mReadyForAnimation) {
                mReadyForAnimation = false;
                if (currentWeather.isSupportingContinuousAnimation()) {
                    currentWeather.setAnimationTime(mAnimationTime);
                }
                currentWeather.setVisible(true);
                mContent.removeChild(mAnimScreenshot);
                mContent.addChild(mSelectionImage);
                startFoldOutAnimation();
            }
            currentWeather.recreate(mScheduler);
        }
        invalidate();
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast.WeatherListener
     * #onWeatherUpdateFailed
     * (com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast, boolean)
     */
    @Override
    public void onWeatherUpdateFailed(WeatherForecast forecast, boolean cached) {
        // Closes only when loading cached data failed; a failed network update keeps what is
        // already shown.
        if (cached) {
            close();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast.WeatherListener
     * #onWeatherNetworkError(
     * com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast, boolean)
     */
    @Override
    public void onWeatherNetworkError(final WeatherForecast forecast, final boolean cached) {
        // Retries with doubling delays while connected, at most MAX_NBR_NETWORK_RETRIES times:
        // 2000 ms, 4000 ms, then 8000 ms. A fourth error, or any error while offline, marks the
        // forecast as in error. The view closes only if the forecast has no valid data to show.
        if (mIsConnectionAvailable && mNbrNetworkRetries < MAX_NBR_NETWORK_RETRIES) {
            mNbrNetworkRetries++;
            mRetryRunnable = new Runnable() {

                @Override
                public void run() {
                    forecast.updateWeather();
                }

            };
            // Retry n waits 2^(n-1) × FIRST_RETRY_DELAY. For example, retry 3 waits 4 × 2000 =
            // 8000 ms.
            int delay = (int) Math.pow(2, (mNbrNetworkRetries - 1)) * FIRST_RETRY_DELAY;
            postDelayed(mRetryRunnable, delay);
        } else {
            // Offline with no cached fallback, the spinner is hidden because no further update is
            // coming.
            if (!mIsConnectionAvailable && !cached) {
                mLoadingIndicator.hide(mScheduler);
            }
            forecast.setState(WeatherForecast.STATE_ERROR, true);
            if (!forecast.hasValidWeatherData()) {
                close();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed. Touches go to the component tree except while closing. A press
        // that no component takes closes the view when it is OPENED.
        if (mState != STATE_CLOSING) {
            boolean consumed = mContent.dispatchTouchEvent(event);
            if (!consumed && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mState == STATE_OPENED) {
                    close();
                }
            }
        }
        return true;
    }

    /**
     * Called when the fold out animation has finished.
     */
    protected void onOpened() {
        // Starts a network update when the forecast allows one, then begins the periodic
        // background task a second later.
        if (mForecast.isUpdateAllowed()) {
            mForecast.updateWeather();
        }
        mScheduler.scheduleDelayedTask(mBackgroundTask, 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each draw first advances the scheduler, so animations and tasks move forward only as
        // fast as the view is redrawn.
        mScheduler.update();
        mContent.draw(canvas);
    }

    /**
     * Starts the open animation.
     * The open animation moves the canvas downwards
     * starting at the position and size of the
     * small widget.
     */
    private void startOpenAnimation() {
        // The slide runs from the widget position to the expanded position; its finish triggers
        // setupLayout.
        mScheduler.scheduleRunningTask(new OpenAnimation());
    }

    /**
     * Creates the foldout animation after each plate animation has finished the widget is in
     * a finished opened state.
     */
    private void startFoldOutAnimation() {
        // Expects the plate components from setupPlateLayouts to exist, because it is reached only
        // after setupLayout found a valid location.
        ImageButton settingsButton = (ImageButton) mContent
                .findById(Id.SETTINGS_BUTTON);
        final Image3d dayNightPlate = (Image3d) mContent
                .findById(Id.DAY_NIGHT_LAYOUT);
        final Image3d threePlate = (Image3d) mContent
                .findById(Id.THREE_DAY_PLATE_SNAPSHOT);
        final Image3d fifteenPlate = (Image3d) mContent
                .findById(Id.FIFTEEN_DAY_PLATE_SNAPSHOT);

        // Fade in the settings button and flip the plates in one after another, top to bottom.
        settingsButton.setAlphaf(0f);
        settingsButton.setVisible(true);
        // The settings button fades in over 350 ms while the plates flip.
        mScheduler.scheduleRunningTask(new Animation(350) {
            @Override
            public void onUpdate(float step, float time) {
                settingsButton.setAlphaf(step);
            }
        });
        // Each flip starts only when the previous one finishes. Two-row widgets flip the three-day
        // and then the fifteen-day plate, 100 ms each. Single-row widgets first flip the day/night
        // plate in 150 ms. The view becomes OPENED only after the last flip.
        if (mIsTwoRowWidget) {
            mScheduler.scheduleRunningTask(new FlipAnimation(threePlate, -90, 0, 100) {
                @Override
                public void onFinish() {
                    mScheduler.scheduleRunningTask(new FlipAnimation(fifteenPlate, -90, 0, 100){
                        @Override
                        public void onFinish() {
                            mState = STATE_OPENED;
                            onOpened();
                        }
                    });
                }
            });
        } else {
            mScheduler.scheduleRunningTask(new FlipAnimation(dayNightPlate, -90, 0, 150) {
                @Override
                public void onFinish() {
                    mScheduler.scheduleRunningTask(new FlipAnimation(threePlate, -90, 0, 100) {
                        @Override
                        public void onFinish() {
                            mScheduler.scheduleRunningTask(new FlipAnimation(fifteenPlate, -90, 0, 100){
                                @Override
                                public void onFinish() {
                                    mState = STATE_OPENED;
                                    onOpened();
                                }
                            });
                        }
                    });
                }
            });
        }
        invalidate();
    }

    /**
     * Starts the close animation.
     * The close animation moves the canvas upwards
     * ending up at the position and size of the
     * small widget. After the animation has finished
     * the screenshot is faded
     * and the animation activity requests to finish.
     */
    private void startCloseAnimation() {
        // The close sequence reverses the fold-out: the settings button fades over 250 ms while
        // the fifteen-day plate folds in 100 ms, then the three-day plate in 75 ms, then, for
        // single-row widgets only, the day/night plate in 75 ms. The slide back starts last.
        mSelectionImage.setVisible(false);
        final ImageButton settingsButton = (ImageButton) mContent
                .findById(Id.SETTINGS_BUTTON);
        final Image3d dayNightPlate = (Image3d) mContent
                .findById(Id.DAY_NIGHT_LAYOUT);
        final Image3d threePlate = (Image3d) mContent
                .findById(Id.THREE_DAY_PLATE_SNAPSHOT);
        final Image3d fifteenPlate = (Image3d) mContent
                .findById(Id.FIFTEEN_DAY_PLATE_SNAPSHOT);

        mScheduler.scheduleRunningTask(new Animation(250) {
            @Override
            public void onUpdate(float step, float time) {
                settingsButton.setAlphaf(1 - step);
            }
        });
        mScheduler.scheduleRunningTask(new FlipAnimation(fifteenPlate, 0, -90, 100) {
            @Override
            public void onFinish() {
                fifteenPlate.setVisible(false);
                mScheduler.scheduleRunningTask(new FlipAnimation(threePlate, 0, -90, 75) {
                    @Override
                    public void onFinish() {
                        threePlate.setVisible(false);

                        if (!mIsTwoRowWidget) {
                            mScheduler.scheduleRunningTask(new FlipAnimation(dayNightPlate, 0, -90, 75) {
                                @Override
                                public void onFinish() {
                                    dayNightPlate.setVisible(false);

                                    mScheduler.scheduleRunningTask(new CloseAnimation());
                                }
                            });
                        } else {
                            mScheduler.scheduleRunningTask(new CloseAnimation());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onConnectionAvailability(boolean isAvailible) {
        // Read by the background task and by the network-error retry logic.
        mIsConnectionAvailable = isAvailible;
    }

    /**
     * The open animation.
     */
    private class OpenAnimation extends Animation {

        /**
         * Duration is 150 ms plus up to 100 ms scaled by the target position over the window
         * height. For example, a target of 400 in an 800-pixel window gives 150 + round(100 × 0.5)
         * = 200 ms.
         */
        private static final int ANIMATION_STATIC_DURATION = 150;

        private static final int ANIMATION_VARIABLE_DURATION = 100;

        private final float mTargetY;

        private final float mStartY;

        private final float mTargetX;

        private final float mStartX;

        /**
         * Creates a new open animation.
         */
        public OpenAnimation() {
            setInterpolator(new DecelerateInterpolator());
            synchronized(mBoundsLock) {
                mStartX = mWidgetX;
                mStartY = mWidgetY;
            }
            mTargetX = mWidgetX;
            // In landscape the target Y is truncated to a whole pixel. For example, a height of
            // 481 and a fraction of 0.3 give 144 rather than 144.3.
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTargetY = (int) (getHeight() * mExpandedYPosition);
            } else {
                mTargetY = getHeight() * mExpandedYPosition;
            }
            float targetDistance = mTargetY
                    / mActivity.getWindowBounds().height();
            setDuration(ANIMATION_STATIC_DURATION
                    + Math.round(Math.abs(ANIMATION_VARIABLE_DURATION * targetDistance)));
        }

        @Override
        public void onUpdate(float step, float time) {
            // Linear blend from start to target by the decelerated step. For example, a start of
            // 100, a target of 300 and a step of 0.5 give 200.
            mContent.setPosition(
                    mStartX + (mTargetX - mStartX) * step,
                    mStartY + (mTargetY - mStartY) * step,
                    .5f, 0f);
            invalidate();
        }

        @Override
        public void onFinish() {
            // Builds the live layout on the next tick, after the final frame of the slide has
            // drawn. The flag lets the next finished forecast update start the fold-out.
            mReadyForAnimation = true;
            mScheduler.scheduleRunningTask(new Scheduler.Task() {
                @Override
                public boolean onUpdate(long time) {
                    // Runs after the animation has ended.
                    setupLayout();
                    return false;
                }

            });
            invalidate();
        }

    }

    /**
     * The close animation.
     */
    private class CloseAnimation extends Animation {

        private static final int ANIMATION_STATIC_DURATION = 150;

        private static final int ANIMATION_VARIABLE_DURATION = 100;

        private final float mStartY;

        private final float mStartX;

        private final float mTargetY;

        private final float mTargetX;

        /**
         * Creates a new close animation.
         */
        public CloseAnimation() {
            setInterpolator(new DecelerateInterpolator());
            synchronized(mBoundsLock) {
                mStartX = mWidgetX;
                mStartY = mWidgetY;
            }
            mTargetX = mWidgetX;
            // Uses the same target as the open slide, so the close retraces it.
            mTargetY = getHeight() * mExpandedYPosition;
            float targetDistance = mTargetY
                    / mActivity.getWindowBounds().height();
            setDuration(ANIMATION_STATIC_DURATION
                    + Math.round(Math.abs(ANIMATION_VARIABLE_DURATION * targetDistance)));
        }

        @Override
        public void onUpdate(float step, float time) {
            // Runs the blend in reverse: step 0 sits at the expanded target and step 1 back at the
            // widget. For example, a start of 100, a target of 300 and a step of 0.25 give 100 +
            // 0.75 × 200 = 250.
            mContent.setPosition(
                    mStartX + (1f - step) * (mTargetX - mStartX),
                    mStartY + (1f - step) * (mTargetY - mStartY),
                    .5f, 0f);
            invalidate();
        }

        @Override
        public void onFinish() {
            // Fades the snapshot over 30 ms while the real widget is asked to reappear; its
            // callback finishes the activity unless it is already finishing.
            mScheduler.scheduleRunningTask(new Animation(30) {
                @Override
                public void onUpdate(float step, float time) {
                    // Runs after the animation has ended.
                    mAnimScreenshot.setAlphaf(1f - step);
                    invalidate();
                }
            });
            mActivity.requestShowWidget(new RequestCallback() {

                @Override
                public void onCallback(Object object) {
                    if (!mActivity.isFinishing()) {
                        mActivity.finish();
                    }
                }

            }, 30);
            invalidate();
        }
    }

    /**
     * The FlipAnimation.
     */
    private class FlipAnimation extends Animation {

        private final Image3d mPlate;

        private final float mStartAngle;

        private final float mEndAngle;

        /**
         * Creates a new flip animation for plates.
         * @param plate the plate that will be rotated
         * @param start, the start angle
         * @param end, the end angle
         * @param duration the duration for this plate
         */
        public FlipAnimation(Image3d plate, float start, float end, int duration) {
            super(duration);
            mPlate = plate;
            mStartAngle = start;
            mEndAngle = end;
            // Sets the plate to its start angle and makes it visible at construction, so the first
            // drawn frame already shows the start pose.
            plate.setRotation(start, 0, 0);
            setInterpolator(new AccelerateDecelerateInterpolator());
            plate.setVisible(true);
        }

        @Override
        public void onUpdate(float step, float time) {
            // Angle is start + (end − start) × step on the X axis. For example, -90 to 0 at step
            // 0.5 gives -45, and the step follows an accelerate-decelerate curve.
            mPlate.setRotation(mStartAngle + (mEndAngle - mStartAngle) * step, 0, 0);
            invalidate();
        }
    }

    /**
     * The selection listener.
     */
    protected class SelectionListener
            implements View.OnFocusChangeListener, View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Keys move focus only while the highlight is visible and an item is selected. A
            // missing link in the pressed direction leaves the selection where it is.
            if (mSelectedItem != null
                    && mSelectionImage != null
                    && mSelectionImage.isVisible()) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (mSelectedItem.getUp() != null) {
                            mSelectedItem = mSelectedItem.getUp();
                            mSelectedItem.onFocus(mSelectionImage);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (mSelectedItem.getDown() != null) {
                            mSelectedItem = mSelectedItem.getDown();
                            mSelectedItem.onFocus(mSelectionImage);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (mSelectedItem.getLeft() != null) {
                            mSelectedItem = mSelectedItem.getLeft();
                            mSelectedItem.onFocus(mSelectionImage);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mSelectedItem.getRight() != null) {
                            mSelectedItem = mSelectedItem.getRight();
                            mSelectedItem.onFocus(mSelectionImage);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        mSelectedItem.onActivate();
                        break;
                    default:
                        break;
                    }
                }
            }
            // Returns false in every case, so the view's default key handling still runs.
            return false;
        }

        @Override
        public void onFocusChange(View view, boolean gainFocus) {
            // Shows the highlight only while the view holds focus.
            if (mSelectionImage != null) {
                mSelectionImage.setVisible(gainFocus);
                postInvalidate();
            }
        }

    }

    /**
     * The selection item.
     */
    protected abstract class SelectionItem {

        protected float mWidth;

        protected float mHeight;

        protected float mX;

        protected float mY;

        protected SelectionItem mUp;

        protected SelectionItem mDown;

        protected SelectionItem mLeft;

        protected SelectionItem mRight;

        private boolean mInnerSize;

        protected Component mFollowComponent;

        private boolean mIsMirrored;

        /**
         * Make sure the component is re-drawn as selected.
         * @param selector the selector.
         */
        public void onFocus(NinePatchImage selector) {
            // Centres the selector on the followed component. With innerSize it matches the
            // component's inner content size, otherwise its full size, 4 pixels smaller either
            // way. Without a followed component the selector is left unchanged.
            if (mFollowComponent != null) {
                selector.setPosition(
                        mFollowComponent.getInnerX(.5f),
                        mFollowComponent.getInnerY(.5f));
                if (mInnerSize) {
                    selector.setContentSize(
                            mFollowComponent.getInnerWidth() - 4,
                            mFollowComponent.getInnerHeight() - 4);
                } else {
                    selector.setSize(
                            mFollowComponent.getWidth() - 4,
                            mFollowComponent.getHeight() - 4);
                }
            }
        }

        /**
         * Will make the selection follow the component.
         * It will override local position and size.
         * @param component the followed component.
         */
        public void setFollowComponent(Component component) {
            mFollowComponent = component;
        }

        /**
         * Will make the selection follow the component.
         * It will override local position and size.
         * @param component the followed component.
         * @param innerSize if true then
         * the size is set to be equivalently smaller to
         * the size of the inner component.
         */
        public void setFollowComponent(Component component, boolean innerSize) {
            mFollowComponent = component;
            mInnerSize = innerSize;
        }

        /**
         * Sets the links.
         * @param left the left.
         * @param up the up.
         * @param right the right.
         * @param down the down.
         */
        public void setLinks(SelectionItem left, SelectionItem up, SelectionItem right,
                SelectionItem down) {
            mLeft = left;
            mUp = up;
            mRight = right;
            mDown = down;
        }

        /**
         * Gets the up link.
         * @return the item that is up.
         */
        public SelectionItem getUp() {
            return mUp;
        }

        /**
         * Gets the down link.
         * @return the item that is down.
         */
        public SelectionItem getDown() {
            return mDown;
        }

        /**
         * Gets the left link.
         * @return the item that is left.
         */
        public SelectionItem getLeft() {
            // When mirrored, left and right are swapped. For example, in right-to-left mode, left
            // from the middle three-day item reaches the third one.
            return mIsMirrored ? mRight : mLeft;
        }

        /**
         * Gets the right link.
         * @return the item that is right.
         */
        public SelectionItem getRight() {
            return mIsMirrored ? mLeft : mRight;
        }

        /**
         * Mark this SelectionItem as mirrored or not.
         * @param mirrored Whether this SelectionItem is mirrored or not
         */
        public void setMirrored(boolean mirrored) {
            mIsMirrored = mirrored;
        }

        /**
         * Activates the item.
         * Essentially a center click.
         */
        public abstract void onActivate();
    }
}
