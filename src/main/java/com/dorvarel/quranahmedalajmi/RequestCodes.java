/*
 * Hands out increasing request codes from one static atomic counter, so callers on different
 * threads never get the same value. The first call returns 101.
 */
package com.dorvarel.quranahmedalajmi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new request code for each PendingIntent, so that one never returns another's extras.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
