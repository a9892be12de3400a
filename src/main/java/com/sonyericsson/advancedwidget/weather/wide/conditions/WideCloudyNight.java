/*
 * Shows a cloudy night as a layer of stars plus six drifting cloud images, using the same
 * AnimatedCloud motion as the daytime cloudy scene. onAddedTo builds the stars and the clouds from
 * two separate seeds. onRecreate loads the stars' resources and the cloud bitmaps and hands this
 * task to the scheduler, and each onUpdate advances the stars and every cloud before invalidating
 * the widget view. onRelease frees both layers, so onRecreate must run again before they show.
 * Both seeds are saved under this class's simple name and restored only from a bundle bearing that
 * name.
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
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideCloudy.AnimatedCloud;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Handles cloudy night weather condition by displaying couple of animated clouds and stars.
 */
public class WideCloudyNight extends Component implements Scheduler.Task, Recreatable {
    private static final String BUNDLE_CLOUDS_SEED = "CloudsSeed";
    private static final String BUNDLE_STARS_SEED = "StarsSeed";
    /**
     * Written under KEY_ANIMATION_ID and checked on load, so a bundle from another animation is
     * not read as this one's seeds.
     */
    private static final String NAME = WideCloudyNight.class.getSimpleName();
    private static final int SEED_NOT_SET = -1;
    private static final int UPDATES_PER_SECOND = 20;
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private Container mAnimatingClouds;
    private WideStars mStars;
    private final Resources mRes;
    private final View mView;
    private final Scheduler mScheduler;
    /**
     * Moon position, handed to the stars as an area to leave empty.
     */
    private final float mMoonPosX;
    private final float mMoonPosY;

    /**
     * Two independent seeds, one for the stars and one for the cloud phases, each generated in
     * onAddedTo only while it is still SEED_NOT_SET.
     */
    private int mStarsSeed = SEED_NOT_SET;
    private int mCloudsSeed = SEED_NOT_SET;

    /**
     * Create new instance.
     * 
     * @param res Application resources.
     * @param view Widget view.
     * @param scheduler Scheduler.
     * @param moonPosX Moon position on x-axis, kept free of stars.
     * @param moonPosY Moon position on y-axis, kept free of stars.
     */
    public WideCloudyNight(Resources res, View view, Scheduler scheduler,
            float moonPosX, float moonPosY) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
        mMoonPosX = moonPosX;
        mMoonPosY = moonPosY;
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        setSizeToParent(true);

        // generateSeed only returns values from 10000 to 10039, never SEED_NOT_SET.
        if (mStarsSeed == SEED_NOT_SET) {
            mStarsSeed = generateSeed();
        }

        // nextInt(999) + 1 gives 1 to 999, also never SEED_NOT_SET.
        if (mCloudsSeed == SEED_NOT_SET) {
            Random r = new Random();
            mCloudsSeed = r.nextInt(999) + 1;
        }

        // The stars take their own seed, so a restored stars seed rebuilds them independently of
        // the clouds.
        mStars = new WideStars(mRes, mStarsSeed);
        mStars.setupStaticStars(5, 5, 0, 0.3f, 0.6f);
        mStars.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        mStars.setBounds(0, 0, 0.65f, 0.3f);

        addChild(mStars);

        // Mirroring is applied only after the stars have been added, and only when the parent
        // reports a mirrored layout.
        if (parent.isMirrored()) {
            mStars.mirrorLayout();
        }

        // Seeded Random: the three nextFloat calls give the same phases for the same clouds seed.
        Random cloudsRandom = new Random(mCloudsSeed);

        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        //positions

        float startPosX = mParent.getWidth() * 0.63f;
        float startPosY = mParent.getHeight() * 0.58f;
        float distanceX = mParent.getWidth() * -0.64f;
        float distanceY = distanceX * 0.22f;

        // create clouds

