package com.beldavia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavia.stub.server.CourseServer;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the server stand-in, and waiting for replies that reach the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server stand-in on 127.0.0.1:80 once for the whole test JVM. */
    public static void startServer() {
        CourseServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
