package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.wide.ExpandedProtocol;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Animation for clear night.
 */
public class WideClearNight extends Component implements Scheduler.Task, Recreatable {
    private static final String NAME = WideClearNight.class.getSimpleName();

    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private static final int UPDATES_PER_SECOND_NORMAL = 10;
    private static final int UPDATES_PER_SECOND_FAST = 30;
    private int mSeed;

    private final Resources mRes;
    private final View mView;
    private final Scheduler mScheduler;

    private final float mMoonPosX;
    private final float mMoonPosY;

    private WideStars mStars;
    private ShootingStar mShootingStar;

    /**
     * Constructor.
     */
    public WideClearNight(final Resources res, final View view, final Scheduler scheduler,
            final float moonPosX, final float moonPosY) {
        super();
        mRes = res;
        mView = view;
        mScheduler = scheduler;
        mMoonPosX = moonPosX;
        mMoonPosY = moonPosY;
        // -1 marks that no seed has been chosen yet. generateSeed always returns a value from its
        // tables.
        mSeed = -1;
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);

        if (mSeed == -1) {
            mSeed = generateSeed();
        }

        /*** Stars ***/
        mStars = new WideStars(mRes, mSeed);
        mStars.setNbrAnimatingStars(6, 7, 4);
        mStars.setupStaticStars(6, 7, 4, 0.8f, 1.0f);
        mStars.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        addChild(mStars);

        /*** Shooting Star ***/
        float startPosX = mParent.getWidth() * -0.25f; // Start X position for
        // shooting star
        if (parent.isMirrored()) { // Mirrored
            mStars.mirrorLayout();
            startPosX = mParent.getWidth() * 0.05f;
        }

        float startPosY = mParent.getHeight() * -0.44f; // Start Y
        // position for shooting
        // star
        float velocity = 0.008f * mParent.getWidth();

        // One cycle lasts 1000 ms.
        mShootingStar = new ShootingStar(null, startPosX, startPosY, velocity, 1000f);

        float descaleFactor = 1f / SCALE_FACTOR;
        mShootingStar.setScaling(descaleFactor);

