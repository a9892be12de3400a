package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.wide.ExpandedProtocol;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Animation for the Mostly Sunny condition in the wide layout.
 */
public class WideMostlySunny extends Component implements Scheduler.Task, Recreatable {
    /** Default number of updates per second to do on the animation. */
    private static final int UPDATES_PER_SECOND = 20;
    /** Used in the value when no seed is set. */
    private static final int SEED_NOT_SET = -1;
    /** The period for the solar sun rotation */
    private static final int RAYS_1_ROTATION_PERIOD = 40000;
    /** The period for the solar rays opacity */
    private static final int RAYS_1_ALPHA_PERIOD = 4000;
    /**
     * Opacity swings this far either side of 0.8 in onUpdate, so it stays between 0.6 and 1.0.
     */
    private static final float RAYS_1_ALPHA_AMPLITUDE = 0.2f;
    
    /** The scale factor used when decoding the cloud bitmaps */
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();
    /** the view to invalidate at updates */
    private final View mView;
    /** Used task scheduler */
    private final Scheduler mScheduler;
    /** Used resources */
	private final Resources mRes;
    /** The rays elements */ 
    private Image3d mRays1;
    /** The animated clouds */
    private Container mAnimatingClouds;
    /** The seed for the clouds animation */
    private int mSeed;
    /** The position of the sun on the sky - X fraction */
    private final float mSunPosX;
    /** The position of the sun on the sky - Y fraction */
    private final float mSunPosY;

    /**
     * The only constructor
     * @param res the resources used to load animation graphics
     * @param view The current view that should be invalidated.
     * @param sheduler The scheduler used for periodic redraws.
     * @param sunPosX the position of the sun on the sky - X fraction
     * @param sunPosY the position of the sun on the sky - Y fraction
     */
	public WideMostlySunny(Resources res, View view, Scheduler sheduler, float sunPosX,
			float sunPosY) {
		// Starts unset so onAddedTo picks a random seed, unless loadFromBundle restores one before
		// the component is added.
		mSeed = SEED_NOT_SET;
		mRes = res;
		mView = view;
		mScheduler = sheduler;
		mSunPosX = sunPosX;
		mSunPosY = sunPosY;
	}
	
	 /** {@inheritDoc} */
	@Override
	public void onAddedTo(Component parent) {
		setSizeToParent(true);
		Container sun = new Container();
		addChild(sun);
		mRays1 = new Image3d();
		sun.addChild(mRays1);

		// The sun position fractions are applied relative to this component.
		sun.layout(WideMostlySunny.this, mSunPosX, mSunPosY);

		if (mSeed == SEED_NOT_SET) {
			Random r = new Random();
			// nextInt(999) + 1 gives 1..999, so a generated seed never equals SEED_NOT_SET.
			mSeed = r.nextInt(999) + 1;
		}

		// A seeded generator makes the cloud delays repeat once the seed has been restored from a
		// bundle.
		Random r = new Random(mSeed);

		mAnimatingClouds = new Container();
		addChild(mAnimatingClouds);
		mAnimatingClouds.setSizeToParent(true);

		float startx = mParent.getWidth() * .50f;
		float starty = mParent.getHeight() * .58f;

		// Clouds move by a negative dx, and dy is a fixed fraction of it. For a 400 px wide
		// parent: start x 200, dx -188, dy -18.8.
		float dx = mParent.getWidth() * -0.47f;
		float dy = dx * 0.1f;

		long period = 33000;
		// nextFloat() is in [0, 1), so the delay is in [0, period) and each cloud starts at a
		// different point.
		long delay = (long) (period * r.nextFloat());
		WideCloudy.AnimatedCloud cloud1 = new WideCloudy.AnimatedCloud(null, startx, starty, dx, dy,
		        period, delay);

		startx = mParent.getWidth() * .31f;
		starty = mParent.getHeight() * .55f;

		dx = mParent.getWidth() * -0.5f;
		dy = dx * 0.2f;

		period = 28000;
		delay = (long) (period * r.nextFloat());
		WideCloudy.AnimatedCloud cloud2 = new WideCloudy.AnimatedCloud(null, startx, starty, dx, dy,
		        period, delay);

		startx = mParent.getWidth() * .03f;
		starty = mParent.getHeight() * .37f;

		dx = mParent.getWidth() * -0.45f;
		dy = dx * 0.3f;

		period = 25000;
		delay = (long) (period * r.nextFloat());
		WideCloudy.AnimatedCloud cloud3 = new WideCloudy.AnimatedCloud(null, startx, starty, dx, dy,
		        period, delay);

		// Cancels the SCALE_FACTOR used when the cloud bitmaps are decoded in onRecreate.
		float size = 1 / SCALE_FACTOR;
		cloud1.setScaling(size);
		cloud2.setScaling(size);
		cloud3.setScaling(size);

		cloud1.setResizefactor(0.80);
		cloud2.setResizefactor(0.80);
		cloud3.setResizefactor(0.80);

		// Child order must match the getChild(0..2) lookups and casts in onRecreate and onRelease.
		mAnimatingClouds.addChild(cloud1);
		mAnimatingClouds.addChild(cloud2);
		mAnimatingClouds.addChild(cloud3);
	}
    

