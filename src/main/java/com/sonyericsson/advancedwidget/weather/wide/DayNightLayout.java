package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.utils.BiDiImage;
import com.sonyericsson.advancedwidget.weather.utils.CachedNinePatchImage;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * A layout component the contains the day and night icons, the highlight and the background plates.
 */
public class DayNightLayout extends Image3d {
    /**
     * Largest icon height as a fraction of a TodayLayout's height. Taller icons are scaled down in
     * TodayLayout.recreate().
     */
    private static final float MAX_ICON_HEIGHT = 0.9f;

    private CachedNinePatchImage mDayPlate;
    private CachedNinePatchImage mNightPlate;
    private TodayLayout mDay;
    private TodayLayout mNight;
    private final Context mContext;

    private Image mBackPlate;
    private Image mBottomHighlight;
    private Container mContent;
    private int mContentWidth;
    private int mContentHeight;
    private boolean mLayoutCompleted;

    private int mTopColor;
    private int mBottomColor;
    private final BackplateType mBackplateType;
    private BiDiImage mNightBackground;
    private boolean mLoaded;

    /**
     * Constructor.
     *
     * @param id the id of the component.
     * @param context {@link Context}.
     * @param backplateType the backplate type.
     */
    public DayNightLayout(String id, Context context, int backplateType) {
        setId(id);
        mContext = context;
        mBackplateType = new BackplateType(backplateType);
    }

    @Override
    public void onAddedTo(Component parent) {
        // Children are built here, not in the constructor. layoutComponents(), refresh() and the
        // state setters all need this to have run. The container stays hidden because only the
        // snapshot made in recreate() is drawn.
        mContent = new Container();
        mContent.setVisible(false);
        mNightBackground = new BiDiImage(mContext);
        mBackPlate = new Image(Id.BACK_PLATE);
        mDayPlate = new CachedNinePatchImage();
        mDayPlate.setPreventLayoutMirroring(true);
        mNightPlate = new CachedNinePatchImage();
        mNightPlate.setPreventLayoutMirroring(true);
        mBottomHighlight = new Image();
        mBottomHighlight.setAlphaf(0.75f);
        mDay = new TodayLayout(Id.DAY_NIGHT_PLATE_DAY, TodayLayout.MODE_DAY);
        mNight = new TodayLayout(Id.DAY_NIGHT_PLATE_NIGHT, TodayLayout.MODE_NIGHT);

        mContent.addChild(mBackPlate);
        mContent.addChild(mNightBackground);
        mContent.addChild(mDayPlate);
        mContent.addChild(mNightPlate);
        mContent.addChild(mBottomHighlight);
        mContent.addChild(mDay);
        mContent.addChild(mNight);
    }

    public void layoutComponents() {
        // Runs only once. mLayoutCompleted is never reset, so later size changes are not picked up
        // here.
        if (!mLayoutCompleted) {
            mContentWidth = (int)getInnerWidth();
            mContentHeight = (int)getInnerHeight();
            // Day and night plates each take half the width. For example, inner width 400 gives
            // two 200-wide plates.
            float plateWidth = mContentWidth * 0.5f;
            mContent.setSizeTo(this, true);
            mDayPlate.setSize(plateWidth, mContentHeight);
            mNightPlate.setSize(plateWidth, mContentHeight);
            mNightBackground.setClip(2, 0, 0, plateWidth, mContentHeight);

            // Two percent of the inner width. For example, 400 gives a margin of 8 on each
            // TodayLayout.
            float margin = getInnerWidth() * BaseLayout.BACK_PLATE_MARGIN;
            mDay.setSize(plateWidth, mContentHeight);
            mDay.setMargin(margin);
            mDay.layoutComponents();

            mNight.setSize(plateWidth, mContentHeight);
            mNight.setMargin(margin);
            mNight.layoutComponents();

            mBackPlate.setPivotPoint(0.5f, 0.0f);
            mBackPlate.layoutInside(mContent, 0.5f, 0.0f);

            mDayPlate.setPivotPoint(0.0f, 0.0f);
            mDayPlate.layoutInside(mContent, 0.0f, 0.0f);

            mNightPlate.setPivotPoint(1.0f, 0.0f);
            mNightPlate.layoutInside(mContent, 1.0f, 0.0f);

            mBottomHighlight.layoutInside(mContent, 0.5f, 1.0f, 0.5f, 1.0f);

            mDay.layoutInside(mContent, 0.0f, 0.5f, 0.0f, 0.5f);
            mNight.layoutInside(mContent, 1.0f, 0.5f, 1.0f, 0.5f);

            mNightBackground.setPivotPoint(0.0f, 0.0f);
            mNightBackground.layoutInside(mContent, 0.5f, 0.0f);

            mLayoutCompleted = true;
        }
    }

