/*
 * Drives the paused Robolectric main looper so callbacks posted to it run while the test thread
 * waits on a condition.
 */
package com.alnolia.mtm2018;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper, where Volley delivers the server's answers. */
class MainLooper {

    /** Idles the main looper in short steps until done holds, for at most ten seconds. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so a condition that pending work already meets
        // returns true without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }
}
