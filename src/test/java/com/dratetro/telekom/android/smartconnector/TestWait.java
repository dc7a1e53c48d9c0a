package com.dratetro.telekom.android.smartconnector;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while replies from the stand-in servers arrive on other threads. */
public final class TestWait {
    public static boolean until(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /**
     * The SDK keeps its state in static fields, which outlive a test in the same JVM; a new app
     * process starts without it.
     */
    public static void freshProcess() {
        com.fendatro.smartconnect.SdkTestState.reset();
    }
}