    @Override
    public void mirrorLayout() {
        super.mirrorLayout();
        mContent.mirrorLayout();
    }

    /**
     * Update the content with data from a {@link WeatherForecast} object.
     *
     * @param forecast the weather forecast data.
     * @param topColor the top gradient color.
     * @param bottomColor the bottom gradient color.
     */
    public void refresh(final WeatherForecast forecast, int topColor, int bottomColor) {
        // Colors only take effect through refreshBackPlate(), which recreate() calls.
        mTopColor = topColor;
        mBottomColor = bottomColor;

        ((TodayLayout)mContent.findById(Id.DAY_NIGHT_PLATE_DAY))
                .refresh(forecast.getDaytimeCondition(0), forecast.getMaxTemperature(0), true);
        ((TodayLayout)mContent.findById(Id.DAY_NIGHT_PLATE_NIGHT))
                .refresh(forecast.getNighttimeCondition(0), forecast.getMinTemperature(0), true);

        // Before the first recreate(), only labels and the stored condition change. Once loaded,
        // the snapshot is rebuilt at once.
        if (mLoaded) { //let layout recreate content when needed
            recreate(true);
        }
    }

    /**
     * Puts the component in the network error state, rendering
     * a weather icon for that state.
     *
     * @param topColor the top gradient color.
     * @param bottomColor the bottom gradient color.
     */
    public void setNetworkErrorState(int topColor, int bottomColor) {
        // Same flow as refresh(), but with fixed condition codes and hidden labels, so the
        // temperature 0 is never shown.
        mTopColor = topColor;
        mBottomColor = bottomColor;

        ((TodayLayout)mContent.findById(Id.DAY_NIGHT_PLATE_DAY))
                .refresh(WeatherForecast.CONDITION_NETWORK_ERROR_DAY, 0, false);
        ((TodayLayout)mContent.findById(Id.DAY_NIGHT_PLATE_NIGHT))
                .refresh(WeatherForecast.CONDITION_NETWORK_ERROR_NIGHT, 0, false);

        if (mLoaded) { //let layout recreate content when needed
            recreate(true);
        }
    }

    /**
     * Puts the component in the setup state, rendering
     * a weather icon for that state.
     *
     * @param topColor the top gradient color.
     * @param bottomColor the bottom gradient color.
     */
    public void setSetupState(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;

        ((TodayLayout)mContent.findById(Id.DAY_NIGHT_PLATE_DAY))
                .refresh(WeatherForecast.CONDITION_SETUP_DAY, 0, false);
        ((TodayLayout)mContent.findById(Id.DAY_NIGHT_PLATE_NIGHT))
                .refresh(WeatherForecast.CONDITION_SETUP_NIGHT, 0, false);

        if (mLoaded) { //let layout recreate content when needed
            recreate(true);
        }
    }

    /**
     * Set the background gradient colors.
     * Call {@link #refreshBackPlate()} to render.
     *
     * @param topColor the top background gradient color.
     * @param bottomColor the bottom background gradient color.
     */
    public void setBackPlateGradient(final int topColor, final int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
    }

