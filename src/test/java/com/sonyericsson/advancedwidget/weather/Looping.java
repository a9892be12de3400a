package com.sonyericsson.advancedwidget.weather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while background work (workers, the service stand-in) finishes. */
public final class Looping {
    private Looping() {
    }

    /**
     * Runs the looper until done, moving its clock 10 ms a round so that timed tasks go on as they
     * would while the app waits.
     */
    public static void until(BooleanSupplier done) {
        // The clocks are Robolectric's, so the time limit counts rounds of about 3 ms.
        for (int round = 0; !done.getAsBoolean(); round++) {
            if (round > 5000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper's clock on by ms in steps of 100 ms (a second for long runs), giving
     * background work time. System.currentTimeMillis() is not moved.
     */
    public static void advance(long ms) {
        long step = ms > 10000 ? 1000 : 100;
        for (long t = 0; t < ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
