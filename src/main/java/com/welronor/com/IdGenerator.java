package com.welronor.com;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the app runs, so that the PendingIntents a screen
 * makes for different tracks are not taken for one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
