/*
 * Draws a night sky with two star layers and five clouds that drift across it, and keeps the
 * random seeds so the same layout can be rebuilt later. onAddedTo must run first: it picks or
 * reuses the seeds and creates the stars and clouds without bitmaps. onRecreate and onRelease
 * attach and drop the bitmaps and look up clouds by child index, and onRecreate also registers
 * this object with the scheduler. Each onUpdate then moves the clouds and invalidates the view,
 * while saveToBundle and loadFromBundle carry both seeds across instances.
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
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

public class WidePartlyCloudyNight extends Component
        implements Scheduler.Task, Recreatable {
    /**
     * Written into the bundle as the animation id; loadFromBundle restores seeds only when the
     * stored id equals this name, so a bundle saved by a different animation leaves both seeds
     * unset.
     */
    private static final String NAME = WidePartlyCloudyNight.class
            .getSimpleName();
    /** Default number of updates per second to do on the animation. */
    private static final int UPDATES_PER_SECOND = 20;

    /** The scale factor used when decoding the cloud bitmaps */
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();
    /** Used in the value when no seed is set. */
    private static final int SEED_NOT_SET = -1;
    /**
     * Stays SEED_NOT_SET until onAddedTo draws one from generateSeed or loadFromBundle restores a
     * saved value.
     */
    private int mStarsSeed;

    /**
     * Bundle keys for the two seeds, stored next to the animation id under separate names.
     */
    private static final String BUNDLE_STARS_SEED = "StarsSeed";
    private static final String BUNDLE_CLOUDS_SEED = "CloudsSeed";

    /** the view to invalidate at updates */
    private final View mView;
    /** Used task scheduler */
    private final Scheduler mScheduler;
    /** Used resources */
    private final Resources mRes;
    /** The Stars */
    private WideStars mStars;
    /**The other stars */
    private WideStars mStars2;
    /** The animated clouds */
    private Container mAnimatingClouds;
    /** The seed for the clouds animation */
    private int mCloudsSeed;
    /** The position of the moon on the sky - X fraction */
    private final float mMoonPosX;
    /** The position of the moon on the sky - Y fraction */
    private final float mMoonPosY;

    public WidePartlyCloudyNight(Resources res, View view, Scheduler sheduler,
            float moonPosX, float moonPosY) {
        // Both seeds start unset, so onAddedTo chooses fresh ones unless loadFromBundle has
        // already been called.
        mCloudsSeed = SEED_NOT_SET;
        mStarsSeed = SEED_NOT_SET;
        mRes = res;
        mView = view;
        mScheduler = sheduler;
        mMoonPosX = moonPosX;
        mMoonPosY = moonPosY;
    }

    /** {@inheritDoc} */
    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        setSizeToParent(true);

        /*
         * stars
         */
        if (mStarsSeed == SEED_NOT_SET) {
            // A seed is chosen only when none is set, so a restored seed reproduces the same star
            // layout.
            mStarsSeed = generateSeed();
        }

        /*
         * clouds seed
         */
        if (mCloudsSeed == SEED_NOT_SET) {
            Random r = new Random();
            // nextInt(999) + 1 yields 1 to 999, which never equals SEED_NOT_SET (-1), so a drawn
            // seed is never mistaken for an unset one.
            mCloudsSeed = r.nextInt(999) + 1;
        }
        /*
         * intensive stars
         */
        mStars = new WideStars(mRes, mStarsSeed);
        mStars.setupStaticStars(5, 5, 1, 0.5f, 0.8f);
        // The moon position is passed to the star layer, alongside the placement settings above
        // and the bounds below.
        mStars.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        mStars.setBounds(0, 0, 1, 0.4f);

        /*
         * less intensive stars in the lower plane
         */
        mStars2 = new WideStars(mRes, 10019L);
        // Set up like mStars, but built from the fixed seed 10019 passed just above, so this lower
        // layer looks the same in every instance and is not saved in the bundle.
        mStars2.setupStaticStars(2, 2, 0, 0.4f, 0.7f);
        mStars2.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        mStars2.setBounds(0, 0.4f, 0.4f, 0.4f);

        addChild(mStars);
        addChild(mStars2);

		// Mirroring is applied to the star layers only after their bounds are set; the cloud start
		// positions below are not mirrored here.
		if (parent.isMirrored()) {
			mStars.mirrorLayout();
			mStars2.mirrorLayout();
		}
        
        /*
         * CLOUDS
         */

        Random r = new Random(mCloudsSeed);

        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        // Positions are fractions of the parent size and dx is negative, so each cloud travels
        // left; for example, with a width of 800, dx is -360 and dy is dx * 0.05 = -18.
        float startx = mParent.getWidth() * 0.50f;
        float starty = mParent.getHeight() * 0.35f;

        float dx = mParent.getWidth() * -0.45f;
        float dy = dx * 0.05f;

        long period = 33000;
        // Delay is a random share of the period, from 0 up to just under the period; with a period
        // of 33000 and nextFloat 0.5, the delay is 16500.
        long delay = (long) (period * r.nextFloat());
        WideCloudy.AnimatedCloud cloud1 = new WideCloudy.AnimatedCloud(null, startx, starty, dx, dy,
                period, delay);

        // A negative start fraction places this cloud to the left of the parent's left edge (-160
        // for a width of 800).
        startx = mParent.getWidth() * -0.20f;
        starty = mParent.getHeight() * 0.20f;

        dx = mParent.getWidth() * -0.39f;
        dy = dx * 0.1f;

        period = 29000;
        delay = (long) (period * r.nextFloat());
        WideCloudy.AnimatedCloud cloud2 = new WideCloudy.AnimatedCloud(null, startx, starty, dx, dy,
                period, delay);

        startx = mParent.getWidth() * .37f;
        starty = mParent.getHeight() * .25f;

        dx = mParent.getWidth() * -0.34f;
        dy = dx * 0.15f;

        period = 26000;
        delay = (long) (period * r.nextFloat());
        WideCloudy.AnimatedCloud cloud3 = new WideCloudy.AnimatedCloud(null, startx, starty, dx, dy,
                period, delay);

        startx = mParent.getWidth() * .24f;
        starty = mParent.getHeight() * .55f;

        dx = mParent.getWidth() * -0.31f;
        dy = dx * 0.25f;

        period = 24000;
        delay = (long) (period * r.nextFloat());
        WideCloudy.AnimatedCloud cloud4 = new WideCloudy.AnimatedCloud(null, startx, starty, dx, dy,
                period, delay);

        startx = mParent.getWidth() * .03f;
        starty = mParent.getHeight() * .37f;

        dx = mParent.getWidth() * -0.30f;
        dy = dx * 0.2f;

        period = 23000;
        delay = (long) (period * r.nextFloat());
        WideCloudy.AnimatedCloud cloud5 = new WideCloudy.AnimatedCloud(null, startx, starty, dx, dy,
                period, delay);

        // Pairs with the SCALE_FACTOR that onRecreate passes when decoding the cloud bitmaps.
        float size = 1 / SCALE_FACTOR;
        cloud1.setScaling(size);
        cloud2.setScaling(size);
        cloud3.setScaling(size);
        cloud4.setScaling(size);
        cloud5.setScaling(size);

        cloud1.setResizefactor(0.80);
        cloud2.setResizefactor(0.80);
        cloud3.setResizefactor(0.80);
        cloud4.setResizefactor(0.80);
        cloud5.setResizefactor(0.80);

        // The order in which clouds are added fixes child indexes 0 to 4, which onRecreate uses to
        // give each cloud its bitmap.
        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);
        mAnimatingClouds.addChild(cloud3);
        mAnimatingClouds.addChild(cloud4);
        mAnimatingClouds.addChild(cloud5);
    }

    /**
     * Picks one of the listed seeds: a coin flip chooses a list, then an index is chosen uniformly
     * within it, so each preferred seed has a 1/10 chance and each backup seed 1/32.
     */
    private int generateSeed() {
        final int[] PREFERRED_SEEDS = {
                10010, 10019, 10024, 10028, 10044
        };
        final int[] BACKUP_SEEDS = {
                10003, 10005, 10007, 10015, 10016, 10017, 10020, 10022, 10023,
                10030,
                10031, 10035, 10036, 10039, 10040, 10041
        };
        Random random = new Random();
        int seed;
        if (random.nextBoolean()) {
            seed = PREFERRED_SEEDS[random.nextInt(PREFERRED_SEEDS.length)];
        } else {
            seed = BACKUP_SEEDS[random.nextInt(BACKUP_SEEDS.length)];
        }
        return seed;
    }

    /** {@inheritDoc} */
    @Override
    public void onDraw(Canvas canvas, float x, float y) {
    }

    /** {@inheritDoc} */
    @Override
    public void onRelease() {
        // Releases the star layers and clears each cloud's bitmap; the cloud objects and their
        // motion settings stay so that onRecreate can reattach bitmaps.
        mStars.onRelease();
        mStars2.onRelease();

        int n = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < n; i++) {
            WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i);
            cloud.setBitmap(null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRecreate() {
        Bitmap bitmap;

        // Stars reload their own graphics; the clouds are then filled by child index in the order
        // set up in onAddedTo.
        mStars.onRecreate();
        mStars2.onRecreate();

        // grey tint for some of the clouds
        int color = 0xFF999999;

        bitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_03, SCALE_FACTOR);
        // Only the first two clouds are tinted with the grey color; the other three keep their
        // decoded colors.
        bitmap = Elements.createColorizedBitmap(bitmap, color);
        WideCloudy.AnimatedCloud cloud1 = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(0);
        cloud1.setBitmap(bitmap);

        bitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_01, (int) (200 * 1.2f), SCALE_FACTOR);
        bitmap = Elements.createColorizedBitmap(bitmap, color);
        cloud1 = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(1);
        cloud1.setBitmap(bitmap);

        bitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.a_mostly_cloudy_night_cloud_05, (int) (200 * 1.2f),
                SCALE_FACTOR);
        cloud1 = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(2);
        cloud1.setBitmap(bitmap);

        bitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.a_mostly_cloudy_night_cloud_01, SCALE_FACTOR);
        cloud1 = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(3);
        cloud1.setBitmap(bitmap);

        bitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.a_mostly_cloudy_night_cloud_02, SCALE_FACTOR);
        cloud1 = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(4);
        cloud1.setBitmap(bitmap);

        // Refreshes the task and then schedules it after 1000 / 20 = 50 ms.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onUpdate(long timeMillis) {
        // Clouds are only moved when this component has a parent; the view is invalidated in
        // either case.
        if (mParent != null) {
            int n = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < n; i++) {
                WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud) mAnimatingClouds
                        .getChild(i);
                cloud.update(timeMillis);
            }

        }
        mView.invalidate();
        return true;
    }

    @Override
    public Bundle saveToBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ExpandedProtocol.KEY_ANIMATION_ID, NAME);
        bundle.putInt(BUNDLE_STARS_SEED, mStarsSeed);
        bundle.putInt(BUNDLE_CLOUDS_SEED, mCloudsSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            String animationId = bundle
                    .getString(ExpandedProtocol.KEY_ANIMATION_ID);
            // Seeds are read only for a bundle saved by this class; a missing key falls back to
            // SEED_NOT_SET, so onAddedTo will pick a new seed.
            if (NAME.equals(animationId)) {
                mStarsSeed = bundle.getInt(BUNDLE_STARS_SEED, SEED_NOT_SET);
                mCloudsSeed = bundle.getInt(BUNDLE_CLOUDS_SEED, SEED_NOT_SET);
            }
        }
    }

}
