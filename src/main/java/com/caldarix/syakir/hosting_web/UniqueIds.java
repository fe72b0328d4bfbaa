/*
 * Hands out increasing ints from one atomic counter, starting at 1. Concurrent callers never get
 * the same value unless it wraps.
 */
package com.caldarix.syakir.hosting_web;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids unique within the process, such as PendingIntent request codes. */
public class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger();

    private UniqueIds() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
