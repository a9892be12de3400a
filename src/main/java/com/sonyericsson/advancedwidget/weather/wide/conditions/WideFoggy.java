/*
 * Animates fog as five stacked children of one container: two fog layers whose alpha oscillates, a
 * still tree image, and two fog layers that also sway sideways. onAddedTo creates them in a fixed
 * order, and onRecreate, onRelease and onUpdate reach them by index 0 to 4, so that order must be
 * kept. onRecreate decodes the bitmaps and schedules this task on the Scheduler; each onUpdate
 * then advances the four fog layers and invalidates the view. Periods and sway distances come from
 * a Random built from a stored seed, which saveToBundle and loadFromBundle carry so a restored
 * animation repeats the same values.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.BiDiImage;
import com.sonyericsson.advancedwidget.weather.wide.ExpandedProtocol;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Draws fog animation for the wide weather condition foggy.
 */
public class WideFoggy extends Component implements Scheduler.Task, Recreatable {

    /**
     * Fraction of this component's height used to offset the front fog and both moving fogs.
     */
    private static final float FRONT_FOG_VERICAL_OFFSET = 0.2f;

    /**
     * Fraction of the width used to offset the tree and both moving fogs.
     */
    private static final float FRONT_TREE_HORISONTAL_OFFSET = 0.25f;

    /**
     * Gives an initial delay of 1000 / 12 = 83 ms after integer division.
     */
    private static final int UPDATES_PER_SECOND = 12;

    /**
     * Stored as the animation id so loadFromBundle accepts a seed only from state saved by this
     * class.
     */
    private static final String NAME = WideFoggy.class.getSimpleName();

    /**
     * Generated seeds run from 1 to 9999, so they never equal this marker.
     */
    private static final int SEED_NOT_SET = -1;

    private final View mView;

    private final Resources mRes;

    private final Scheduler mScheduler;

    private Container mContainer;

    private int mSeed = SEED_NOT_SET;

    private final Context mContext;

    public WideFoggy(Context context, Resources res, View view, Scheduler scheduler) {
        mContext = context;
        mRes = res;
        mView = view;
        mScheduler = scheduler;
    }

    @Override
    public void onAddedTo(Component parent) {
        // A seed is generated only when none is set, so one restored by loadFromBundle before this
        // call is kept.
        if (mSeed == SEED_NOT_SET) {
            Random seedSource = new Random();
            mSeed = seedSource.nextInt(9999) + 1;
        }
        // Every layer draws from this single Random in creation order, so the same seed repeats
        // the same periods and distances as long as that order stays the same.
        Random random = new Random(mSeed);

        setSizeToParent(true);
        mContainer = new Container();
        addChild(mContainer);
        mContainer.setSizeToParent(true);

        // front layer / white fog
        FogLayer frontLayer = new FogLayer(mContext, random, 0.2f, 0.4f, 8000.0f);
        // Child 0: its alpha swings between 0.2 and 0.4.
        frontLayer.setPosition(0.0f, getHeight() * FRONT_FOG_VERICAL_OFFSET);
        frontLayer.setScaling(3.0f, 1.5f);
        mContainer.addChild(frontLayer);

        // side fog
        FogLayer sideLayer = new FogLayer(mContext, random, 0.0f, 1.0f, 8000.0f);
        // Child 1: its alpha swings between 0 and 1.
        sideLayer.setPosition(getWidth() * 0.11f, getHeight() * -0.1f);
        sideLayer.setScaling(1.5f, 2.0f);
        mContainer.addChild(sideLayer);

        // front tree
        Image tree = new Image();
        // Child 2: the tree is never updated and is skipped in onUpdate.
        mContainer.addChild(tree);
        tree.setPosition(getWidth() * FRONT_TREE_HORISONTAL_OFFSET, 0);

        // Moving fog A
        MovingFog movingFogA = new MovingFog(mContext, random, 0.0f, 1.0f, 12000.0f,
                parent.isMirrored());
        // Child 3: its alpha swings from 0 to 1 while it sways sideways.
        movingFogA.setPosition(getWidth() * FRONT_TREE_HORISONTAL_OFFSET,
                getHeight() * FRONT_FOG_VERICAL_OFFSET);
        movingFogA.setScaling(2.0f, 2.0f);
        mContainer.addChild(movingFogA);

        // Moving fog B
        MovingFog movingFogB = new MovingFog(mContext, random, 0.0f, 1.0f, 12000.0f,
                parent.isMirrored());
        // Child 4 has the same start position as child 3 but a wider horizontal scaling.
        movingFogB.setPosition(getWidth() * FRONT_TREE_HORISONTAL_OFFSET,
                getHeight() * FRONT_FOG_VERICAL_OFFSET);
        movingFogB.setScaling(3.0f, 2.0f);
        mContainer.addChild(movingFogB);

        // This runs after all children are added.
        if (parent.isMirrored()) {
            mirrorLayout();
        }
    }

