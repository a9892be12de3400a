/*
 * Stand-in for the maker's UI component library: a component that only holds children.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;

public class Container extends Component {
    private boolean mAutoClipping;

    public Container() {
    }

    public Container(String id) {
        setId(id);
    }

    public Container(float width, float height) {
        setSize(width, height);
    }

    /** Clips the children's drawing to this container's bounds. */
    public void setAutoClipping() {
        mAutoClipping = true;
    }

    @Override
    void drawAt(Canvas canvas, float left, float top) {
        if (mAutoClipping) {
            canvas.save();
            canvas.clipRect(left, top, left + getWidth(), top + getHeight());
            super.drawAt(canvas, left, top);
            canvas.restore();
        } else {
            super.drawAt(canvas, left, top);
        }
    }

    /** Sets the size to the children's bounding box; positions are kept. */
    public void setSizeToChildren() {
        float[] box = childBounds();
        setSize(box[2] - box[0], box[3] - box[1]);
    }

    /** Moves the children as one block so that their bounding box sits at (px, py) of this one. */
    public void layoutChildren(float px, float py) {
        float[] box = childBounds();
        float dx = (px - 0.5f) * getWidth() - (box[0] + px * (box[2] - box[0]));
        float dy = (py - 0.5f) * getHeight() - (box[1] + py * (box[3] - box[1]));
        for (Component c : getChildren()) {
            c.move(dx, dy);
        }
    }

    /** left, top, right, bottom of the children, relative to this component's centre. */
    private float[] childBounds() {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Component c : getChildren()) {
            box[0] = Math.min(box[0], c.getX(0));
            box[1] = Math.min(box[1], c.getY(0));
            box[2] = Math.max(box[2], c.getX(1));
            box[3] = Math.max(box[3], c.getY(1));
        }
        return getNbrChildren() == 0 ? new float[4] : box;
    }
}
