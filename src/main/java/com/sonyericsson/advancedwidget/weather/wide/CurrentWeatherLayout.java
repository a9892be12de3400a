/*
 * Builds and drives the wide current-weather card: a back plate whose gradient and picture depend
 * on the condition, a clipping container holding at most one condition animation, city and
 * temperature labels, a time label and a bottom plate. layoutComponents creates the children once.
 * refresh or createSetupAnimation then pass a condition code through createCurrentWeather, which
 * sets the animation, backdrop bitmap, gradient colours and plate colour. Animations run on their
 * own Scheduler whose time comes from a private AnimationClock, so pausing that clock freezes them
 * all together. recreate and release, guarded by mActive, alternate: recreate unblocks the
 * scheduler, rebuilds the bitmaps and resumes the clock, while release pauses everything, notifies
 * each Recreatable child and drops the bitmaps.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.AnimationClock;
import com.sonyericsson.advancedwidget.weather.wide.conditions.HazyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.Recreatable;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideClearNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideCloudy;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideCloudyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideFoggy;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideHazySunshine;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideMostlySunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlyCloudyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlySunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlySunnyShowers;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideRain;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideShowers;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSleet;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSnow;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideThunderstorm;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideWindy;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Label;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Locale;

/**
 * Extends BaseLayout, which supplies the back plate, bottom plate, bottom-right label, inner size
 * and relative-to-pixel helpers used throughout this class.
 */
public class CurrentWeatherLayout extends BaseLayout {
    /**
     * Initial content of every label and the "nothing to show" value; refresh and
     * createSetupAnimation ignore a city name equal to it.
     */
    private static final String NO_TEXT = "";

    /**
     * Added to the 0.5 vertical anchor of the city and temperature labels in landscape, giving 0.5
     * + 0.07 = 0.57 of the layout height.
     */
    public static final float MAIN_TEXT_VERTICAL_OFFSET_LAND = 0.07f;
    /**
     * Portrait counterpart of the offset above, giving an anchor of 0.53.
     */
    public static final float MAIN_TEXT_VERTICAL_OFFSET_PORT = 0.03f;
    public static final float BACK_PLATE_TEXT_OFFSET = -0.05f;
    /**
     * Fraction of the geometric mean of the weather container's width and height, used as that
     * container's margin.
     */
    public static final float WEATHER_EDGE_MARGIN = 0.03f;

    protected final Context mContext;
    protected final View mView;
    /**
     * Time source for mWeatherAnimScheduler; pausing, resuming or setting it stops, restarts or
     * moves every condition animation at once.
     */
    protected final AnimationClock mWeatherClock;
    protected final Scheduler mWeatherAnimScheduler;
    /**
     * Resumes the clock from inside an outside scheduler's update, so recreate(Scheduler) can
     * delay the restart until that scheduler runs its tasks.
     */
    protected Scheduler.Task mResumeTask;

    /**
     * Condition whose animation now sits in the weather container; it is -1 until the first
     * createAnimatedWeather call, so any real condition counts as new.
     */
    protected int mAnimatedCondition;
    /**
     * Set true only in the constructor and cleared by layoutComponents, so the child components
     * are built once per instance.
     */
    protected boolean mNeedsRebuild;

    /**
     * True between recreate and release; the flag keeps either of them from running twice in a
     * row.
     */
    protected boolean mActive;

    /**
     * ARGB gradient colours and plate colour from the last createCurrentWeather call, read through
     * the getters below.
     */
    protected int mTopColor;
    protected int mBottomColor;
    protected int mPlateColor;
    protected boolean mIsRtlLanguage;
    /**
     * When true, refresh writes the RealFeel value into the bottom-right label; otherwise it
     * clears that label.
     */
    protected boolean mDisplayRealFeel;

    /**
     * Saved state handed to each newly built condition animation through loadFromBundle; it stays
     * null until setReceivedBundle is called.
     */
    private Bundle mBundle;

