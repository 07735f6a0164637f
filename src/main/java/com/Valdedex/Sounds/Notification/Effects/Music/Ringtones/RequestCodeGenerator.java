package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes, so PendingIntents that differ only in their
 * extras do not replace one another.
 */
public class RequestCodeGenerator {

    private static final AtomicInteger lastRequestCode = new AtomicInteger();

    public static int next() {
        return lastRequestCode.incrementAndGet();
    }
}
