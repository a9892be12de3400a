/*
 * Animates rain as a particle system of drops that move in straight slanted lines and restart
 * above the view once they pass a bottom limit. onAddedTo builds the particle system and its drops
 * without images. onRecreate decodes one drop bitmap, makes three rotated copies for the low,
 * middle and high thirds of the angle range, and gives each drop the copy that matches its
 * direction; onRelease clears those bitmaps again. onUpdate forwards each tick to the particle
 * system, and onDraw is empty, so only the children draw. The angle, velocity and alpha ranges
 * must be set before onAddedTo, because each drop copies them when it is created.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Particle;
import com.sonyericsson.uicomponents.ParticleSystem;
import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * Draws an animation of falling rain.
 */
public class WideFallingRain extends Component {

    /**
     * Angles are degrees of tilt that RainDrop adds to DEFAULT_ANGLE, so the defaults give
     * directions of 96 to 99 degrees.
     */
    private static final int DEFAULT_MAX_ANGLE = 9;

    private static final int DEFAULT_MIN_ANGLE = 6;

    /**
     * Velocities are multiplied by the parent's size in RainDrop.reset; with a 400x100 parent
     * (size 200), the defaults give 28 to 42 units per drop update.
     */
    private static final float DEFAULT_MAX_VELOCITY = 0.21f;

    private static final float DEFAULT_MIN_VELOCITY = 0.14f;

    private static final float DEFAULT_MAX_ALPHA = 0.6f;

    private static final float DEFAULT_MIN_ALPHA = 0.4f;

    private static final int INTERNAL_UPDATES_PER_SECOND = 30;

    private final Resources mRes;

    private final int mResId;

    private final int mNrOfDrops;

    private Bitmap mRainMinDegrees;

    private Bitmap mRainMidDegrees;

    private Bitmap mRainMaxDegrees;

    private ParticleSystem mRainDrops;

    private float mMaxVelocity;

    private float mMinVelocity;

    private float mMaxAlpha;

    private float mMinAlpha;

    private int mMaxAngle;

    private int mMinAngle;

    private int mBitmapDensity;

    /**
     * nrOfDrops fixes how many drops onAddedTo creates and how many children onRelease and
     * onRecreate walk by index.
     */
    public WideFallingRain(Resources res, int resId, int bitmapDensity, int nrOfDrops) {
        mRes = res;
        mResId = resId;
        mBitmapDensity = bitmapDensity;
        mNrOfDrops = nrOfDrops;

        setAngle(DEFAULT_MIN_ANGLE, DEFAULT_MAX_ANGLE);
        setAlpha(DEFAULT_MIN_ALPHA, DEFAULT_MAX_ALPHA);
        setVelocity(DEFAULT_MIN_VELOCITY, DEFAULT_MAX_VELOCITY);
    }

    /**
     * Sets the falling direction for the particles.
     * @param minAngle min direction in degrees
     * @param maxAngle max direction in degrees
     */
    public void setAngle(int minAngle, int maxAngle) {
        // onRecreate reads these outer fields to rotate the bitmaps, but each drop copies them in
        // onAddedTo. A change after adding therefore alters only the images, not the drops'
        // directions or the thresholds that pick an image.
        mMinAngle = minAngle;
        mMaxAngle = maxAngle;
    }

    /**
     * Sets the falling speed for the particles.
     * @param minVelocity min velocity
     * @param maxVelocity max velocity
     */
    public void setVelocity(float minVelocity, float maxVelocity) {
        mMinVelocity = minVelocity;
        mMaxVelocity = maxVelocity;
    }

    /**
     * Sets the transparency for the particles.
     * @param minAlpha min alpha value
     * @param maxAlpha max alpha value
     */
    public void setAlpha(float minAlpha, float maxAlpha) {
        mMinAlpha = minAlpha;
        mMaxAlpha = maxAlpha;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        mRainDrops = new ParticleSystem(INTERNAL_UPDATES_PER_SECOND);
        addChild(mRainDrops);
        // The particle area is 10% wider than this component.
        mRainDrops.setSize(getWidth() * 1.1f, getHeight());
        for (int i = 0; i < mNrOfDrops; i++) {
            // Drops start with no bitmap; each gets the ranges as they stand at this moment.
            mRainDrops.addChild(new RainDrop(null, mMinAngle, mMaxAngle, mMinVelocity,
                    mMaxVelocity, mMinAlpha, mMaxAlpha));
        }
    }

    public void onRelease() {
        for (int i = 0; i < mNrOfDrops; i++) {
            // This relies on the first mNrOfDrops children being the drops added in onAddedTo, so
            // it must not run before onAddedTo.
            mRainDrops.getChild(i).setBitmap(null);
        }
        mRainMinDegrees = null;
        mRainMidDegrees = null;
        mRainMaxDegrees = null;
    }

    public void onRecreate() {
        Bitmap rain = BitmapUtils.decodeResource(mRes, mResId, mBitmapDensity);

        Matrix matrix = new Matrix();
        // min
        matrix.setRotate(-mMinAngle);
        // In Android a positive rotation is clockwise, so the negated angles tilt the copies
        // counter-clockwise; the defaults give -6, -7.5 and -9 degrees.
        mRainMinDegrees = Bitmap.createBitmap(rain, 0, 0, rain.getWidth(), rain.getHeight(),
                matrix, true);
        // mid
        matrix.setRotate(-(mMaxAngle + mMinAngle) / 2.0f);
        mRainMidDegrees = Bitmap.createBitmap(rain, 0, 0, rain.getWidth(), rain.getHeight(),
                matrix, true);
        // max
        matrix.setRotate(-mMaxAngle);
        mRainMaxDegrees = Bitmap.createBitmap(rain, 0, 0, rain.getWidth(), rain.getHeight(),
                matrix, true);

        // This comes after all three copies exist, because updateImage reads those fields.
        for (int i = 0; i < mNrOfDrops; i++) {
            RainDrop drop = (RainDrop) mRainDrops.getChild(i);
            drop.updateImage();
        }
    }

