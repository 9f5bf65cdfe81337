// Stand-in for the SCM common module's org helpers: purchase orgs (bos_org.fispurchase) in which the host
// granted the signed-in user a permission.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Grants;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lists, in id order, the purchase orgs in which the current user holds a grant; a grant with no
 * org covers every purchase org.
 */
public class OrgUtil {
    public static List<Long> getUserHasAllPurPermissionOrgs() {
        long user = RequestContext.get().getCurrUserId();
        boolean allOrgs = false;
        List<Long> granted = new ArrayList<>();
        for (Grants.Grant g : Grants.all()) {
            if (g.userId == user) {
                allOrgs |= g.orgId == null;
                if (g.orgId != null) {
                    granted.add(g.orgId);
                }
            }
        }
        QFilter f = new QFilter("fispurchase", "=", Boolean.TRUE);
        if (!allOrgs) {
            f.and(new QFilter("id", "in", granted));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", f.toArray(), "id")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
