/*
 * Stand-in for the maker's UI component library: a component whose children are particles. With
 * a rate, each onUpdate steps every particle once per elapsed 1/rate second.
 */
package com.sonyericsson.uicomponents;

public class ParticleSystem extends Component {
    /** At most this many steps are caught up in one update. */
    private static final int MAX_STEPS = 30;

    private final int mUpdatesPerSecond;
    private long mLastUpdate = -1;

    public ParticleSystem() {
        this(0);
    }

    public ParticleSystem(int updatesPerSecond) {
        mUpdatesPerSecond = updatesPerSecond;
    }

    public boolean onUpdate(long now) {
        int steps = 1;
        if (mUpdatesPerSecond > 0 && mLastUpdate >= 0) {
            long step = 1000L / mUpdatesPerSecond;
            steps = (int)Math.min(MAX_STEPS, (now - mLastUpdate) / step);
            mLastUpdate = steps == MAX_STEPS ? now : mLastUpdate + steps * step;
        } else {
            mLastUpdate = now;
        }
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i < getNbrChildren(); i++) {
                getChild(i).update(now);
            }
        }
        return true;
    }

    @Override
    public Particle getChild(int index) {
        return (Particle)super.getChild(index);
    }
}
