// Part of the stand-in host: the permission grants the host records (user, org or all orgs, app, entity, item).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Grants {
    public static final class Grant {
        public final long userId;
        public final Long orgId;
        public final String appId;
        public final String entity;
        public final String permItem;

        Grant(long userId, Long orgId, String appId, String entity, String permItem) {
            this.userId = userId;
            this.orgId = orgId;
            this.appId = appId;
            this.entity = entity;
            this.permItem = permItem;
        }

        public boolean covers(long user, String app, String entityNumber, String item) {
            return userId == user && appId.equals(app) && entity.equals(entityNumber) && permItem.equals(item);
        }
    }

    private static final List<Grant> GRANTS = new ArrayList<>();

    private Grants() {
    }

    /** orgId null: the grant holds in every org. */
    public static void add(long userId, Long orgId, String appId, String entity, String permItem) {
        GRANTS.add(new Grant(userId, orgId, appId, entity, permItem));
    }

    public static List<Grant> all() {
        return GRANTS;
    }

    public static void clear() {
        GRANTS.clear();
    }
}
