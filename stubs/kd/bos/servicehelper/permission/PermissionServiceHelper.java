// Stand-in for the platform's permission service: answers from the grants the host records (kd.bos.host.Grants).
package kd.bos.servicehelper.permission;

import kd.bos.host.Grants;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        for (Grants.Grant g : Grants.all()) {
            if (g.covers(userId, appId, entity, permItem)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        for (Grants.Grant g : Grants.all()) {
            if (g.covers(userId, appId, entity, permItem) && (g.orgId == null || g.orgId.equals(orgId))) {
                return true;
            }
        }
        return false;
    }
}
