/*
 * Both helpers read shared Robolectric state: unity() reads the log captured under the Unity tag,
 * and idleUntil runs the main looper.
 */
package com.prinotra.task2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the app told Unity, and waiting for work that other threads post to the main looper. */
public final class Harness {
    private static final String PREFIX = "_Platform Plugins.onResult";

    /** Each message to Unity as name(param), in order. */
    public static List<String> unity() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            sent.add(item.msg.substring(PREFIX.length()));
        return sent;
    }

    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // On timeout the failure lists every message Unity got.
            assertTrue("timed out; Unity got " + unity(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets background threads run before the looper is idled again.
            Thread.sleep(10);
        }
    }
}
