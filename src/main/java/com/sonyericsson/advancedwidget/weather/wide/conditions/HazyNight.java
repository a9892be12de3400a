/*
 * Builds a hazy night scene from a WideStars layer, a full-size haze image and three drifting
 * clouds, driven by a Scheduler at 10 updates a second. loadFromBundle must run before onAddedTo
 * for saved seeds to take effect, because onAddedTo makes random seeds only when none are set,
 * then builds the children with null bitmaps. onRecreate needs those children: it decodes their
 * bitmaps and schedules updates. onUpdate then advances stars and clouds and invalidates the view,
 * and onRelease drops the bitmaps. saveToBundle stores both seeds so the same layout can be
 * rebuilt.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.wide.ExpandedProtocol;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Creates the animation for hazy night.
 */
public class HazyNight extends Component implements Scheduler.Task, Recreatable {
    /**
     * Written as the animation ID; loadFromBundle ignores any bundle whose ID differs.
     */
    private static final String NAME = HazyNight.class.getSimpleName();

    /**
     * Cloud bitmaps are decoded with this factor, and the clouds are scaled by its inverse.
     */
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    /**
     * Neither seed source can return -1: generateSeed yields 10001 to 10049, and cloud seeds range
     * from 1 to 999.
     */
    private static final int SEED_NOT_SET = -1;

    private static final int UPDATES_PER_SECOND = 10;

    private final Resources mRes;
    private final View mView;
    private final Scheduler mScheduler;

    /**
     * Passed to the stars as the area to keep clear.
     */
    private final float mMoonPosX;
    private final float mMoonPosY;

    private WideStars mStars;
    private Image mBigHaze;
    private Container mAnimatingClouds;

    private int mStarsSeed = SEED_NOT_SET;
    private int mCloudsSeed = SEED_NOT_SET;
    /**
     * Cloud start X values as fractions of the parent width, chosen in onAddedTo by mirroring.
     */
    private float mCloud1X, mCloud2X, mCloud3X;

    /**
     * Constructor.
     */
    public HazyNight(final Resources res, final View view, final Scheduler scheduler,
            final float moonPosX, final float moonPosY) {
        super();
        mRes = res;
        mView = view;
        mScheduler = scheduler;
        mMoonPosX = moonPosX;
        mMoonPosY = moonPosY;
    }

