// Stand-in for the platform's licence service. No licence can be had here, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "No licence for the performance group " + groupNumber + ".");
    }
}
