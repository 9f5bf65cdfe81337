// Part of the stand-in host: the clock behind TimeServiceHelper, strictly increasing so that records
// saved one after another have distinct times.
package kd.bos.host;

import java.util.concurrent.atomic.AtomicLong;

public final class Clock {
    private static final AtomicLong LAST = new AtomicLong();

    private Clock() {
    }

    public static long now() {
        return LAST.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
    }
}
