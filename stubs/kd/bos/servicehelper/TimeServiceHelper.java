// Stand-in for the platform's time service: the host clock.
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.Clock;

public class TimeServiceHelper {
    public static Date now() {
        return new Date(Clock.now());
    }
}
