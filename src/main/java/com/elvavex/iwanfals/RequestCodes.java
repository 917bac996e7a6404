/*
 * Hands out increasing int request codes from one process-wide atomic counter, so concurrent
 * callers never get the same code.
 */
package com.elvavex.iwanfals;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Every call gives a new code. The counter starts from the
 * clock, so codes of a new process do not repeat those of PendingIntents an earlier one left.
 */
public class RequestCodes {
    /**
     * The mask keeps the low 30 bits of the clock, so the first code is non-negative and about a
     * billion calls fit before the int overflows.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
