// Stand-in for the platform's permission service: answers from the grants the host records (kd.bos.host.Grants).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Grants;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        for (Grants.Grant g : Grants.all()) {
            if (g.covers(userId, appId, entity, permItem)) {
                return true;
            }
        }
        return false;
    }

    /** 1 when a grant covers the user in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        for (Grants.Grant g : Grants.all()) {
            if (g.covers(userId, appId, entity, permItem) && (g.orgId == null || g.orgId.equals(orgId))) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The orgs (bos_org) in which a grant covers the user; a grant for every org gives all orgs, and with
     * includeSub the orgs under a granted org (by parent) are included. The view type is not kept here.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, boolean includeSub, String appId, String entity, String permItem) {
        List<Long> all = new ArrayList<>();
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject org : Store.all("bos_org")) {
            all.add(org.getLong("id"));
            parents.put(org.getLong("id"), org.getLong("parent_id"));
        }
        Set<Long> granted = new HashSet<>();
        for (Grants.Grant g : Grants.all()) {
            if (g.covers(userId, appId, entity, permItem)) {
                if (g.orgId == null) {
                    granted.addAll(all);
                } else {
                    granted.add(g.orgId);
                }
            }
        }
        List<Long> orgs = new ArrayList<>();
        for (Long id : all) {
            for (Long at = id; at != null && at != 0L; at = includeSub ? parents.get(at) : null) {
                if (granted.contains(at)) {
                    orgs.add(id);
                    break;
                }
            }
        }
        return new HasPermOrgResult(orgs);
    }

    /**
     * As above, with the orgs under a granted org when includeSub; hasAllOrgPerm when a grant covers the
     * user in every org.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String permItem, boolean includeSub) {
        boolean allOrgs = false;
        for (Grants.Grant g : Grants.all()) {
            allOrgs |= g.orgId == null && g.covers(userId, appId, entity, permItem);
        }
        return new HasPermOrgResult(getAllPermOrgs(userId, viewType, includeSub, appId, entity, permItem).getHasPermOrgs(), allOrgs);
    }
}
