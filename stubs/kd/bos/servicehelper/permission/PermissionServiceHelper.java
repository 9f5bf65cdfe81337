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
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String viewType, boolean includeSub, String appId, String entity, String permItem) {
        java.util.List<Long> all = new java.util.ArrayList<>();
        java.util.Map<Long, Long> parents = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.host.Store.all("bos_org")) {
            all.add(org.getLong("id"));
            parents.put(org.getLong("id"), org.getLong("parent_id"));
        }
        java.util.Set<Long> granted = new java.util.HashSet<>();
        for (Grants.Grant g : Grants.all()) {
            if (g.covers(userId, appId, entity, permItem)) {
                if (g.orgId == null) {
                    granted.addAll(all);
                } else {
                    granted.add(g.orgId);
                }
            }
        }
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        for (Long id : all) {
            for (Long at = id; at != null && at != 0L; at = includeSub ? parents.get(at) : null) {
                if (granted.contains(at)) {
                    orgs.add(id);
                    break;
                }
            }
        }
        return new kd.bos.permission.api.HasPermOrgResult(orgs);
    }

    /**
     * As above, with the orgs under a granted org when includeSub; hasAllOrgPerm when a grant covers the
     * user in every org.
     */
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String permItem, boolean includeSub) {
        boolean allOrgs = false;
        for (Grants.Grant g : Grants.all()) {
            allOrgs |= g.orgId == null && g.covers(userId, appId, entity, permItem);
        }
        return new kd.bos.permission.api.HasPermOrgResult(getAllPermOrgs(userId, viewType, includeSub, appId, entity, permItem).getHasPermOrgs(), allOrgs);
    }
}
