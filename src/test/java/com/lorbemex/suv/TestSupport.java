package com.lorbemex.suv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared waits for tests: the main looper is paused, and background threads post to it. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper in 50 ms steps, letting background threads work, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper and the background threads for about the given time. */
    public static void idleFor(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Deletes a folder the app writes outside Robolectric's sandbox (the device cache's fixed path). */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