    public CurrentWeatherLayout(final Context context, final View view, final Scheduler scheduler,
            int backplateType) {
        super(context, backplateType);
        mContext = context;
        mView = view;

        // Custom clock, tied to current weather
        mWeatherClock = new AnimationClock();
        mWeatherClock.pauseTime(); // Immediately halt the clock, starts later on the scheduler

        // Create a scheduler that handles the weather animations
        mWeatherAnimScheduler = new Scheduler() {
            @Override
            public long getTime() {
                return mWeatherClock.getTime();
            }
        };
        mWeatherAnimScheduler.block(); // Block by default

        mResumeTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long elapsedTime) {
                // Restarts animation time during the outside scheduler's update, keeping the
                // restart in step with that scheduler.
                mWeatherClock.resumeTime();
                return false;
            }
        };

        // Set initial animation to none
        mAnimatedCondition = -1;
        mNeedsRebuild = true;

        // Decides the word order of the RealFeel text in refresh.
        mIsRtlLanguage = BidiUtils.isRtlAlphabet(context);
    }

    public void setDisplayRealfeel(boolean display) {
        mDisplayRealFeel = display;
    }

    public int getTopColor() {
        return mTopColor;
    }

    public int getBottomColor() {
        return mBottomColor;
    }

    public int getBottomPlateColor() {
        return mPlateColor;
    }

    /**
     * Builds the card's children on the first call only, and later calls return at once so no
     * child is added twice. super.layoutComponents runs before anything here is anchored to
     * getBackPlate or getBottomPlate. The other public methods look up children created here, such
     * as the weather container and condition label, so this must run first.
     */
    @Override
    public void layoutComponents() {

        if (!mNeedsRebuild) {
            return; // Layout is OK
        }
        // Cleared before the build starts, so a build that throws partway through is not attempted
        // again on the next call.
        mNeedsRebuild = false;

        super.layoutComponents();

        Resources res = mContext.getResources();

        // Landscape places the main labels lower than portrait does: anchor 0.57 versus 0.53.
        float mainTextVeritcvalOffset;
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainTextVeritcvalOffset = MAIN_TEXT_VERTICAL_OFFSET_LAND;
        } else {
            mainTextVeritcvalOffset = MAIN_TEXT_VERTICAL_OFFSET_PORT;
        }

        // WeatherGroup contains the weather condition and provides a clipping container
        // for current weather main card.
        Container weather = new Container();
        weather.setId(Id.WEATHER_CONTAINER);
        // Inserted directly after the back plate in the child order, then given the full inner
        // size and clipping.
        addChildAfter(getBackPlate(), weather);
        weather.setSize(getInnerWidth(), getInnerHeight());
        weather.setAutoClipping();
        // The margin scales with the geometric mean of the container size: a 400 by 100 container
        // gives sqrt(40000) = 200, so the margin is 200 * 0.03 = 6.
        float size = (float)Math.sqrt(weather.getWidth() * weather.getHeight());
        weather.setMargin(size * WEATHER_EDGE_MARGIN);
        weather.layoutInside(getBackPlate());

        // City label
        Image bottomPlate = getBottomPlate();
        WeatherLabel city = new WeatherLabel(Id.CITY, NO_TEXT);
        addChildBefore(bottomPlate, city);
        city.setPivotPoint(0.0f, 0.5f);
        city.setTextSize(res, R.dimen.w_text_large);
        // Anchored 2% in from the left edge; with pivot (0, 0.5) the label is placed by its left
        // edge and vertical middle.
        city.layoutInside(this, 0.02f, 0.5f + mainTextVeritcvalOffset);
        // Re-places the label at its own centre, with y cast to int so the vertical position drops
        // its fractional pixel.
        city.setPosition(city.getX(0.5f), (int) city.getY(0.5f));
        // Lifts the label by half the bottom plate's inner height; the temperature label gets the
        // same shift below.
        city.move(0.0f, -bottomPlate.getInnerHeight() * 0.5f);

        WeatherLabel condition = new WeatherLabel(Id.CONDITION_NAME, NO_TEXT);
        addChild(condition);
        // Placed under the city label at its baseline, half transparent and hidden;
        // createCurrentWeather still sets its text for every known condition.
        condition.setPivotPoint(0.0f, 0.0f);
        condition.setTextSize(res, R.dimen.w_text_small);
        condition.setAlphaf(0.5f);
        condition.layout(city, 0.0f, city.getBaselinePivot());
        condition.setVisible(false);

        // Current temperature
        WeatherLabel degree = new WeatherLabel(Id.TEMPERATURE, NO_TEXT);
        addChildBefore(bottomPlate, degree);
        degree.setPivotPoint(1.0f, 0.5f);
        degree.setTextSize(res, R.dimen.w_text_large);
        // Mirrors the city label: right-anchored at 98% of the width with the same vertical
        // anchor.
        degree.layoutInside(this, 0.98f, 0.5f + mainTextVeritcvalOffset);
        degree.move(0.0f, -bottomPlate.getInnerHeight() * 0.5f);

        TimeLabel time = new TimeLabel(Id.BOTTOM_PLATE_LEFT_LABEL, mContext);
        // Swaps the bottom plate's left label for a TimeLabel under the same id, so later lookups
        // by that id find the time label.
        bottomPlate.replaceChild(Id.BOTTOM_PLATE_LEFT_LABEL, time);
        time.setPivotPoint(0.0f, 0.5f);
        time.setTextSize(res, R.dimen.w_text_small);
        time.layoutInside(bottomPlate, 0.02f, 0.5f);
        time.move(0.0f, 1.0f);
    }

    /**
     * On removal the back plate loses its bitmap, and the bottom plate gets a fresh bitmap with
     * colour 0 at the current size, using the same height formula as createCurrentWeather.
     */
    @Override
    public void onRemovedFrom(Component parent) {
        ((Image) findById(Id.BACK_PLATE)).setBitmap(null);
        ((Image) findById(Id.BOTTOM_PLATE)).setBitmap(Elements.createBottomPlate(
                mContext.getResources(), (int) getInnerWidth(),
                Math.round((int) getInnerHeight()
                        * getBottomPlateHeight(mContext.getResources())), 0, null));
    }

    /**
     * Moves animation time directly; getAnimationTime reads the same clock, so a saved value can
     * be restored here.
     */
    public void setAnimationTime(long animationTime) {
        mWeatherClock.setTime(animationTime);
    }

    public long getAnimationTime() {
        return mWeatherClock.getTime();
    }

    /**
     * Freezes animation time, blocks the scheduler and drops its queued tasks; recreate is where
     * this class unblocks the scheduler again.
     */
    public void pauseAnimation() {
        mWeatherClock.pauseTime();
        mWeatherAnimScheduler.block();
        mWeatherAnimScheduler.unscheduleAllTasks();
    }

    /**
     * Frees both plate bitmaps; recreateWeatherBackground builds them again for the same
     * condition.
     */
    protected void releaseWeatherBackground() {
        ((Image) findById(Id.BACK_PLATE)).setBitmap(null);
        ((Image) findById(Id.BOTTOM_PLATE)).setBitmap(null);
    }

    /**
     * Redraws only the backdrop and plate bitmaps for the condition already animated, leaving the
     * existing animation children in place.
     */
    protected boolean recreateWeatherBackground() {
        return createCurrentWeather(mAnimatedCondition, false); // Recreate the current weather
    }

    /**
     * Returns false when the condition equals the one already animated, and in that case changes
     * nothing at all.
     */
    protected boolean createAnimatedWeather(int condition) {
        return createCurrentWeather(condition, true);
    }

    /**
     * Serves both paths. With createAnimation true it swaps the animation when the condition is
     * new. With false it only redraws the bitmaps for the given condition. Whenever it gets past
     * the unchanged-condition check, it sets the condition label, the three colours, the back
     * plate bitmap and the bottom plate bitmap, and returns true.
     */
    protected boolean createCurrentWeather(int condition, boolean createAnimation) {
        // Find the WeatherGroup Container. Create an animated element or just a basic background,
        // and add it to the Container
        Component weatherContainer = findById(Id.WEATHER_CONTAINER);
        if (createAnimation) {
            // This is a new condition, so we allow it to create an animation and replace the old
            // one. If this is the old animation, continue with non-animated creation of basic
            // elements.
            if (condition == mAnimatedCondition) {
                return false; // Nothing changed
            }
            // Removes the old animation and everything under it before the new one is chosen.
            weatherContainer.clearAllDescendants();
            mAnimatedCondition = condition; // Pick new animation type
        }

        // Select which background to use based on the specified condition
        Component conditionAnimation = null; // Only used if animation is required
        Bitmap conditionBitmap = null;
        float conditionBitmapX = 0.5f, conditionBitmapY = 0.5f;
        boolean scaleToFitConditionBitmap = false;
        // Alpha byte OR-ed onto the RGB colours chosen below, whose top byte is zero; the default
        // case sets it to 0.
        int alpha = 0xE5000000;
        int topColor = 0;
        int bottomColor = 0;
        int plateColor = 0;
        Resources res = mContext.getResources();

        // Read once; the sky cases use it to reflect X positions and the fog case uses it to flip
        // its bitmap.
        boolean isMirrored = isMirrored();
        Label conditionLabel = (Label) findById(Id.CONDITION_NAME);

        // Each case chooses an optional animation, a backdrop bitmap with its position and
        // scaling, a label text and three RGB colours; several condition codes share one case.
        switch (condition) {
            case WeatherForecast.SNOW:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SNOW_NIGHT:
                if (createAnimation) {
                    // Set up with larger arguments than the flurries case below, which uses 15,
                    // 13, 3 and 5 with false.
                    conditionAnimation = new WideSnow(res, mView, mWeatherAnimScheduler);
                    ((WideSnow) conditionAnimation).setupSnowBlobs(60, 50, 20, true);
                    ((WideSnow) conditionAnimation).setupSnowFlakes(2, true);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_sleet_bg, 160);
                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Snow");
                topColor = 0x74A2BF;
                bottomColor = 0x03405A;
                plateColor = 0x2F3E4F;
                break;
            case WeatherForecast.FLURRIES:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES:
            case WeatherForecast.PARTLY_SUNNY_WITH_FLURRIES:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT:
                if (createAnimation) {
                    conditionAnimation = new WideSnow(res, mView, mWeatherAnimScheduler);
                    ((WideSnow) conditionAnimation).setupSnowBlobs(15, 13, 3, false);
                    ((WideSnow) conditionAnimation).setupSnowFlakes(5, false);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_sleet_bg, 160);
                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Flurries");
                topColor = 0xB3D8F0;
                bottomColor = 0x1C4659;
                plateColor = 0x005B83;
                break;
            case WeatherForecast.SHOWERS:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS:
            case WeatherForecast.PARTLY_CLOUDY_WITH_SHOWERS:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT:
                if (createAnimation) {
                    // Animated rain drops
                    conditionAnimation = new WideShowers(res, mView, mWeatherAnimScheduler);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_rain_clouds_bg, 160);
                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Showers");
                topColor = 0x92C8EA;
                bottomColor = 0x0076AA;
                plateColor = 0x005784;
                break;
            case WeatherForecast.RAIN:
                if (createAnimation) {
                    // Raining animation
                    conditionAnimation = new WideRain(res, mView, mWeatherAnimScheduler);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_rain_clouds_bg, 160);
                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Rain");
                topColor = 0x74A2BF;
                bottomColor = 0x03405A;
                plateColor = 0x005784;
                break;
            case WeatherForecast.SLEET:
            case WeatherForecast.FREEZING_RAIN:
            case WeatherForecast.RAIN_AND_SNOW_MIXED:
                if (createAnimation) {
                    // On top of background, freezing rain and snow
                    // animation
                    conditionAnimation = new WideSleet(res, mView, mWeatherAnimScheduler);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_sleet_bg, 160);
                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Sleet");
                topColor = 0x586E97;
                bottomColor = 0x1F2F36;
                plateColor = 0x14304F;
                break;
            case WeatherForecast.ICE:
            // No animation exists for these codes, so after the container is cleared above the
            // card shows only the scaled placeholder.
            case WeatherForecast.COLD:
                // Show placeholder image
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_ice_placeholder, 240);

                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Ice");
                topColor = 0x92C8EA;
                bottomColor = 0x005B83;
                plateColor = 0x103040;
                break;
            case WeatherForecast.FOG:
                if (createAnimation) {
                    conditionAnimation = new WideFoggy(mContext, res, mView,
                            mWeatherAnimScheduler);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_fog_trees, 160);

                if (isMirrored) {
                    // Mirror bitmap
                    Matrix m = new Matrix();
                    // A scale of -1 on X flips the fog bitmap left to right when the layout is
                    // mirrored.
                    m.setScale(-1.0f, 1.0f);
                    conditionBitmap = Bitmap.createBitmap(conditionBitmap, 0, 0,
                            conditionBitmap.getWidth(), conditionBitmap.getHeight(), m, false);
                }
                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Fog");
                topColor = 0x97A6B0;
                bottomColor = 0x223F4E;
                plateColor = 0x213B57;
                break;
            // No backdrop bitmap is set here, so the back plate gets only the gradient colours.
            case WeatherForecast.MOSTLY_CLOUDY:
                if (createAnimation) {
                    conditionAnimation = new WideCloudy(res, mView, mWeatherAnimScheduler);
                }
                conditionLabel.setText("Mostly cloudy");
                topColor = 0x79ACCD;
                bottomColor = 0x05567A;
                plateColor = 0x005784;
                break;
            case WeatherForecast.CLOUDY:
            case WeatherForecast.DREARY:
                if (createAnimation) {
                    conditionAnimation = new WideCloudy(res, mView, mWeatherAnimScheduler);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_cloudy_blurry_bg, 160);
                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Cloudy");
                topColor = 0x93B0C3;
                bottomColor = 0x041D28;
                plateColor = 0x566576;
                break;
            case WeatherForecast.SUNNY:
            case WeatherForecast.HOT:
                // The sun sits at 0.67 across, or at 0.32999998 when mirrored, which is 1 - 0.67
                // in float; the sunny, mostly sunny, partly sunny and hazy cases all use this
                // reflection.
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_sunny_sun, 240);
                // Sky object position, relative to the layout size
                conditionBitmapX = isMirrored ? 0.32999998f : 0.67f;
                conditionBitmapY = 0.47f;
                if (createAnimation) {
                    conditionAnimation = new WideSunny(res, mView, mWeatherAnimScheduler,
                            conditionBitmapX, conditionBitmapY);
                }

                conditionLabel.setText("Sunny");
                topColor = 0xBBF0FF;
                bottomColor = 0x0E75B6;
                plateColor = 0x005784;
                break;
            case WeatherForecast.MOSTLY_SUNNY:
            case WeatherForecast.INTERMITTENT_CLOUDS:
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_sunny_sun, 240);
                // Sky object position, relative to the layout size
                conditionBitmapX = isMirrored ? 0.32999998f : 0.67f;
                conditionBitmapY = 0.47f;
                conditionAnimation = new WideMostlySunny(res, mView, mWeatherAnimScheduler,
                        conditionBitmapX, conditionBitmapY);

                conditionLabel.setText("Mostly sunny");
                topColor = 0x86BFE3;
                bottomColor = 0x073E57;
                plateColor = 0x005784;
                break;
            case WeatherForecast.PARTLY_SUNNY:
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_sunny_sun, 240);
                // Sky object position, relative to the layout size
                conditionBitmapX = isMirrored ? 0.32999998f : 0.67f;
                conditionBitmapY = 0.47f;
                if (createAnimation) {
                    conditionAnimation = new WidePartlySunny(res, mView, mWeatherAnimScheduler,
                        conditionBitmapX, conditionBitmapY);
                }

                conditionLabel.setText("Partly sunny");
                topColor = 0x86BFE3;
                bottomColor = 0x073E57;
                plateColor = 0x0E75B6;
                break;
            case WeatherForecast.PARTLY_SUNNY_WITH_SHOWERS:
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_sunny_sun, 240);
                // Sky object position, relative to the layout size
                conditionBitmapX = isMirrored ? 0.32999998f : 0.67f;
                conditionBitmapY = 0.47f;
                if (createAnimation) {
                    conditionAnimation = new WidePartlySunnyShowers(res, mView,
                            mWeatherAnimScheduler, conditionBitmapX, conditionBitmapY);
                }

                conditionLabel.setText("Partly sunny with showers");
                topColor = 0xBBF0FF;
                bottomColor = 0x073E57;
                plateColor = 0x799AAB;
                break;
            case WeatherForecast.HAZY_SUNSHINE:
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.hazy_sunshine_sun, 160);

                // Sky object position, relative to the layout size
                conditionBitmapX = isMirrored ? 0.32999998f : 0.67f;
                // Placed at half height, slightly lower than the 0.47 used by the sunny cases.
                conditionBitmapY = 0.5f;

                if (createAnimation) {
                    // Animated hazy sunshine
                    conditionAnimation = new WideHazySunshine(res, mView,
                            mWeatherAnimScheduler,
                            conditionBitmapX, conditionBitmapY);
                }

                conditionLabel.setText("Hazy sunshine");
                topColor = 0xBEE7FF;
                bottomColor = 0x8098A2;
                plateColor = 0x5F90A9;
                break;
            case WeatherForecast.WINDY:
                if (createAnimation) {
                    // Leaves blowing in the wind
                    conditionAnimation = new WideWindy(res, mView, mWeatherAnimScheduler);
                    ((WideWindy) conditionAnimation).setupLeaves(5, 15);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_windy_bg, 160);
                scaleToFitConditionBitmap = true;

                conditionLabel.setText("Windy");
                topColor = 0x79ACCD;
                bottomColor = 0x05567A;
                plateColor = 0x005784;
                break;
            case WeatherForecast.THUNDERSTORMS:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS:
            case WeatherForecast.PARTLY_SUNNY_WITH_THUNDER_SHOWERS:
            case WeatherForecast.PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
                if (createAnimation) {
                    conditionAnimation = new WideThunderstorm(res, mView, mWeatherAnimScheduler);
                }
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_thunder_cloud_02, 240);

                // Place the cloud in the top corner, using its size relative to the layout
                boolean mirror = isMirrored();
                // Bitmap size as a fraction of the inner area; for example, a bitmap 240 px wide
                // on a card 960 px wide gives 0.25.
                float widthPercentage = (float) conditionBitmap.getWidth() / getInnerWidth();
                float heightPercentage = (float) conditionBitmap.getHeight() / getInnerHeight();

                if (mirror) {
                    conditionBitmapX = 0.5f * widthPercentage;
                    // Besides moving to the left, the bitmap itself is flipped.
                    conditionBitmap = BitmapUtils.createMirroredBitmap(conditionBitmap);
                } else {
                    // Continuing the example: X = 1 - 0.5 * 0.25 = 0.875, half the bitmap's
                    // relative width in from the right edge; mirrored, it is 0.125 from the left.
                    conditionBitmapX = 1.0f - 0.5f * widthPercentage;
                }
                // Y is half the relative height, placing the cloud against the top edge in the
                // same way.
                conditionBitmapY = 0.5f * heightPercentage;

                conditionLabel.setText("Thunderstorms");
                topColor = 0x204E68;
                bottomColor = 0x143E56;
                plateColor = 0x0F2135;
                break;
            case WeatherForecast.HAZY_NIGHT:
                // Same moon bitmap as the clear-night case, passed through createColorizedBitmap
                // with an opaque grey.
                conditionBitmap = Elements.createColorizedBitmap(BitmapUtils.decodeResource(res,
                        R.drawable.a_clear_night_moon, 240), 0xFFABABAB);
                // Sky object position, relative to the layout size
                conditionBitmapX = 0.72f;
                conditionBitmapY = 0.47f;
                if (createAnimation) {
                    conditionAnimation = new HazyNight(res, mView,
                            mWeatherAnimScheduler,
                            conditionBitmapX, conditionBitmapY);
                }
                // The animation above received the unmirrored 0.72; only the backdrop bitmap
                // position is reflected, to 1 - 0.72 = 0.28.
                if (isMirrored) {
                    conditionBitmapX = 1.0f - conditionBitmapX;
                }

                conditionLabel.setText("Hazy night");
                topColor = 0x08101B;
                bottomColor = 0x1E395E;
                plateColor = 0x081829;
                break;
            case WeatherForecast.MOSTLY_CLOUDY_NIGHT:
                conditionBitmap = Elements.createColorizedBitmap(BitmapUtils.decodeResource(res,
                        R.drawable.a_clear_night_moon, 240), 0xFFABABAB);
                // Sky object position, relative to the layout size
                conditionBitmapX = 0.72f;
                conditionBitmapY = 0.47f;
                if (createAnimation) {
                    conditionAnimation = new WideCloudyNight(res, mView,
                            mWeatherAnimScheduler,
                            conditionBitmapX, conditionBitmapY);
                }
                if (isMirrored) {
                    conditionBitmapX = 1.0f - conditionBitmapX;
                }

                conditionLabel.setText("Mostly cloudy night");
                topColor = 0x010811;
                bottomColor = 0x0F294C;
                plateColor = 0x0D1B2A;
                break;
            case WeatherForecast.CLEAR_NIGHT:
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_clear_night_moon, 240);
                // Sky object position, relative to the layout size
                conditionBitmapX = 0.72f;
                conditionBitmapY = 0.47f;
                if (createAnimation) {
                    conditionAnimation = new WideClearNight(res, mView,
                            mWeatherAnimScheduler,
                            conditionBitmapX, conditionBitmapY);
                }
                if (isMirrored) {
                    conditionBitmapX = 1.0f - conditionBitmapX;
                }

                conditionLabel.setText("Clear night");
                topColor = 0x020F20;
                bottomColor = 0x133665;
                plateColor = 0x081829;
                break;
            case WeatherForecast.MOSTLY_CLEAR_NIGHT:
            case WeatherForecast.PARTLY_CLOUDY_NIGHT:
            case WeatherForecast.INTERMITTENT_CLOUDS_NIGHT:
                conditionBitmap = BitmapUtils.decodeResource(res,
                        R.drawable.a_clear_night_moon, 240);
                // Sky object position, relative to the layout size
                conditionBitmapX = 0.72f;
                conditionBitmapY = 0.47f;

                if (createAnimation) {
                    conditionAnimation = new WidePartlyCloudyNight(res, mView,
                            mWeatherAnimScheduler,
                            conditionBitmapX, conditionBitmapY);
                }
                if (isMirrored) {
                    conditionBitmapX = 1.0f - conditionBitmapX;
                }

                conditionLabel.setText("Partly cloudy night");
                topColor = 0x020F20;
                bottomColor = 0x133665;
                plateColor = 0x081829;
                break;
            // Covers any other code, including -1: no bitmap and no animation, and the condition
            // label keeps its previous text.
            default:
                // Unknown condition, colors carry their own alpha
                topColor = 0xBF464646;
                bottomColor = 0x5F464646;
                plateColor = 0;
                alpha = 0;
                break;
        }

        // Only animations built on this call are attached. Each one must implement Recreatable
        // because the cast is unconditional, and it loads the saved state before being added.
        if (createAnimation && conditionAnimation != null) {
            ((Recreatable) conditionAnimation).loadFromBundle(mBundle);
            weatherContainer.addChild(conditionAnimation);
            conditionAnimation.setId(Id.CONDITION_ANIMATION);
        }

        // Worked alpha step below: 0xE5000000 | 0x74A2BF = 0xE574A2BF, while in the default case 0
        // | 0xBF464646 keeps the colour's own alpha.
        int w = (int) getInnerWidth();
        int h = (int) getInnerHeight();

        // Apply the alpha to the gradient colors
        mTopColor = alpha | topColor;
        mBottomColor = alpha | bottomColor;
        // The plate colour gets no alpha applied here.
        mPlateColor = plateColor;

        // The gradient pairs the top colour with position 0.0 and the bottom colour with 0.98, and
        // the condition bitmap is drawn at its relative position, scaled when requested.
        Bitmap back = Elements.createBackPlate(mContext.getResources(), mBackplateType.getResourceId(),
                R.drawable.w_back_plate_gradient_mask, w, h,
                0.0f, mTopColor, 0.98f, mBottomColor, conditionBitmap,
                conditionBitmapX, conditionBitmapY, scaleToFitConditionBitmap, null);
        ((Image) findById(Id.BACK_PLATE)).setBitmap(back);

        Image bottomBarImage = (Image) findById(Id.BOTTOM_PLATE);

        // Plate height is the inner height times the base-class factor, rounded; for example, 200
        // * 0.2 = 40.
        Bitmap plate = Elements.createBottomPlate(mContext.getResources(), w,
                Math.round(h * getBottomPlateHeight(res)),
                mPlateColor, null);

        bottomBarImage.setBitmap(plate);

        // Reached on both paths; only the unchanged-condition check above returns false.
        return true;
    }

    /**
     * Updates the card from a forecast and returns whether the condition changed, as decided by
     * createAnimatedWeather.
     */
    public boolean refresh(WeatherForecast forecast) {
        // Create condition background
        int condition = forecast.getCurrentCondition();
        boolean newCondition = createAnimatedWeather(condition);

        Label city = (Label) findById(Id.CITY);
        Label degree = (Label) findById(Id.TEMPERATURE);

        // Update city name if a new one is available
        String newCity = forecast.getCity();
        // Skips null, empty and unchanged names, so the text size is recomputed only for a name
        // that differs.
        if (newCity != null && !newCity.equals(city.getText()) && !newCity.equals(NO_TEXT)) {
            // A new city name, so update the view
            Resources res = mContext.getResources();
            // Chooses a size between the large and small text dimensions so that the name fits
            // half the layout width.
            float textSize = Utils.getTextSizeToFit(newCity, res.getDimension(R.dimen.w_text_large),
                    res.getDimension(R.dimen.w_text_small), toPixelDistanceX(0.5f));
            city.setTextSize(textSize);
            city.setText(newCity.toUpperCase(Locale.getDefault()));
        }

        // Integer.MIN_VALUE marks a missing temperature, which is shown as a dash followed by the
        // degree sign.
        if (forecast.getCurrentTemperature() != Integer.MIN_VALUE) {
            degree.setText(Utils.getDegreeString(forecast.getCurrentTemperature()));
        } else {
            degree.setText("-" + Utils.getDegreeSign());
        }

        Label realFeel = getBottomRightLabel();
        if (mDisplayRealFeel) {
            // In right-to-left languages the value comes before the RealFeel label instead of
            // after it.
            if (mIsRtlLanguage) {
                realFeel.setText(Utils.getDegreeString(forecast.getCurrentRealFeel())
                        + " \u00aeRealFeel");
            } else {
                realFeel.setText("RealFeel\u00ae "
                        + Utils.getDegreeString(forecast.getCurrentRealFeel()));
            }
        } else {
            // Cleared rather than hidden when RealFeel display is off.
            realFeel.setText(NO_TEXT);
        }

        return newCondition;
    }

    /**
     * Creates a simple setup animation.
     * @param condition The weather condition.
     * @param cityString The city string.
     * @return true if the condition changed.
     */
    public boolean createSetupAnimation(int condition, String cityString) {
        // Create condition background and animation
        boolean newConidtion = createAnimatedWeather(condition);

        Label city = (Label) findById(Id.CITY);
        Label degree = (Label) findById(Id.TEMPERATURE);
        Label realFeel = getBottomRightLabel();

        if (cityString != null
                && !cityString.equals(city.getText())
                && !cityString.equals(NO_TEXT)) {
            // A new city name, so update the view
            Resources res = mContext.getResources();
            float textSize = Utils.getTextSizeToFit(cityString,
                    res.getDimension(R.dimen.w_text_large),
                    res.getDimension(R.dimen.w_text_small),
                    toPixelDistanceX(0.5f));
            city.setTextSize(textSize);
            city.setText(cityString.toUpperCase(Locale.getDefault()));
        }
        // Only the condition and the city are set here; the temperature and RealFeel labels are
        // cleared with null.
        degree.setText(null);
        realFeel.setText(null);

        return newConidtion;
    }

    public void recreate() {
        recreate(null);
    }

    /**
     * Restarts a released card; a second call while already active does nothing.
     */
    public void recreate(Scheduler scheduler) {
       if (!mActive) {
           mActive = true;
            mWeatherAnimScheduler.unblock();
            // Redraws the bitmaps through the non-animated path, so the existing animation
            // children stay and each Recreatable child is then told to restore through onRecreate.
            recreateWeatherBackground();
            Component weatherContainer = findById(Id.WEATHER_CONTAINER);
            for (int i = 0; i < weatherContainer.getNbrChildren(); i++) {
                Component child = weatherContainer.getChild(i);
                if (child instanceof Recreatable) {
                    ((Recreatable) child).onRecreate();
                }
            }

            // With a scheduler, the clock restart is deferred to mResumeTask on it; without one,
            // the clock restarts at once.
            if (scheduler != null) {
                scheduler.scheduleRunningTask(mResumeTask);
            } else {
                mWeatherClock.resumeTime();
            }
       }
    }

    /**
     * Undoes recreate in turn: the clock and scheduler stop before children are released and the
     * plate bitmaps are dropped; a second call while inactive does nothing.
     */
    public void release() {
        if (mActive) {
            mActive = false;
            pauseAnimation();

            Component weatherContainer = findById(Id.WEATHER_CONTAINER);
            for (int i = 0; i < weatherContainer.getNbrChildren(); i++) {
                Component child = weatherContainer.getChild(i);
                if (child instanceof Recreatable) {
                    ((Recreatable) child).onRelease();
                }
            }

            releaseWeatherBackground();
        }
    }

    /**
     * Must be set before the next new animation is created if that animation is to load this
     * state.
     */
    public void setReceivedBundle(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * False for the five thunderstorm condition codes and for windy, and true for every other
     * value, including -1 before any animation exists.
     */
    public boolean isSupportingContinuousAnimation() {
        boolean result = true;

        switch(mAnimatedCondition) {
            case WeatherForecast.THUNDERSTORMS:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS:
            case WeatherForecast.PARTLY_SUNNY_WITH_THUNDER_SHOWERS:
            case WeatherForecast.WINDY:
            case WeatherForecast.PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
            case WeatherForecast.MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT:
                result = false;
                break;
        }

        return result;
    }
}
