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

import java.util.ArrayList;

/**
 * Drawing of windy background with flying leaves
 */
public class WideWindy extends Component implements Scheduler.Task, Recreatable {

    /** Particle system updates per second */
    private static final int INTERNAL_UPDATES_PER_SECOND = 30;

    /** Bitmap animation frames per second */
    private static final int UPDATES_PER_SECOND = 30;

    /** Number of leaves and their free falling path */
    private int mNbrLeaves;

    /** Number of leaves that gets squezed in during gusts */
    private int mNbrGustLeaves;

    /** Leaves */
    private ParticleSystem mLeaves;

    /** Part of leaves when gusting */
    private ParticleSystem mGustLeaves;

    /** resources */
    private final Resources mRes;

    /** View */
    private final View mView;

    /** Scheduler */
    private final Scheduler mScheduler;

    /**
     * Constructor
     *
     * @param res resources
     * @param view parent view
     * @param scheduler scheduler
     */
    public WideWindy(Resources res, View view, Scheduler scheduler) {
        mRes = res;
        mView = view;
        mScheduler = scheduler;
    }

    /**
     * Sets up how many leaves to use
     *
     * @param nbrLeaves leaves normal state
     * @param nbrGustLeaves leaves that gets squezed in during winds gust
     */
    public void setupLeaves(int nbrLeaves, int nbrGustLeaves) {
        // Must be called before onAddedTo, which creates this many leaves. onRelease and
        // onRecreate index children 0..n-1 with these counts, so the counts have to stay the same
        // afterwards.
        mNbrLeaves = nbrLeaves;
        mNbrGustLeaves = nbrGustLeaves;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true); // i.e. fill parent

        mLeaves = new ParticleSystem(INTERNAL_UPDATES_PER_SECOND);
        addChild(mLeaves);
        // The particle area is 10% wider than the component.
        mLeaves.setSize(getWidth() * 1.1f, getHeight());
        for (int i = 0; i < mNbrLeaves; i++) {
            // Leaves start without a bitmap; onRecreate assigns them.
            mLeaves.addChild(new Leaf(null));
        }