    /**
     * Refreshes the back plate and bitmaps with the current gradient.
     */
    public void refreshBackPlate() {
        int bottomColor;
        // Only BOTTOM_PLATE uses a different blend weight. All other types share the same one.
        if (mBackplateType.getType() == BackplateType.BOTTOM_PLATE) {
            bottomColor = Elements.blendARGB(mTopColor, mBottomColor, 204);
        } else {
            bottomColor = Elements.blendARGB(mTopColor, mBottomColor, 102);
        }

        // Uses the sizes cached by layoutComponents(). Before that they are 0.
        mBackPlate.setBitmap(Elements.createBackPlate(mContext.getResources(), mBackplateType.getResourceId(),
                0, mContentWidth, mContentHeight, 0.0f, mTopColor, 1.0f, bottomColor, null));
    }

    /**
     * Does nothing once loaded. Call release() first, or use the forced path, to rebuild.
     */
    public void recreate() {
        recreate(false);
    }

    private void recreate(boolean forced) {
        if (!mLoaded || forced) {
            Resources res = mContext.getResources();
            float plateWidth = mContentWidth * 0.5f;

            refreshBackPlate();
            mNightBackground.setBitmap(BitmapUtils.decodeResource(res, R.drawable.w_state_night_bg));
            if (mNightBackground.isMirrored()) {
                mNightBackground.setClip(2, mNightBackground.getWidth() - (plateWidth), 0, mNightBackground.getWidth(), mContentHeight);
                mNightBackground.setClip(2, mNightBackground.getWidth() - (plateWidth), 0, mNightBackground.getWidth(), mContentHeight);
            }

            // Only center plates get the highlight, stretched to full width with its own height
            // kept. For other types no highlight bitmap is set.
            if (mBackplateType.getType() == BackplateType.CENTER_PLATE) {
                Bitmap bitmap = BitmapUtils.decodeResource(res, R.drawable.w_plate_highlight_up);
                mBottomHighlight.setBitmap(Bitmap.createScaledBitmap(bitmap, mContentWidth, bitmap.getHeight(), true));
            }
            mDayPlate.setBitmap(res, R.drawable.w_plate_today_day);
            mDayPlate.setSize(plateWidth, mContentHeight);
            mNightPlate.setBitmap(res, R.drawable.w_plate_today_night);
            mNightPlate.setSize(plateWidth, mContentHeight);
            mDay.recreate();
            mNight.recreate();

            // The old snapshot is reused only when its size matches the component exactly, and is
            // cleared to transparent. Otherwise the reference is dropped before a new ARGB_8888
            // bitmap is allocated.
            Bitmap bitmap = getBitmap();
            if (bitmap == null || bitmap.getHeight() != (int)getHeight() || bitmap.getWidth() != (int)getWidth()) {
                mBitmap = null;
                bitmap = Bitmap.createBitmap((int)getWidth(), (int)getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap.eraseColor(0);
            }

            mContent.createBitmap(bitmap);
            mBitmap = bitmap;

            //only content snapshot is needed to render
            mBackPlate.setBitmap(null);
            mNightBackground.setBitmap(null);
            mDayPlate.setBitmap(null);
            mNightPlate.setBitmap(null);

            // The icons are released too. The next rebuild reloads them through
            // TodayLayout.recreate().
            mDay.release();
            mNight.release();

            mLoaded = true;
        }
    }

    /**
     * Drops only the snapshot. Child bitmaps were already cleared at the end of recreate(). The
     * next recreate() rebuilds everything.
     */
    public void release() {
        mBitmap = null;
        mLoaded = false;
    }

    /**
     * Gets the backplate type.
     *
     * @return mBackplateType the backplate type.
     */
    public BackplateType getBackplateType() {
        return mBackplateType;
    }

    /**
     * The TodayLayout container shows icon, title and temperature.
     * It is used for both day and night.
     */
    protected class TodayLayout extends Container {
        protected static final int MODE_DAY = 0;
        protected static final int MODE_NIGHT = 1;

        // some random value <= 0
        private static final float SCALING_NOT_SET = -1.0f;

        private Image mIcon;
        private final int mMode;
        private WeatherLabel mTitle;
        private WeatherLabel mTemp;
        private int mCondition;
        private boolean mLoaded;
        /**
         * Cached per condition, so the icon's size is measured only once until the condition
         * changes.
         */
        private float mIconScaling = SCALING_NOT_SET;

        /**
         * .ctor.
         *
         * @param id the id of the component.
         * @param mode the mode of the component (day or night).
         */
        public TodayLayout(String id, int mode) {
            super(id);
            mMode = mode;
        }

        /**
         * .ctor.
         *
         * @param mode the mode of the component (day or night).
         * @param width the width of the component.
         * @param height the height of the component.
         */
        public TodayLayout(int mode, float width, float height) {
            super(width, height);
            mMode = mode;
        }

        @Override
        public void onAddedTo(Component parent) {
            Resources res = mContext.getResources();
            mIcon = new Image();
            mTitle = new WeatherLabel();
            mTitle.setTextSize(res, R.dimen.w_text_medium);
            // Title and temperature pivot on their topline so the tops of both texts line up at
            // the top edge.
            mTitle.setPivotPoint(0.0f, mTitle.getToplinePivot());

            mTemp = new WeatherLabel();
            mTemp.setTextSize(res, R.dimen.w_text_medium_large);
            mTemp.setPivotPoint(1.0f, mTemp.getToplinePivot());

            addChild(mIcon);
            addChild(mTitle);
            addChild(mTemp);
        }

        public void layoutComponents() {
            mTitle.layoutInside(this, 0.0f, 0.0f);
            mTemp.layoutInside(this, 1.0f, 0.0f);
            mIcon.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.5f);
        }

        /**
         * Refresh the layout content with new data.
         *
         * @param condition the weather condition to be rendered.
         * @param temp the temperature to be rendered.
         * @param showLables if true the title and temperature labels should be visible.
         */
        public void refresh(int condition, int temp, boolean showLables) {
            Resources res = mContext.getResources();

            if (mMode == MODE_DAY) {
                mTitle.setText(res.getString(R.string.today));
            } else {
                mTitle.setText(res.getString(R.string.tonight));
            }
            mTemp.setText(Utils.getDegreeString(temp));

            if (showLables) {
                mTitle.setVisible(true);
                mTemp.setVisible(true);
            } else {
                mTitle.setVisible(false);
                mTemp.setVisible(false);
            }

            // Scaling depends on the icon, so a new condition forces a new measurement.
            if (mCondition != condition) { //condition changed, reset scaling
                mCondition = condition;
                mIconScaling = SCALING_NOT_SET;
            }

            if (mLoaded) {
                recreate();
            }
        }

        /**
         * Re-render the content.
         */
        public void recreate() {
            Resources res = mContext.getResources();

            // If a scaling factor has not been calculated for this icon,
            // try to load it and, if it's too big, calculate a suitable
            // scaling factor.
            if (mIconScaling == SCALING_NOT_SET) {
                // Bounds-only decode reads the icon size without loading pixels. For example,
                // outHeight 100 at default scaling 1.5 is 150. With layout height 120 the limit is
                // 108, so scaling is 0.72.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                Elements.getForecastImage(res, mCondition, opt);
                float iconHeight = opt.outHeight * BitmapUtils.getDefaultScaling();
                float desiredIconHeight = getHeight() * MAX_ICON_HEIGHT;

                if (iconHeight > desiredIconHeight) {
                    // Scale down
                    mIconScaling = desiredIconHeight / iconHeight;
                } else {
                    // No scaling needed.
                    // Make it explicit so we don't try to load it again.
                    mIconScaling = 1.0f;
                }
            }

            mIcon.setBitmap(Elements.getForecastImage(
                    mContext.getResources(), mCondition, mIconScaling));
            mLoaded = true;
        }

        /**
         * Clears only the icon. Labels keep their text and visibility.
         */
        public void release() {
            mIcon.setBitmap(null);
            mLoaded = false;
        }
    }

}
