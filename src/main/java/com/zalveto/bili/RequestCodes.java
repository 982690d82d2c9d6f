package com.zalveto.bili;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that intents that differ
 * only in their extras do not replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * The next code: 1, 2, 3 and so on for the life of the process.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