        mGustLeaves = new ParticleSystem(INTERNAL_UPDATES_PER_SECOND);
        addChild(mGustLeaves);
        mGustLeaves.setSize(getWidth() * 1.1f, getHeight());
        for (int i = 0; i < mNbrGustLeaves; i++) {
            mGustLeaves.addChild(new GustLeaf(null));
        }
    }

    @Override
    public void onRelease() {
        for (int i = 0, n = mNbrLeaves; i < n; i++) {
            mLeaves.getChild(i).setBitmap(null);
        }

        for (int i = 0, n = mNbrGustLeaves; i < n; i++) {
            mGustLeaves.getChild(i).setBitmap(null);
        }
    }

    @Override
    public void onRecreate() {
        Bitmap leaf1 = BitmapUtils.decodeResource(mRes, R.drawable.a_leaf_01);
        Bitmap leaf2 = BitmapUtils.decodeResource(mRes, R.drawable.a_leaf_02);

        // i carries over between the two loops: with 5 leaves, children 0..1 get leaf 1 and
        // children 2..4 get leaf 2.
        int i = 0;
        // first half of the leaves gets the first bitmap, the rest the second
        for (int n = mNbrLeaves / 2; i < n; i++) {
            mLeaves.getChild(i).setBitmap(leaf1);
        }
        for (int n = mNbrLeaves; i < n; i++) {
            mLeaves.getChild(i).setBitmap(leaf2);
        }

        i = 0;
        for (int n = mNbrGustLeaves / 2; i < n; i++) {
            mGustLeaves.getChild(i).setBitmap(leaf1);
        }
        for (int n = mNbrGustLeaves; i < n; i++) {
            mGustLeaves.getChild(i).setBitmap(leaf2);
        }

        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public boolean onUpdate(long now) {
        mLeaves.onUpdate(now);
        mGustLeaves.onUpdate(now);
        mView.invalidate();
        return true;
    }

    /**
     * Restarts the whole gust group with random delays once all gust leaves are waiting
     * @param now current time
     */
    public void onGustLeafReset(long now) {
        // Counts the leading hidden gust leaves. Only when all of them are hidden does the group
        // get new start times, so one leaf still flying holds back the rest.
        final ArrayList<Component> list = mGustLeaves.getChildren();
        int leafsWaiting = 0;
        for (Component comp : list) {
            if (comp.isVisible()) {
                // first one hit i.e. not ready
                break;
            }
            leafsWaiting++;
        }
        if (leafsWaiting == mNbrGustLeaves) {
            int delay = 0;
            for (int i = 0; i < leafsWaiting; i++) {
                GustLeaf component = (GustLeaf)mGustLeaves.getChild(i);
                // Delays accumulate: for rnd() in 0..1, each leaf starts -50 to 250 ms after the
                // one before it, so the group streams in one by one. The first leaf may be up to
                // 50 ms before now and then starts on the next update.
                delay += (int)(Utils.rnd() * 300 - 50);
                component.setStartTime(delay + now);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, float parentX, float parentY) {
        // Nothing to do
    }

    @Override
    public Bundle saveToBundle() {
        return null;
    }

    @Override
    public void loadFromBundle(Bundle state) {
        // Nothing to do
    }

    /**
     * Special GustLeaf to deal with time delay before fly awayish behavior
     */
    public class GustLeaf extends Leaf {

        private long mStartTime;

        /**
         * @param b bitmap for the gust leaf
         */
        public GustLeaf(Bitmap b) {
            super(b);
        }

        /**
         *
         * @param startTime when to start leaf
         */
        public void setStartTime(long startTime) {
            mStartTime = startTime;
        }

        @Override
        public void reset(long now) {
            super.reset(now);
            // Long.MAX_VALUE parks the leaf, because now never reaches it. Start time and
            // visibility must be set before onGustLeafReset, which may give this leaf a new start
            // time and counts it as waiting only when it is hidden.
            setStartTime(Long.MAX_VALUE);
            mVisible = false;
            WideWindy.this.onGustLeafReset(now); // restart the gust group when all leaves are waiting
        }

        @Override
        public void update(long now) {
            // Before its start time a gust leaf neither moves nor shows.
            if (now >= mStartTime) {
                mVisible = true;
                super.update(now);
            }
        }
    }

    /**
     * Main leaf implementation
     */
    public static class Leaf extends Particle {

        private static final float MAX_SCALING = 1f;
        private static final float MIN_SCALING = 0.4f;
        // slow down ==> smaller number
        private static final float MAX_ACCELERATION = 0.001f;
        private static final float MIN_ACCELERATION = 0.00005f;

        private static final float MAX_VELOCITY_X = 0.03f;
        private static final float MIN_VELOCITY_X = 0.01f;
        private static final float MAX_VELOCITY_Y = 0.01f;
        private static final float MIN_VELOCITY_Y = 0.002f;
        private static final float MAX_ROTATIONAL_VELOCITY = 10f;
        private static final float MIN_ROTATIONAL_VELOCITY = 1f;
        private static final float MAX_SCALE_VELOCITY = 0.001f;
        private static final float MIN_SCALE_VELOCITY = 0.0003f;

        /** max leaf size to compensate for size differences */
        private float mParentSize;
        /** Flipping the leaf rounding its rotational axises */
        private float mRx;
        /** mRy */
        private float mRy;
        /** mRz */
        private float mRz;

        /** Scaling up or down during falling down */
        private float mScaling;

        /** drift off set field, cross wind with fluctuation */
        private float mVcx;
        /** rotional velocity */
        private float mVrx;
        /** rotional velocity */
        private float mVry;
        /** rotional velocity */
        private float mVrz;
        /** scaling speed */
        private float mVscale;
        /** last scaling acceleration */
        private float mAscale;

        /** buffer for projection transformations */
        private Camera mCamera = new Camera();
        /** buffer for projection transformations */
        private Matrix mMatrix = new Matrix();

        /** Vertical acceleration */
        private float mAcceleration;

        /** far away side to place leaves and detect once they have passed */
        private float mFarSide;

        /**
         * @param bitmap bitmap
         */
        public Leaf(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void onAddedTo(Component parent) {
            // Leaves are reset once x drops below this, 20% of the parent width past
            // parent.getX(0); e.g. a width of 1000 gives 200 px.
            mFarSide = parent.getX(0) - 0.2f * parent.getWidth();
            mAcceleration = Utils.lerp(MIN_ACCELERATION, MAX_ACCELERATION, Utils.rnd());
            // Velocities scale with the geometric mean of the parent size. E.g. 800 x 200 gives
            // 400, so the fastest horizontal speed is 0.03 * 400 = 12 px per update.
            mParentSize = (float)Math.sqrt(parent.getWidth() * parent.getHeight());
            reset(0L);
            layoutInside(getParent(), Utils.rnd() * 2, -1.0f + Utils.rnd() * 3.0f);

            mVrx = Utils.lerp(MIN_ROTATIONAL_VELOCITY, MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            mVry = Utils.lerp(MIN_ROTATIONAL_VELOCITY, MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            mVrz = Utils.lerp(MIN_ROTATIONAL_VELOCITY, MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            // Each spin axis gets its own random direction.
            if (Utils.rnd() < 0.5f) {
                mVrx = -mVrx;
            }
            if (Utils.rnd() < 0.5f) {
                mVry = -mVry;
            }
            if (Utils.rnd() < 0.5f) {
                mVrz = -mVrz;
            }

            mVscale = Utils.lerp(MIN_SCALE_VELOCITY, MAX_SCALE_VELOCITY, Utils.rnd());
        }

        /**
         * Reset this particle
         * @param now current time
         */
        public void reset(long now) {
            Component parent = getParent();
            float rnd1 = Utils.rnd();
            float rnd2 = Utils.rnd();
            float rnd3 = Utils.rnd();
            float rnd4 = Utils.rnd();
            mScaling = MIN_SCALING + (MAX_SCALING - MIN_SCALING) * rnd4;

            // Velocity and cross wind are both negative, so leaves move toward smaller x and the
            // far side.
            mVx = -mParentSize * (rnd1 * (MAX_VELOCITY_X - MIN_VELOCITY_X) + MIN_VELOCITY_X);
            mVy = mParentSize * (MIN_VELOCITY_Y + (MAX_VELOCITY_Y - MIN_VELOCITY_Y) * rnd2);
            mVcx = -mParentSize * (rnd3 * (MAX_VELOCITY_X - MIN_VELOCITY_X) + MIN_VELOCITY_X);
            // Start x is 1.3 times half the parent width. Start y spans ±half the height through
            // rnd3, which also sets the cross wind, so a leaf's start height and drift speed are
            // linked.
            float dx = parent.getWidth() * 0.5f;
            float dy = parent.getHeight() * 0.5f;
            // over escape to next side
            setPosition(1.3f * dx, -dy + rnd3 * dy * 2f);
        }

        /**
         * Each pair "a -= v * k; v += a" makes the velocity swing back and forth like a spring,
         * stepping sqrt(k) radians per update. With k = mAcceleration from 0.00005 to 0.001, the
         * period runs from about 890 down to 200 updates. The constant cross wind mVcx keeps x
         * drifting toward smaller values while vx swings. The y motion uses 1.5 k and the scaling
         * uses 1.2 k.
         */
        @Override
        public void update(long now) {
            // update friction-like-turbulence
            mAx -= mVx * mAcceleration * 1f;
            mVx += mAx;
            // update cross wind field
            mX += mVx + mVcx;
            // free fall (gravity)
            mAy -= mVy * mAcceleration * 1.5f;
            mVy += mAy;
            mY += mVy;

            // update rotation angles
            mRx += mVrx;
            mRy += mVry;
            mRz += mVrz;

            // apply scaling
            mAscale -= mVscale * mAcceleration * 1.2f;
            mVscale += mAscale;
            mScaling += mVscale;

            // Only x is tested, so a leaf that leaves vertically stays out until its x passes the
            // far side.
            if (mX < mFarSide) {
                // reset leaves that have passed the far side
                reset(now);
            }
        }

        @Override
        public void draw(Canvas canvas, float parentX, float parentY) {
            if (isVisible()) {
                // Camera state is saved and restored so rotations don't stack across frames. The
                // angles themselves accumulate in mRx, mRy and mRz, in degrees, 1 to 10 per
                // update.
                mCamera.save();
                mCamera.rotateZ(mRz);
                mCamera.rotateY(mRy);
                mCamera.rotateX(mRx);
                mCamera.getMatrix(mMatrix);
                mCamera.restore();
                // to compensate rotational geometry transforms
                float dx = getWidth() * 0.5f;
                float dy = getHeight() * 0.5f;
                // rotate and shift the canvas
                mMatrix.preTranslate(-dx, -dy);
                // Pre operations act on the bitmap before the camera rotation and post operations
                // after it. A point is therefore scaled, shifted by -dx, -dy, rotated, and then
                // moved to the leaf position plus dx, dy.
                mMatrix.postTranslate(mX + parentX + dx, mY + parentY + dy);
                mMatrix.preScale(mScaling, mScaling);
                canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            }
        }
    }
}
