package com.velnoVel;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so two PendingIntents never match
 * and keep each other's extras. The counter starts at a random value, so a code from an earlier
 * process is not met again.
 */
public final class RequestCodes
{
    private static final AtomicInteger counter = new AtomicInteger(new Random().nextInt(Integer.MAX_VALUE / 2));

    private RequestCodes() {}

    public static int next()
    {
        return counter.incrementAndGet();
    }
}
