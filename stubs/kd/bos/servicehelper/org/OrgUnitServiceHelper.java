// Stand-in for the platform's org unit service: the root org is the stored bos_org without a parent.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null, "id")) {
            if (org.getLong("parent") == 0L) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