        addChild(mShootingStar);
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
                10003,
                10011,
                10044,
                10045,
                10048
        };
        int[] BACKUP_SEEDS = {
                10006, 10007,
                10010, 10014, 10024, 10025, 10028, 10032, 10035, 10038, 10042, 10046,
                10047, 10050, 10055, 10056
        };
        Random random = new Random();
        int seed;
        // Half the time the seed comes from the preferred table.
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
        mShootingStar.setBitmap(null);
    }

    @Override
    public void onRecreate() {
        mStars.onRecreate();
        // Shooting star
        Bitmap bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_shooting_star,
                240, SCALE_FACTOR);
        mShootingStar.setBitmap(bitmap);

        mScheduler.updateTask(this);
        // Starts at 10 updates per second (100 ms). This rises to 30 (33 ms) while a star is
        // visible.
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND_NORMAL);
    }

    /**
     * Alters the fps speed of this animation
     *
     * @param useHighUpdateRate Whether to use the fast update rate
     */
    protected void changeUpdateRate(boolean useHighUpdateRate) {
        // Unscheduling first keeps a single pending delayed run.
        mScheduler.unscheduleDelayedTask(this);
        if (useHighUpdateRate) {
            mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND_FAST);
        } else {
            mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND_NORMAL);
        }
    }

    @Override
    public boolean onUpdate(final long now) {
        mStars.onUpdate(now);
        mShootingStar.update(now);
        mView.invalidate();
        return true;
    }

    @Override
    public void onDraw(final Canvas canvas, final float originX, final float originY) {

    }

    @Override
    public Bundle saveToBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ExpandedProtocol.KEY_ANIMATION_ID, NAME);
        bundle.putInt(ExpandedProtocol.KEY_ANIMATION_SEED, mSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        if (bundle != null) {
            String name = bundle.getString(ExpandedProtocol.KEY_ANIMATION_ID);
            if (NAME.equals(name)) {
                // If the id matches but the key is missing, this yields 0, and onAddedTo keeps 0
                // as the seed.
                mSeed = bundle.getInt(ExpandedProtocol.KEY_ANIMATION_SEED);
            }
        }
    }

    /**
     * The shooting star animation
     */
    private class ShootingStar extends Image3d {
        /** The star path angle, changing it will change its movement path */
        private float mDegree;
        private final float mStartX;
        private final float mStartY;
        /** How fast that the star should travel */
        private final float mVelocity;
        private final float mPeriod;
        private final float mInvPeriod;
        private long mLatestReset = -1;
        private final Random mRandom;
        private final float mPhase;

        /**
         * Constructor.
         *
         * @param image The image.
         * @param startX The horizontal start position.
         * @param startY The vertical start position.
         * @param velocity The speed of the star.
         * @param period The length of one animation cycle.
         */
        public ShootingStar(final Bitmap image, final float startX, final float startY,
                final float velocity, final float period) {
            super(image);
            setFiltering(true);

            // Hidden and fully transparent until a reset makes it visible.
            mVisible = false;
            setAlpha(0);
            mStartX = startX;
            mStartY = startY;
            mVelocity = velocity;
            mPeriod = period;
            mInvPeriod = 1f / period;
            mRandom = new Random();
            // The random phase shifts star time so separate instances do not reset in step.
            mPhase = mRandom.nextFloat() * period; // random phasing for the animation
            // cycle
            // Initial position, invisible until time for it to shoot
            setPosition(startX, startY);
        }

        /**
         * Reset the star position, make invisible or visible at the randomly
         * chosen start position
         */
        private void resetStarPosition() {
            // A visible star is always hidden at the next reset, so shots never run in two
            // consecutive cycles. The update rate returns to normal.
            if (mVisible) {
                mVisible = false;
                changeUpdateRate(false);
            } else { // 12.5% chance
                // A hidden star shows on a reset with a 1 in 8 chance.
                mVisible = mRandom.nextInt(8) == 0;
            }
            if (mVisible) {
                changeUpdateRate(true);
                // The x offset lies in [-0.2, 0.1) of the width and the y offset in [-0.05, 0.1)
                // of the height. The angle is 5, 6 or 7 degrees.
                float x = (mRandom.nextFloat() * 0.3f * mParent.getWidth()
                        - 0.2f * mParent.getWidth());
                float y = (mRandom.nextFloat() * 0.15f * mParent.getHeight()
                        - 0.05f * mParent.getHeight());
                mX = mStartX + x;
                mY = mStartY + y;
                mDegree = 5.0f + mRandom.nextInt(3);
                setPosition(mX, mY);
            }
        }

        /**
         * Update the star movement path or reset the invisible position of the
         * star
         *
         * @param now The current time
         */
        public final void update(final long now) {

            // The first update anchors the cycle start.
            if (mLatestReset == -1) {
                mLatestReset = now;
            }

            long starTime = (long)(now + mPhase);

            // Update trajectory
            if (mVisible) {
                updateTrajectory(starTime);
            }

            // Calculate if time to refresh
            if (starTime - mLatestReset > mPeriod || starTime < mLatestReset) {
                resetStarPosition();
                mLatestReset = starTime;
            }
        }

        /**
         * Updates the movement path and the transparency(alpha) of the star
         *
         * @param now The current star time
         */
        private void updateTrajectory(final long now) {
            // Fraction of the current cycle, 0 at reset and 1 one period later.
            final float phase = (now - mLatestReset) * mInvPeriod;

            // Set alpha
            int alpha = calculateAlpha(phase);
            setAlpha(alpha);

            // Translate
            double radDegree = degreesToRadians(mDegree);
            float velocityX = (float)Math.cos(radDegree) * mVelocity;
            float velocityY = (float)Math.sin(radDegree) * mVelocity;

            // Moves by mVelocity per update, not per millisecond, so speed follows the update
            // rate. The angle grows 0.3 degrees per update, which bends the path.
            mX += velocityX;
            mY += velocityY;
            setRotation(0, 0, -mDegree);
            setPosition(mX, mY);

            mDegree += 0.3f; // Adjust the quarter circle
        }

        /**
         * Returns the computed radians of degree
         *
         * @param degree The angle in degrees
         * @return float radian
         */
        private float degreesToRadians(final float degree) {
            return (float)(degree * Math.PI / 180.0);
        }

        /**
         * Returns an appropriate alpha value for the current cycle time
         *
         * @param phase The elapsed part of the cycle
         * @return int alpha
         */
        private int calculateAlpha(final float phase) {
            // 97.5 * sin(-pi/2 + 2 pi * phase) + 97.5. This gives 0 at phase 0 and 1, and a peak
            // of 195 at phase 0.5.
            return (int)(39.0 * 2.5 * Math.sin(-Math.PI / 2.0 + phase * Math.PI * 2.0) + 39.0 * 2.5);
        }
    }
}