    @Override
    public void onRelease() {
        // Every child is cast to Image here, so any child added to the container must be an Image.
        int children = mContainer.getNbrChildren();
        for (int i = 0; i < children; i++) {
            Image image = (Image) mContainer.getChild(i);
            image.setBitmap(null);
        }
    }

    @Override
    public void onRecreate() {
        // front tree
        Bitmap tree = BitmapUtils.decodeResource(mRes, R.drawable.a_fog_tree_front);
        // Index 2 is the tree created in onAddedTo.
        Image image = (Image) mContainer.getChild(2);
        image.setBitmap(tree);

        // fog 1
        Bitmap fog = BitmapUtils.decodeResource(mRes, R.drawable.a_fog_01, 240, 1.5f);
        // One fog_01 bitmap is shared by child 0 and child 3.
        image = (Image) mContainer.getChild(0);
        image.setBitmap(fog);
        // Moving fog A
        image = (Image) mContainer.getChild(3);
        image.setBitmap(fog);

        // side fog
        fog = BitmapUtils.decodeResource(mRes, R.drawable.a_fog_07, 240, 2.5f);
        image = (Image) mContainer.getChild(1);
        image.setBitmap(fog);
        // Moving fog B
        fog = BitmapUtils.decodeResource(mRes, R.drawable.a_fog_08, 240);
        image = (Image) mContainer.getChild(4);
        image.setBitmap(fog);

        // Scheduling comes after all bitmaps are set, so the first update finds every layer
        // loaded.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public boolean onUpdate(long now) {
        // Only the four fog layers are animated; index 2, the tree, is left alone.
        final FogLayer fogLayer1 = (FogLayer) mContainer.getChild(0);
        final FogLayer fogLayer2 = (FogLayer) mContainer.getChild(1);
        final MovingFog movingFogA = (MovingFog) mContainer.getChild(3);
        final MovingFog movingFogB = (MovingFog) mContainer.getChild(4);
        fogLayer1.update(now);
        fogLayer2.update(now);
        movingFogA.update(now);
        movingFogB.update(now);
        mView.invalidate();
        // Keep updating until released.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
    }

    @Override
    public Bundle saveToBundle() {
        Bundle state = new Bundle();
        // The id lets loadFromBundle ignore state saved by another animation.
        state.putString(ExpandedProtocol.KEY_ANIMATION_ID, NAME);
        state.putInt(ExpandedProtocol.KEY_ANIMATION_SEED, mSeed);
        return state;
    }

    @Override
    public void loadFromBundle(Bundle state) {
        // A null bundle or a different id leaves mSeed as it is; a bundle without the seed key
        // yields SEED_NOT_SET, so onAddedTo draws a new seed. This only takes effect if it is
        // called before onAddedTo.
        if (state != null && NAME.equals(state.get(ExpandedProtocol.KEY_ANIMATION_ID))) {
            mSeed = state.getInt(ExpandedProtocol.KEY_ANIMATION_SEED, SEED_NOT_SET);
        }
    }

