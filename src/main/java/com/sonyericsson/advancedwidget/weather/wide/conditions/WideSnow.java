package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Particle;
import com.sonyericsson.uicomponents.ParticleSystem;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

/**
 * Particle system for snow blobs that is used by the snow condition class.
 */
public class WideSnow extends Component implements Scheduler.Task, Recreatable {
    /**
     * The ParticleSystems get this rate. The scheduler delay uses INTERNAL_UPDATES_PER_SECOND
     * instead.
     */
    private static final int UPDATES_PER_SECOND = 30;
    private static final int INTERNAL_UPDATES_PER_SECOND = 30;

    /**
     * The counts are read in onAddedTo, so the setup methods must run before this component is
     * added. Changing them afterwards breaks the index ranges used in onRelease and onRecreate.
     */
    private int mNbrSmallBlobs;
    private int mNbrMediumBlobs;
    private int mNbrLargeBlobs;
    private int mNbrFlakes;

    private boolean mHeavyBlobs;
    private boolean mHeavyFlakes;

    private final Resources mRes;
    private final View mView;
    private final Scheduler mScheduler;

    private ParticleSystem mSnowBlobs;
    private ParticleSystem mSnowFlakes;

    /**
     * Creates it.
     * @param res
     * used to load images
     * @param view
     * the currently used view
     * @param scheduler
     * the used scheduler
     */
    public WideSnow(Resources res, View view, Scheduler scheduler) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
    }

    /**
     * Setup the number of each blob size
     *
     * @param nbrSmallFlakes
     * the number of small blobs
     * @param nbrMediumFlakes
     * the number of medium blobs
     * @param nbrLargeFlakes
     * the number of large blobs
     * @param heavyBlobs
     * whether the blobs fall heavily
     */
    public void setupSnowBlobs(int nbrSmallFlakes, int nbrMediumFlakes,
            int nbrLargeFlakes, boolean heavyBlobs) {
        mNbrSmallBlobs = nbrSmallFlakes;
        mNbrMediumBlobs = nbrMediumFlakes;
        mNbrLargeBlobs = nbrLargeFlakes;
        mHeavyBlobs = heavyBlobs;
    }

    /**
     * Setup number of falling snow flakes
     * @param nbrFlakes
     * the number of snow flakes
     * @param heavyFlakes
     * whether the flakes fall heavily
     */
    public void setupSnowFlakes(int nbrFlakes, boolean heavyFlakes) {
        mNbrFlakes = nbrFlakes;
        mHeavyFlakes = heavyFlakes;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);
        mSnowBlobs = new ParticleSystem(UPDATES_PER_SECOND);
        addChild(mSnowBlobs);
        // Both systems are 10% wider than this component, so reset and layoutInside spread
        // particles over 1.1 times its width.
        mSnowBlobs.setSize(getWidth() * 1.1f, getHeight());
        mSnowFlakes = new ParticleSystem(UPDATES_PER_SECOND);
        addChild(mSnowFlakes);
        mSnowFlakes.setSize(getWidth() * 1.1f, getHeight());

        // All blobs are built alike and with no bitmap. Size comes only from the bitmap onRecreate
        // assigns, which relies on this small, medium, large order.
        for (int i = 0; i < mNbrSmallBlobs; i++) {
            mSnowBlobs.addChild(new SnowBlob(null, mHeavyBlobs));
        }
        for (int i = 0; i < mNbrMediumBlobs; i++) {
            mSnowBlobs.addChild(new SnowBlob(null, mHeavyBlobs));
        }
        for (int i = 0; i < mNbrLargeBlobs; i++) {
            mSnowBlobs.addChild(new SnowBlob(null, mHeavyBlobs));
        }

        for (int i = 0; i < mNbrFlakes; i++) {
            mSnowFlakes.addChild(new SnowFlake(null, mHeavyFlakes));
        }
    }

    @Override
    public void onRelease() {
        // This assumes the child order and counts from onAddedTo. The bitmaps are dropped, but the
        // particles stay for the next onRecreate.
        int count = mNbrSmallBlobs + mNbrMediumBlobs + mNbrLargeBlobs;
        for (int i = 0; i < count; i++) {
            mSnowBlobs.getChild(i).setBitmap(null);
        }
        count = mNbrFlakes;
        for (int i = 0; i < count; i++) {
            mSnowFlakes.getChild(i).setBitmap(null);
        }
    }

    @Override
    public void onRecreate() {
        Bitmap snowFlakeLarge =
                BitmapUtils.decodeResource(mRes, R.drawable.a_snowflake, 240);
        // Medium is 0.6 of large and small is 0.8 of medium, that is 0.48 of large. A 50 px large
        // bitmap gives 30 px and 24 px.
        Bitmap snowFlakeMedium = BitmapUtils.createScaledBitmap(snowFlakeLarge, 0.6f);
        Bitmap snowFlakeSmall = BitmapUtils.createScaledBitmap(snowFlakeMedium, 0.8f);

        int idx = 0;
        for (int i = 0, n = mNbrSmallBlobs; i < n; i++, idx++) {
            mSnowBlobs.getChild(idx).setBitmap(snowFlakeSmall);
        }
        for (int i = 0, n = mNbrMediumBlobs; i < n; i++, idx++) {
            mSnowBlobs.getChild(idx).setBitmap(snowFlakeMedium);
        }
        for (int i = 0, n = mNbrLargeBlobs; i < n; i++, idx++) {
            mSnowBlobs.getChild(idx).setBitmap(snowFlakeLarge);
        }

        // first half of the flakes use the first bitmap, the rest the second
        Bitmap snow01 = BitmapUtils.decodeResource(mRes, R.drawable.a_flake01);
        Bitmap snow02 = BitmapUtils.decodeResource(mRes, R.drawable.a_flake02);
        idx = 0;
        // With an odd count the second bitmap gets the extra flake. For example, 5 flakes give 2
        // with snow01 and 3 with snow02.
        for (int n = mNbrFlakes / 2; idx < n; idx++) {
            mSnowFlakes.getChild(idx).setBitmap(snow01);
        }
        for (int n = mNbrFlakes; idx < n; idx++) {
            mSnowFlakes.getChild(idx).setBitmap(snow02);
        }

        mScheduler.updateTask(this);
        // Integer division: 1000 / 30 gives a 33 ms delay.
        mScheduler.scheduleDelayedTask(this, 1000 / INTERNAL_UPDATES_PER_SECOND);
    }

    @Override
    public void onDraw(Canvas c, float x, float y) {
        // Nothing right now.
    }

    @Override
    public boolean onUpdate(long ms) {
        mSnowBlobs.onUpdate(ms);
        mSnowFlakes.onUpdate(ms);
        mView.invalidate();
        return true;
    }

    @Override
    public Bundle saveToBundle() {
        return null;
    }

    @Override
    public void loadFromBundle(Bundle input) {
    }

    /**
     * Particle class for a simple snow blob that can be used by the particle
     * system.
     */
    public static class SnowBlob extends Particle {

        private static final float MIN_VELOCITY_Y = 0.006f;
        private static final float MIN_VELOCITY_X = 0.001f;
        private static final float MAX_VELOCITY_Y = 0.013f;
        private static final float MAX_VELOCITY_X = 0.004f;
        private static final float MIN_ACCELERATION = 0.001f;
        private static final float MAX_ACCELERATION = 0.02f;

        private static final float MIN_ALPHA = 0.7f;
        private static final float MAX_ALPHA = 1.0f;

        private final boolean mHeavy;
        private float mBottom;
        private float mAcceleration;

        /**
         * Used to get a SnowBlob.
         * @param bmp
         * the bitmap to use
         * @param heavy
         * is it to be heavy?
         */
        public SnowBlob(Bitmap bmp, boolean heavy) {
            super(bmp);
            mHeavy = heavy;
        }

        @Override
        public void onAddedTo(Component parent) {
            mBottom = parent.getY(1);
            mAcceleration = Utils.lerp(MIN_ACCELERATION, MAX_ACCELERATION, Utils.rnd());

            // Speeds scale with the geometric mean of the parent's sides. A 400 x 100 parent gives
            // 200, so vy is 1.2 to 2.6 per update, or 2.04 to 4.42 when heavy.
            final float size = (float) Math.sqrt(parent.getWidth() * parent.getHeight());
            // The x velocity is negative, so blobs start drifting left by 0.001 to 0.004 of that
            // size per update.
            mVx = Utils.lerp(-MIN_VELOCITY_X, -MAX_VELOCITY_X, Utils.rnd()) * size;
            mVy = Utils.lerp(MIN_VELOCITY_Y, MAX_VELOCITY_Y, Utils.rnd()) * size;
            if (mHeavy) {
                mVy *= 1.7f;
            }

            final float alpha = Utils.lerp(MIN_ALPHA, MAX_ALPHA, Utils.rnd());
            // Alpha is drawn from 0.7 to 1.0, but only values below 0.85 are applied. The rest
            // keep the particle's own alpha.
            if (alpha < 0.85f) {
                setAlphaf(alpha);
            }

            // reset sets the spawn point above the top. layoutInside then overrides it with a
            // random spot, so the first frames already show snow.
            reset();
            layoutInside(getParent(), Utils.rnd(), Utils.rnd());
        }

        /**
         * Resets the blob
         */
        public final void reset() {
            Component parent = getParent();
            float parentCenterX = parent.getWidth() * 0.5f;
            float parentCenterY = parent.getHeight() * 0.5f;
            // x covers the parent width around its centre. y is between -cy and -1.2 * cy, for
            // example -50 to -60 for a 100 px high parent.
            setPosition(-parentCenterX + Utils.rnd() * parentCenterX * 2,
                    -parentCenterY * (1.0f + 0.2f * Utils.rnd()));
        }

        @Override
        public final void update(long ms) {
            // The acceleration opposes the velocity, so vx swings back and forth. With factor k
            // the sway period is about 2 * pi / sqrt(k) updates: roughly 44 for 0.02 and 199 for
            // 0.001. mAx and mVx are not reset on respawn, so the sway carries over.
            mAx -= mVx * mAcceleration;
            mVx += mAx;
            mX += mVx;
            // Motion is applied per call and ms is unused, so falling speed follows the update
            // rate.
            mY += mVy;
            if (mY > mBottom) {
                reset();
            }
        }
    }


    /**
     * Particle class for a 3D rotated flake that can be used
     * by the particle system.
     */
    public static class SnowFlake extends Particle {
        private static final float MIN_VELOCITY_Y = 0.004f;
        private static final float MIN_VELOCITY_X = 0.001f;
        private static final float MAX_VELOCITY_Y = 0.02f;
        private static final float MAX_VELOCITY_X = 0.015f;
        private static final float MIN_ACCELERATION = 0.00005f;
        private static final float MAX_ACCELERATION = 0.001f;

        // min/max-rotational-velocity in degrees per update
        private static final float MIN_ROTATIONAL_VELOCITY = 1.0f;
        private static final float MAX_ROTATIONAL_VELOCITY = 4.0f;

        // min/max-scaling
        private static final float MIN_SCALING = 0.7f;
        private static final float MAX_SCALING = 2.0f;

        private final boolean mHeavy;
        private Camera mCamera;
        private Matrix mMatrix;

        // positive scaling
        private float mScaling;

        // current rotation
        private float mRx, mRy, mRz;

        // rotational velocity
        private float mVrx, mVry, mVrz;

        // acceleration
        private float mAcceleration;

        // bottom of the screen for the parent
        private float mBottom;

        // parent size
        private float mParentSize;

        /**
         * Used to get a SnowFlake
         * @param bmp
         * the bitmap to use
         * @param heavy
         * is it to be heavy?
         */
        public SnowFlake (Bitmap bmp, boolean heavy) {
            super(bmp);
            mHeavy = heavy;
            mCamera = new Camera();
            mMatrix = new Matrix();
        }

        @Override
        public void onAddedTo(Component parent) {
            // The respawn threshold lies 20% of the parent height below the parent's getY(1),
            // further down than for blobs.
            mBottom = parent.getY(1) + parent.getHeight() * 0.2f;
            mAcceleration = Utils.lerp(MIN_ACCELERATION, MAX_ACCELERATION, Utils.rnd());
            // This must be set before reset, which scales both velocities by it. Otherwise the
            // first velocities would be zero.
            mParentSize = (float) Math.sqrt(parent.getWidth() * parent.getHeight());

            // put it on random
            reset();
            layoutInside(getParent(), Utils.rnd(), Utils.rnd());

            // set initial rotation velocities randomly
            mVrx = Utils.lerp(MIN_ROTATIONAL_VELOCITY,  MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            mVry = Utils.lerp(MIN_ROTATIONAL_VELOCITY,  MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            // Z spins twice as fast as X and Y: 2 to 8 degrees per update against 1 to 4.
            mVrz = Utils.lerp(2 * MIN_ROTATIONAL_VELOCITY,  2 * MAX_ROTATIONAL_VELOCITY,
                    Utils.rnd());

            // by 50% chance, flip sign of rotational velocity
            if (Utils.rnd() < 0.5f) {
                mVrx = -mVrx;
            }
            if (Utils.rnd() < 0.5f) {
                mVry = -mVry;
            }
            if (Utils.rnd() < 0.5f) {
                mVrz = -mVrz;
            }

            if (mHeavy) {
                // Heavy flakes spin at half speed.
                mVrx *= 0.5f;
                mVry *= 0.5f;
                mVrz *= 0.5f;
            }
        }

        /**
         * resets flake reinitializing all position/velocities.
         */
        public final void reset() {
            Component parent = getParent();

            // random values for everything
            float rnd1 = Utils.rnd();
            // rnd2 drives both vy and the x sign flip, so flakes from the slower half of the vy
            // range get positive vx.
            float rnd2 = Utils.rnd();
            float rnd3 = Utils.rnd();
            float rnd4 = Utils.rnd();

            // init scaling (larger => closer to the camera)
            mScaling = Utils.lerp(MIN_SCALING, MAX_SCALING, Utils.rnd());

            // init velocity
            if (mHeavy) {
                // For heavy flakes the sideways speed is cut to 30%. vy spans 0.01 to 0.025 of the
                // parent size instead of 0.004 to 0.02.
                mVx = mParentSize * -Utils.lerp(MIN_VELOCITY_X, MAX_VELOCITY_X, rnd1) * 0.3f;
                mVy = mParentSize * Utils.lerp(2 * MIN_VELOCITY_Y, MAX_VELOCITY_Y,
                        rnd2) * 1.25f;
            } else {
                mVx = mParentSize * -Utils.lerp(MIN_VELOCITY_X, MAX_VELOCITY_X, rnd1);
                mVy = mParentSize * Utils.lerp(MIN_VELOCITY_Y, MAX_VELOCITY_Y, rnd2);
            }

            // by 50% chance, flip sign of velocity on the x-axis
            if (rnd2 < 0.5f) {
                mVx = -mVx;
            }

            float cx = parent.getWidth() * 0.5f;
            float cy = parent.getHeight() * 0.5f;
            // Flakes start higher than blobs, with y between -1.3 * cy and -1.4 * cy.
            setPosition(-cx + rnd3 * cx * 2, -cy * (1.3f + 0.1f * rnd4));
        }

        @Override
        public final void update(long ms) {
            mAx -= mVx * mAcceleration;
            mVx += mAx;
            mX += mVx;
            mY += mVy;

            mRx += mVrx;
            mRy += mVry;
            mRz += mVrz;

            // reset all parameters in case this flake is out of the stage
            if (mY > mBottom) {
                reset();
            }
        }

        @Override
        public void draw(Canvas canvas, float x, float y) {
            // compose all pivot-transformations for the snow flake
            mCamera.save();
            mCamera.rotateZ(mRz);
            mCamera.rotateY(mRy);
            mCamera.rotateX(mRx);
            mCamera.getMatrix(mMatrix);
            mCamera.restore();

            // move pivot center to bitmap center and transform
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            // The pre-translate makes the rotation pivot on the bitmap centre, and the
            // post-translate places it back at mX + x. preScale is applied to bitmap coordinates
            // first, before the centering translate.
            mMatrix.preTranslate(-cx, -cy);
            mMatrix.postTranslate(mX + x + cx, mY + y + cy);
            mMatrix.preScale(mScaling , mScaling);

            // draw transformed snow flake bitmap
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        }
    }
}