    public boolean onUpdate(long now) {
        mRainDrops.onUpdate(now);
        return true;
    }

    /**
     * Empty: the particle system and its drops draw themselves as children.
     */
    @Override
    public void onDraw(Canvas canvas, float parentX, float parentY) {
    }

    /**
     * Adding 90 makes a tilt of 0 mean straight down: sin 90° = 1 gives the full speed on y, and
     * cos 90° = 0 gives no sideways drift.
     */
    private static final int DEFAULT_ANGLE = 90;

    /**
     * Inner class, so updateImage reads the enclosing component's rotated bitmaps.
     */
    public class RainDrop extends Particle {

        private final int mMinAngle;

        private final int mMaxAngle;

        private final float mMinVelocity;

        private final float mMaxVelocity;

        private final float mMinAlpha;

        private final float mMaxAlpha;

        private float mOffsetX;

        private float mOffsetY;

        /**
         * Value used for updating particle SystemDrops.
         */
        private float mBottom;

        private float mParentSize;

        private float mDegree;

        private float mRadians;

        /**
         * From min angle to max angle
         */
        private int mRange;

        public RainDrop(Bitmap bitmap, int minAngle, int maxAngle, float minVelocity,
                float maxVelocity, float minAlpha, float maxAlpha) {
            super(bitmap);
            mMinAngle = minAngle;
            mMaxAngle = maxAngle;
            // With the defaults the range is 9 - 6 = 3 degrees.
            mRange = mMaxAngle - mMinAngle;

            mMinVelocity = minVelocity;
            mMaxVelocity = maxVelocity;

            mMinAlpha = minAlpha;
            mMaxAlpha = maxAlpha;
        }

        @Override
        public void onAddedTo(Component parent) {
            // Half the parent's width and height; reset uses them to spread the start positions.
            mOffsetX = parent.getWidth() * 0.5f;
            mOffsetY = parent.getHeight() * 0.5f;
            // update restarts the drop once its y passes this value.
            mBottom = parent.getY(1.0f);
            // Geometric mean of the parent's dimensions: 400x100 gives 200. It scales velocity to
            // the parent's size.
            mParentSize = (float) Math.sqrt(parent.getWidth() * parent.getHeight());
            // Alpha is chosen once per drop; reset does not change it.
            float newRandAlpha = Utils.lerp(mMinAlpha, mMaxAlpha, Utils.rnd());
            setAlphaf(newRandAlpha);

            // set new random degrees.
            mDegree = mMinAngle + DEFAULT_ANGLE
                    + Utils.rnd() * mRange;
            // With the defaults mDegree lies between 96 and 99 for rnd from 0 to 1. It is fixed
            // for the drop's life, so every reset keeps the same direction.
            mRadians = degreesToRadians(mDegree);

            layoutInside(getParent(), Utils.rnd(), Utils.rnd());
            reset();

            // Before onRecreate the outer bitmaps are still null, so this assigns null until
            // onRecreate calls updateImage again.
            updateImage();
        }

        private final void reset() {
            // randV sets both the start height and the speed.
            float randV = Utils.rnd();
            float randH = Utils.rnd();
            // x spans -mOffsetX to +mOffsetX, and y spans -mOffsetY to -3·mOffsetY; for a parent
            // 100 high, randV 0.5 gives y = -100.
            setPosition(-mOffsetX + mOffsetX * randH * 2.0f, -mOffsetY - mOffsetY * randV
                    * 2.0f);
            // Because randV is shared, drops that start farther out on y also move faster.
            float velocity = mMinVelocity + (mMaxVelocity - mMinVelocity) * randV;
            velocity = mParentSize * velocity;
            // The cosine of an angle above 90° is negative, so negating it gives a positive x
            // step. At 96° the cosine is about -0.105, so mVx ≈ 0.105·v and mVy ≈ 0.995·v.
            mVx = (float) Math.cos(mRadians) * -velocity;
            mVy = (float) Math.sin(mRadians) * velocity;
        }

        /**
         * Updates the drop image depending on the angle.
         */
        public void updateImage() {
            Bitmap rainImage = null;

            // These thresholds split the range into thirds. With the defaults min = 99 - 1 = 98
            // and max = 96 + 1 = 97, so above 98 uses the max copy, above 97 the mid copy, and
            // anything else the min copy; the one named min is the upper threshold.
            float min = mMaxAngle + DEFAULT_ANGLE - mRange / 3.0f;
            float max = mMinAngle + DEFAULT_ANGLE + mRange / 3.0f;
            if (mDegree > min) {
                // Max angle
                rainImage = mRainMaxDegrees;
            } else if (mDegree > max) {
                // Mid angle
                rainImage = mRainMidDegrees;
            } else {
                // Min angle.
                rainImage = mRainMinDegrees;
            }

            setBitmap(rainImage);
        }

        private float degreesToRadians(float degrees) {
            return (float) (degrees * Math.PI / 180.0D);
        }

        @Override
        public final void update(long now) {
            // The drop moves a fixed step per call and ignores now, so its on-screen speed depends
            // on how often the particle system calls update.
            mX += mVx;
            mY += mVy;

            // reset gives a new position and speed but keeps the drop's angle.
            if (mY > mBottom) {
                reset();
            }
        }
    }

}