    @Override
    public void onAddedTo(final Component parent) {
        super.onAddedTo(parent);
        setSizeToParent(true);

        // A seed loaded from a bundle is kept, so the star layout repeats.
        if (mStarsSeed == SEED_NOT_SET) {
            mStarsSeed = generateSeed();
        }

        if (mCloudsSeed == SEED_NOT_SET) {
            Random r = new Random();
            // nextInt(999) gives 0 to 998, so adding 1 keeps the seed off SEED_NOT_SET.
            mCloudsSeed = r.nextInt(999) + 1;
        }

        /*** Stars ***/
        mStars = new WideStars(mRes, mStarsSeed);
        mStars.setupStaticStars(7, 7, 0, 0.3f, 0.6f);
        mStars.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        addChild(mStars);

        /*** Haze ***/
        mBigHaze = new Image();
        addChild(mBigHaze);

        // Mirrored layouts start the clouds further left; with a width of 800, cloud1 starts at
        // -160 instead of 360.
        if (parent.isMirrored()) { // Mirrored
            mCloud1X = -0.2f;
            mCloud2X = -0.1f;
            mCloud3X = 0.0f;
            mStars.mirrorLayout();
        } else { // Normal
            mCloud1X = 0.45f;
            mCloud2X = 0.35f;
            mCloud3X = 0.25f;
        }

        /*** Animating Clouds ***/
        Random cloudsRandom = new Random(mCloudsSeed);

        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        // Declare and set properties
        float startPosX, startPosY, distanceX, distanceY;
        long period;
        // With an 800 by 400 parent, cloud1 starts at (360, 68) and moves -240 in X and -12 in Y
        // over a 26000 ms period, with its phase a random part of that period.
        startPosX = mParent.getWidth() * mCloud1X;
        startPosY = mParent.getHeight() * 0.17f;
        distanceX = mParent.getWidth() * -0.3f;
        distanceY = distanceX * 0.05f;
        period = 26000L;
        // The bitmap is null until onRecreate sets it.
        final WideCloudy.AnimatedCloud cloud1 = new WideCloudy.AnimatedCloud(null, startPosX, startPosY,
                distanceX, distanceY, period, (long)(period * cloudsRandom.nextFloat()));

        startPosX = mParent.getWidth() * mCloud2X;
        startPosY = mParent.getHeight() * 0.21f;
        distanceX = mParent.getWidth() * -0.35f;
        distanceY = distanceX * 0.1f;
        period = 23000L;
        final WideCloudy.AnimatedCloud cloud2 = new WideCloudy.AnimatedCloud(null, startPosX, startPosY,
                distanceX, distanceY, period, (long)(period * cloudsRandom.nextFloat()));

        startPosX = mParent.getWidth() * mCloud3X;
        startPosY = mParent.getHeight() * 0.23f;
        distanceX = mParent.getWidth() * -0.37f;
        distanceY = distanceX * 0.2f;
        period = 20000L;
        final WideCloudy.AnimatedCloud cloud3 = new WideCloudy.AnimatedCloud(null, startPosX, startPosY,
                distanceX, distanceY, period, (long)(period * cloudsRandom.nextFloat()));

        // Scale and add to animation list
        float descaleFactor = 1f / SCALE_FACTOR;
        cloud1.setScaling(descaleFactor);
        cloud2.setScaling(descaleFactor);
        cloud3.setScaling(descaleFactor);

        // Order matters: onRecreate assigns cloud bitmaps by child index 0, 1 and 2.
        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);
        mAnimatingClouds.addChild(cloud3);
    }

    /**
     * Generates a seed for the settings to be used, it picks a random seed from
     * an array of seeds and chooses between the preferred ones (50% chance) and
     * the backup ones.
     *
     * @return The seed to be used.
     */
    private int generateSeed() {
        // Pick from array of seeds
        int[] PREFERRED_SEEDS = {
                10001,
                10024,
                10034,
                10038,
                10045,
                10046
        };
        int[] BACKUP_SEEDS = {
                10003, 10006, 10007, 10011,
                10017, 10019, 10014, 10023,
                10024, 10028, 10030, 10033,
                10031, 10037, 10031, 10039,
                10041, 10042, 10043, 10047,
                10048, 10049
        };
        Random random = new Random();
        int seed;
        // Each list is picked with even odds, then an entry within the chosen list is picked
        // uniformly.
        if (random.nextBoolean()) {
            seed = PREFERRED_SEEDS[random.nextInt(PREFERRED_SEEDS.length)];
        } else {
            seed = BACKUP_SEEDS[random.nextInt(BACKUP_SEEDS.length)];
        }
        return seed;
    }

    @Override
    public void onRelease() {
        // Make sure that the bitmaps are removed
        mStars.onRelease();
        // The haze bitmap is replaced in onRecreate, so it can be dropped here.
        mBigHaze.setBitmap(null);
        for (int i = 0, size = mAnimatingClouds.getNbrChildren(); i < size; i++) {
            // The cast holds because onAddedTo adds only AnimatedCloud children to this container.
            WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(i);
            cloud.setBitmap(null);
        }
    }

    @Override
    public void onRecreate() {
        mStars.onRecreate();
        // Clouds
        Bitmap bitmap = BitmapUtils.decodeResource(mRes, R.drawable.hazy_sunshine_cloud01,
                240, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(0)).setBitmap(bitmap);
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.hazy_sunshine_cloud02, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(1)).setBitmap(bitmap);
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.hazy_sunshine_cloud03,
                240, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(2)).setBitmap(bitmap);

        // Haze
        final int color = 0xFFBBBBBB;
        // The haze is decoded, then tinted with the grey color before any resizing.
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_haze_night_bg, 160);
        bitmap = Elements.createColorizedBitmap(bitmap, color);
        boolean scale = false;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Each side that is smaller than the component is stretched to the component's size, and a
        // larger side is kept; a 700 by 300 bitmap in an 800 by 260 component becomes 800 by 300.
        if (bitmap.getWidth() < getWidth()) {
            scale = true;
            bitmapWidth = (int)getWidth();
        }
        if (bitmap.getHeight() < getHeight()) {
            scale = true;
            bitmapHeight = (int)getHeight();
        }
        if (scale) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
        }
        mBigHaze.setBitmap(bitmap);

        mScheduler.updateTask(this);
        // 1000 / 10 gives a 100 ms delay before the first update.
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public boolean onUpdate(final long now) {
        // While detached, the method returns true without touching children, because they size
        // from the parent.
        if (mParent == null) {
            return true;
        }
        mStars.onUpdate(now);
        for (int i = 0, size = mAnimatingClouds.getNbrChildren(); i < size; i++) {
            WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(i);
            cloud.update(now);
        }
        // Only the host view is invalidated; the children draw their new positions on the next
        // pass.
        mView.invalidate();
        return true;
    }

    /**
     * Nothing is drawn here; the child components do all the drawing.
     */
    @Override
    public void onDraw(final Canvas canvas, final float originX, final float originY) {

    }

    // bundle ----------------------------------------------------------------

    private static final String BUNDLE_STARS_SEED = "StarsSeed";
    private static final String BUNDLE_CLOUDS_SEED = "CloudsSeed";

    @Override
    public Bundle saveToBundle() {
        // Only the ID and the seeds are saved; cloud positions follow again from the seeds and the
        // layout.
        Bundle bundle = new Bundle();
        bundle.putString(ExpandedProtocol.KEY_ANIMATION_ID, NAME);
        bundle.putInt(BUNDLE_STARS_SEED, mStarsSeed);
        bundle.putInt(BUNDLE_CLOUDS_SEED, mCloudsSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        if (bundle != null) {
            String name = bundle.getString(ExpandedProtocol.KEY_ANIMATION_ID);
            if (NAME.equals(name)) {
                // A missing key falls back to SEED_NOT_SET, so onAddedTo makes a fresh seed.
                mStarsSeed = bundle.getInt(BUNDLE_STARS_SEED, SEED_NOT_SET);
                mCloudsSeed = bundle.getInt(BUNDLE_CLOUDS_SEED, SEED_NOT_SET);
            }
        }
    }
}