    /**
     * Fog layer
     */
    private class FogLayer extends BiDiImage {

        /**
         * Alpha reached when the cosine term is 1.
         */
        private final float mTopAlpha;

        /**
         * Alpha reached when the cosine term is -1.
         */
        private final float mBottomAlpha;

        protected final Random mRandom;

        protected float mAngularFrequency;

        private float mAmplitude;

        private final float mAnimationSpeed;

        public FogLayer(Context context, Random random, float numberTopAlpha,
                float numberBottomAlpha, float animationSpeed) {
            super(context);
            mTopAlpha = numberTopAlpha;
            mBottomAlpha = numberBottomAlpha;
            mRandom = random;
            mAnimationSpeed = animationSpeed;
        }

        @Override
        public void onAddedTo(Component parent) {
            // The amplitude is negative when top is below bottom: the front layer gives (0.2 -
            // 0.4) / 2 = -0.1.
            mAmplitude = (mTopAlpha - mBottomAlpha) / 2.0f;
            // The period falls between one and two times animationSpeed; 8000 with nextFloat 0.5
            // gives 12000, in the same units as now.
            float period = mAnimationSpeed + mRandom.nextFloat() * mAnimationSpeed;
            mAngularFrequency = 2.0f * (float) Math.PI / period;
        }

        /**
         * Update of the fog alpha, a harmonic oscillation clamped at zero.
         *
         * @param now Current time.
         */
        public void update(long now) {
            // At cos = 1 this gives mTopAlpha, and at cos = -1 it gives mTopAlpha - 2·mAmplitude =
            // mBottomAlpha. For the front layer this is 0.3 - 0.1·cos, which stays between 0.2 and
            // 0.4.
            float alpha = mTopAlpha - mAmplitude + mAmplitude
                    * (float) Math.cos(now * mAngularFrequency);
            // The negated comparison also turns NaN into zero; there is no upper clamp.
            if (!(alpha > 0.0f)) {
                alpha = 0.0f;
            }
            setAlphaf(alpha);
        }

    }

    /**
     * Fog layer that also sways sideways.
     */
    private class MovingFog extends FogLayer {

        /**
         * In a mirrored parent, -1 reverses the sway.
         */
        private float mDirection;

        private float mPeriodDistance;

        private float mOffsetX;

        public MovingFog(Context context, Random random, float numberTopAlpha,
                float numberBottomAlpha, float animationSpeed, boolean mirror) {
            super(context, random, numberTopAlpha, numberBottomAlpha, animationSpeed);
            mDirection = mirror ? -1.0f : 1.0f;
        }

        @Override
        public void onAddedTo(Component parent) {
            super.onAddedTo(parent);
            // The sway distance is 25% to 50% of the parent's width: a width of 400 with nextFloat
            // 0.5 gives 150.
            mPeriodDistance = mDirection * parent.getWidth() * (0.25f + 0.25f * mRandom.nextFloat());
        }

        @Override
        public void update(long now) {
            super.update(now);
            // The sine argument runs from π/2 to 3π/2 and then wraps, so the offset moves from
            // +distance to -distance once per alpha period and jumps back. The wrap falls where
            // now·mAngularFrequency is a multiple of 2π, where cos = 1 and alpha equals mTopAlpha,
            // which is 0 for both moving fogs, so the jump happens while the layer is invisible.
            mOffsetX = mPeriodDistance * (float) Math.sin(Math.PI / 2.0f
                    + (now * 0.5f * mAngularFrequency) % Math.PI);
        }

        @Override
        public void draw(Canvas canvas, float parentX, float parentY) {
            // Only x is shifted by the sway.
            super.draw(canvas, mOffsetX + parentX, parentY);
        }
    }
}