	/** {@inheritDoc} */
	@Override
	public void onDraw(Canvas canvas, float x, float y) {
	}

	/** {@inheritDoc} */
	@Override
	public void onRelease() {
    	// Only the bitmaps are dropped and the component tree is kept. onRecreate must run before
    	// this is drawn again.
    	mRays1.setBitmap(null);
    	
    	int n = mAnimatingClouds.getNbrChildren();
		for (int i=0; i<n; i++) {
    		WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i);
    		cloud.setBitmap(null);
    	}
	}

	/** {@inheritDoc} */
	@Override
	public void onRecreate() {
		Bitmap bitmap;
		
		bitmap = BitmapUtils.decodeResource(mRes,
		        R.drawable.a_sunny_rays_1);
		mRays1.setBitmap(bitmap);
		mRays1.setScaling(1.5f);
		
		
		bitmap = BitmapUtils.decodeResource(mRes,
		        R.drawable.a_cloudy_cloud_02, SCALE_FACTOR);
		WideCloudy.AnimatedCloud cloud1 = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(0);
		cloud1.setBitmap(bitmap);


		bitmap = BitmapUtils.decodeResource(mRes,
		        R.drawable.a_partly_sunny_05, SCALE_FACTOR);
		cloud1 = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(1);
		cloud1.setBitmap(bitmap);

		bitmap = BitmapUtils.decodeResource(mRes,
		        R.drawable.a_light_cloud_05, SCALE_FACTOR);
		cloud1 = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(2);
		cloud1.setBitmap(bitmap);
		
		// 1000 / 20 = 50 ms between updates.
		mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onUpdate(long timeMillis) {
		// rays rotate slowly while their opacity pulses around 0.8
		mRays1.setRotation(0, 0, -(timeMillis / (float) RAYS_1_ROTATION_PERIOD) * 360);
		// At t = 0 the offset is +0.2 (alpha 1.0), and at t = 2000 ms it is -0.2 (alpha 0.6).
		float alphaOffset = (float) (RAYS_1_ALPHA_AMPLITUDE * Math.cos((timeMillis / (float) RAYS_1_ALPHA_PERIOD)
				* Math.PI * 2));
		mRays1.setAlphaf(0.8f + alphaOffset);
		
		// Clouds are only moved while attached to a parent. The rays update either way.
		if(mParent != null){
			int n = mAnimatingClouds.getNbrChildren();
	        for (int i=0; i<n; i++) {
	        	WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i);
				cloud.update(timeMillis);
	        }
			
		}
        mView.invalidate();
        return true;
	}
	
	@Override
	public Bundle saveToBundle() {
        Bundle b = new Bundle();
        b.putInt(ExpandedProtocol.KEY_ANIMATION_SEED, mSeed);
        return b;
    }
    
	@Override
	public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            // A missing key gives SEED_NOT_SET, so the next onAddedTo picks a new random seed.
            mSeed = bundle.getInt(ExpandedProtocol.KEY_ANIMATION_SEED, SEED_NOT_SET);
        }
    }
}