        long period = 32000;
        // Phase is a random point in [0, 32000); the next line puts the second cloud of the pair
        // half a period away, so 20000 becomes (16000 + 20000) % 32000 = 4000.
        long phase = (long)(period * cloudsRandom.nextFloat());
        AnimatedCloud cloud1 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud2 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);

        startPosX = mParent.getWidth() * 0.24f;
        startPosY = mParent.getHeight() * 0.55f;
        distanceX = mParent.getWidth() * -0.57f;
        distanceY = distanceX * 0.33f;
        period = 28000;
        phase = (long)(period * cloudsRandom.nextFloat());
        AnimatedCloud cloud3 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud4 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);

        startPosX = mParent.getWidth() * -0.15f;
        startPosY = mParent.getHeight() * 0.57f;
        distanceX = mParent.getWidth() * -0.53f;
        distanceY = distanceX * 0.33f;
        period = 24000;
        phase = (long)(period * cloudsRandom.nextFloat());
        AnimatedCloud cloud5 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud6 = new AnimatedCloud(null, startPosX, startPosY, distanceX, distanceY,
                period, phase);

        // Matches the scaling update() reaches at mid-period; the first update replaces it.
        float descaleFactor = 1.0f / SCALE_FACTOR;
        cloud1.setScaling(descaleFactor);
        cloud2.setScaling(descaleFactor);
        cloud3.setScaling(descaleFactor);
        cloud4.setScaling(descaleFactor);
        cloud5.setScaling(descaleFactor);
        cloud6.setScaling(descaleFactor);

        // Order sets the indexes 0 to 5 that onRecreate and onRelease rely on; each consecutive
        // pair shares a path.
        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);

        mAnimatingClouds.addChild(cloud3);
        mAnimatingClouds.addChild(cloud4);

        mAnimatingClouds.addChild(cloud5);
        mAnimatingClouds.addChild(cloud6);
    }

    /**
     * Picks a stars seed in two steps: a coin flip chooses between the two lists, then an entry is
     * picked uniformly from the chosen list.
     */
    private int generateSeed() {
        final int[] PREFERRED_SEEDS = {10000, 10003, 10006,
                10019, 10022, 10023};
        final int[] BACKUP_SEEDS = {10001, 10007, 10011, 10013, 10014, 10015,
                10017, 10020, 10024, 10028, 10030, 10031, 10033,
                10034, 10037, 10038, 10039};

        final Random random = new Random();
        final int seed;

        // Each list gets half the probability, so each of the 6 preferred seeds comes up with
        // chance 1/12 and each of the 17 backup seeds with chance 1/34.
        if (random.nextBoolean()) {
            seed = PREFERRED_SEEDS[random.nextInt(PREFERRED_SEEDS.length)];
        } else {
            seed = BACKUP_SEEDS[random.nextInt(BACKUP_SEEDS.length)];
        }

        return seed;
    }

    @Override
    public void onRelease() {
        // Needs onAddedTo to have created mStars and the cloud container first.
        mStars.onRelease();
        int nbrChildren = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < nbrChildren; ++i) {
            AnimatedCloud cloud = (AnimatedCloud)mAnimatingClouds.getChild(i);
            cloud.setBitmap(null);
        }
    }

    @Override
    public void onRecreate() {

        // Stars are recreated before the clouds get their bitmaps.
        mStars.onRecreate();
        Bitmap cloud1;
        Bitmap cloud2;

        // Opaque ARGB color passed to createColorizedBitmap for the first pair only; the other two
        // paths use the night cloud images as decoded.
        int color = 0xFF999999;

        cloud1 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_03, SCALE_FACTOR);
        cloud2 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_01, 240, SCALE_FACTOR);

        // The colorized results replace the decoded bitmaps, so children 0 and 1 show only the
        // colorized versions.
        cloud1 = Elements.createColorizedBitmap(cloud1, color);
        cloud2 = Elements.createColorizedBitmap(cloud2, color);

        ((AnimatedCloud)mAnimatingClouds.getChild(0)).setBitmap(cloud1);
        ((AnimatedCloud)mAnimatingClouds.getChild(1)).setBitmap(cloud2);

        // Paths two and three share these two bitmap objects, with the order swapped on the third
        // path: child 4 gets the second image and child 5 the first.
        cloud1 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_mostly_cloudy_night_cloud_01, SCALE_FACTOR);
        cloud2 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_mostly_cloudy_night_cloud_02, SCALE_FACTOR);

        ((AnimatedCloud)mAnimatingClouds.getChild(2)).setBitmap(cloud1);
        ((AnimatedCloud)mAnimatingClouds.getChild(3)).setBitmap(cloud2);

        ((AnimatedCloud)mAnimatingClouds.getChild(4)).setBitmap(cloud2);
        ((AnimatedCloud)mAnimatingClouds.getChild(5)).setBitmap(cloud1);

        // Scheduling comes last, so the first update finds every cloud with a bitmap.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 50);
    }

    @Override
    public boolean onUpdate(long now) {
        if (mParent != null) {
            // Stars are advanced on the same tick as the clouds, and the single invalidate below
            // covers both.
            mStars.onUpdate(now);
            int nbrChildren = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < nbrChildren; ++i) {
                AnimatedCloud cloud = (AnimatedCloud)mAnimatingClouds.getChild(i);
                cloud.update(now);
            }

            mView.invalidate();
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
    }

    @Override
    public Bundle saveToBundle() {
        final Bundle bundle = new Bundle();
        // Only the seeds are stored; cloud positions and star layout are rebuilt from them in
        // onAddedTo.
        bundle.putString(ExpandedProtocol.KEY_ANIMATION_ID, NAME);
        bundle.putInt(BUNDLE_STARS_SEED, mStarsSeed);
        bundle.putInt(BUNDLE_CLOUDS_SEED, mCloudsSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            String name = bundle.getString(ExpandedProtocol.KEY_ANIMATION_ID);
            // Seeds are read only when the stored id equals NAME; a missing or different id leaves
            // both seeds untouched.
            if (NAME.equals(name)) {
                // A missing key gives SEED_NOT_SET, so onAddedTo generates that seed anew; this
                // only matters if called before onAddedTo.
                mStarsSeed = bundle.getInt(BUNDLE_STARS_SEED, SEED_NOT_SET);
                mCloudsSeed = bundle.getInt(BUNDLE_CLOUDS_SEED, SEED_NOT_SET);
            }
        }
    }
}
