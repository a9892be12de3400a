/*
 * Stand-in for the maker's UI component library, written from this project's callers: a tree of
 * components drawn onto a Canvas. Each component has a size, a margin that defines its inner
 * rect, a relative pivot (0.5, 0.5 by default) and a position: where its pivot lies, relative to
 * its parent's centre. Layout goes through absolute (canvas) coordinates, so a component can be
 * placed against any other.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Component {
    protected Component mParent;
    protected float mX;
    protected float mY;
    protected boolean mVisible = true;
    protected Paint mPaint = new Paint();

    private final ArrayList<Component> mChildren = new ArrayList<Component>();
    private String mId;
    private float mWidth;
    private float mHeight;
    private float mPivotX = 0.5f;
    private float mPivotY = 0.5f;
    private final RectF mMargin = new RectF();
    private boolean mMirrored;
    private boolean mPreventLayoutMirroring;
    private boolean mLayoutInside;
    private Button mTouchTarget;

    public Component() {
    }

    public void setId(String id) {
        mId = id;
    }

    // Tree

    public void addChild(Component child) {
        addChildAt(this, mChildren.size(), child);
    }

    public void addChildAfter(Component existing, Component child) {
        Component parent = existing.mParent;
        addChildAt(parent, parent.mChildren.indexOf(existing) + 1, child);
    }

    public void addChildBefore(Component existing, Component child) {
        Component parent = existing.mParent;
        addChildAt(parent, parent.mChildren.indexOf(existing), child);
    }

    private static void addChildAt(Component parent, int index, Component child) {
        parent.mChildren.add(index, child);
        child.mParent = parent;
        child.onAddedTo(parent);
    }

    public void removeChild(Component child) {
        if (child != null && mChildren.remove(child)) {
            child.mParent = null;
            child.onRemovedFrom(this);
        }
    }

    public void removeChild(String id) {
        for (Component c : new ArrayList<Component>(mChildren)) {
            if (id.equals(c.mId)) {
                removeChild(c);
            }
        }
    }

    public void replaceChild(String id, Component replacement) {
        for (int i = 0; i < mChildren.size(); i++) {
            Component old = mChildren.get(i);
            if (id.equals(old.mId)) {
                mChildren.remove(i);
                old.mParent = null;
                old.onRemovedFrom(this);
                addChildAt(this, i, replacement);
                return;
            }
        }
    }

    public void clearAllDescendants() {
        while (!mChildren.isEmpty()) {
            Component c = mChildren.get(mChildren.size() - 1);
            c.clearAllDescendants();
            removeChild(c);
        }
    }

    /** Depth-first search of the descendants; null when none has the id. */
    public Component findById(String id) {
        for (Component c : mChildren) {
            if (id.equals(c.mId)) {
                return c;
            }
            Component found = c.findById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public int getNbrChildren() {
        return mChildren.size();
    }

    public Component getChild(int index) {
        return mChildren.get(index);
    }

    public ArrayList<Component> getChildren() {
        return mChildren;
    }

    public Component getParent() {
        return mParent;
    }

    public void onAddedTo(Component parent) {
    }

    public void onRemovedFrom(Component parent) {
    }

    // Appearance

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setAlpha(int alpha) {
        mPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
    }

    public void setAlphaf(float alpha) {
        setAlpha(Math.round(alpha * 255));
    }

    public int getAlpha() {
        return mPaint.getAlpha();
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    // Geometry

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getInnerWidth() {
        return mWidth - mMargin.left - mMargin.right;
    }

    public float getInnerHeight() {
        return mHeight - mMargin.top - mMargin.bottom;
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void setSizeToParent(boolean inner) {
        setSizeTo(mParent, inner);
    }

    public void setSizeTo(Component other, boolean inner) {
        if (inner) {
            setSize(other.getInnerWidth(), other.getInnerHeight());
        } else {
            setSize(other.getWidth(), other.getHeight());
        }
    }

    public void setMargin(float margin) {
        setMargin(margin, margin, margin, margin);
    }

    public void setMargin(float left, float top, float right, float bottom) {
        mMargin.set(left, top, right, bottom);
    }

    public void setMargin(Rect margin) {
        setMargin(margin.left, margin.top, margin.right, margin.bottom);
    }

    public void setMargin(RectF margin) {
        setMargin(margin.left, margin.top, margin.right, margin.bottom);
    }

    public RectF getMargin() {
        return new RectF(mMargin);
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setPosition(float x, float y, float pivotX, float pivotY) {
        setPivotPoint(pivotX, pivotY);
        setPosition(x, y);
    }

    public void setPivotPoint(float pivotX, float pivotY) {
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    float getPivotX() {
        return mPivotX;
    }

    float getPivotY() {
        return mPivotY;
    }

    public void move(float dx, float dy) {
        setPosition(mX + dx, mY + dy);
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    /** The x, in the parent's space, of a relative point of the outer rect. */
    public float getX(float relative) {
        return mX + (relative - mPivotX) * getWidth();
    }

    public float getY(float relative) {
        return mY + (relative - mPivotY) * getHeight();
    }

    /** The x, in the parent's space, of a relative point of the inner rect. */
    public float getInnerX(float relative) {
        return mX - mPivotX * getWidth() + mMargin.left + relative * getInnerWidth();
    }

    public float getInnerY(float relative) {
        return mY - mPivotY * getHeight() + mMargin.top + relative * getInnerHeight();
    }

    /** Canvas x of the point that the position refers to: the parent's centre. */
    public float getOriginX() {
        return mParent == null ? 0 : mParent.getScreenX() + mParent.getWidth() / 2;
    }

    public float getOriginY() {
        return mParent == null ? 0 : mParent.getScreenY() + mParent.getHeight() / 2;
    }

    /** Canvas x of the left edge. */
    public float getScreenX() {
        return getOriginX() + getX(0);
    }

    public float getScreenY() {
        return getOriginY() + getY(0);
    }

    public float toPixelDistanceX(float relative) {
        return relative * getInnerWidth();
    }

    // Layout

    public void layout(Component basedOn) {
        layout(basedOn, basedOn.mPivotX, basedOn.mPivotY, mPivotX, mPivotY, false);
    }

    public void layout(Component basedOn, float basedOnPivotX, float basedOnPivotY) {
        layout(basedOn, basedOnPivotX, basedOnPivotY, mPivotX, mPivotY, false);
    }

    public void layout(Component basedOn, float basedOnPivotX, float basedOnPivotY, float myPivotX,
            float myPivotY) {
        layout(basedOn, basedOnPivotX, basedOnPivotY, myPivotX, myPivotY, false);
    }

    public void layoutInside(Component basedOn) {
        layoutInside(basedOn, basedOn.mPivotX, basedOn.mPivotY, mPivotX, mPivotY);
    }

    public void layoutInside(Component basedOn, float basedOnPivotX, float basedOnPivotY) {
        layoutInside(basedOn, basedOnPivotX, basedOnPivotY, mPivotX, mPivotY);
    }

    public void layoutInside(Component basedOn, float basedOnPivotX, float basedOnPivotY,
            float myPivotX, float myPivotY) {
        mLayoutInside = true;
        try {
            layout(basedOn, basedOnPivotX, basedOnPivotY, myPivotX, myPivotY, false);
        } finally {
            mLayoutInside = false;
        }
    }

    /**
     * Moves this component so that its relative point (myPivotX, myPivotY) lies on the relative
     * point (basedOnPivotX, basedOnPivotY) of the other one's outer rect, or of its inner rect when
     * called through layoutInside. Float.MIN_VALUE for both values of an axis leaves that axis.
     */
    protected void layout(Component basedOn, float basedOnPivotX, float basedOnPivotY,
            float myPivotX, float myPivotY, boolean resizeToFit) {
        float left = basedOn.getScreenX();
        float top = basedOn.getScreenY();
        float width = basedOn.getWidth();
        float height = basedOn.getHeight();
        if (mLayoutInside) {
            left += basedOn.mMargin.left;
            top += basedOn.mMargin.top;
            width = basedOn.getInnerWidth();
            height = basedOn.getInnerHeight();
        }
        if (basedOnPivotX != Float.MIN_VALUE || myPivotX != Float.MIN_VALUE) {
            mX = left + basedOnPivotX * width + (mPivotX - myPivotX) * getWidth() - getOriginX();
        }
        if (basedOnPivotY != Float.MIN_VALUE || myPivotY != Float.MIN_VALUE) {
            mY = top + basedOnPivotY * height + (mPivotY - myPivotY) * getHeight() - getOriginY();
        }
        setPosition(mX, mY);
    }

    /** Flips the subtree about this component's centre, for right-to-left layouts. */
    public void mirrorLayout() {
        mMirrored = !mMirrored;
        mirrorChildren();
    }

    private void mirrorChildren() {
        for (Component c : mChildren) {
            if (!c.mPreventLayoutMirroring) {
                c.mX = -c.mX;
                c.mPivotX = 1 - c.mPivotX;
            }
            c.mirrorChildren();
        }
    }

    /** True when an odd number of this component and its ancestors have been mirrored. */
    public boolean isMirrored() {
        return mMirrored != (mParent != null && mParent.isMirrored());
    }

    public void setPreventLayoutMirroring(boolean prevent) {
        mPreventLayoutMirroring = prevent;
    }

    // Drawing

    public void draw(Canvas canvas) {
        draw(canvas, 0, 0);
    }

    /** originX, originY: canvas position of the parent's centre. */
    public void draw(Canvas canvas, float originX, float originY) {
        if (mVisible) {
            drawAt(canvas, originX + getX(0), originY + getY(0));
        }
    }

    void drawAt(Canvas canvas, float left, float top) {
        onDraw(canvas, left, top);
        float cx = left + getWidth() / 2;
        float cy = top + getHeight() / 2;
        for (Component c : new ArrayList<Component>(mChildren)) {
            c.draw(canvas, cx, cy);
        }
    }

    /** Draws this component's own content with its top-left at x, y. */
    public void onDraw(Canvas canvas, float x, float y) {
    }

    /** The subtree drawn into a new bitmap of the outer size, top-left at 0, 0. */
    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(getWidth())),
                Math.max(1, Math.round(getHeight())), Bitmap.Config.ARGB_8888);
        return createBitmap(bitmap);
    }

    public Bitmap createBitmap(Bitmap target) {
        drawAt(new Canvas(target), 0, 0);
        return target;
    }

    // Touch

    /**
     * Routes a touch, in canvas coordinates, to the topmost visible button under it; the button
     * pressed on down gets the moves and the up or cancel.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchTarget = findButton(x, y);
                if (mTouchTarget != null) {
                    mTouchTarget.down(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchTarget != null) {
                    mTouchTarget.moveTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchTarget != null) {
                    mTouchTarget.up(x, y, event.getActionMasked() == MotionEvent.ACTION_UP);
                    mTouchTarget = null;
                    return true;
                }
                break;
            default:
                break;
        }
        return mTouchTarget != null;
    }

    private Button findButton(float x, float y) {
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            Component c = mChildren.get(i);
            Button found = c.mVisible ? c.findButton(x, y) : null;
            if (found != null) {
                return found;
            }
        }
        return this instanceof Button && ((Button)this).hits(x, y) ? (Button)this : null;
    }
}
