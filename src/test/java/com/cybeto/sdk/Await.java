/*
 * Test helper for code that finishes asynchronously: each condition reads state that background
 * threads or main-looper callbacks set, and is polled until it holds.
 */
package com.cybeto.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds; fails after 15 seconds.
 */
public final class Await {

    private Await() {
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one already true returns without idling
        // or sleeping.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
