// Stand-in for the platform's time service: the host clock.
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.Clock;

public class TimeServiceHelper {
    public static Date now() {
        return new Date(Clock.now());
    }

    public static Date today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(now());
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
