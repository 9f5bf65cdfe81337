// Stand-in for the SCM common module's business partner helpers: the signed-in user's business partners
// (bos_bizpartneruser) and their suppliers (bd_supplier), read from the store.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {
    /** Ids of the business partners the signed-in user belongs to. */
    public static List<Long> getBizPartnerId() {
        List<Long> ids = new ArrayList<>();
        QFilter f = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner", f.toArray(), "id")) {
            if (!ids.contains(row.getLong("bizpartner"))) {
                ids.add(row.getLong("bizpartner"));
            }
        }
        return ids;
    }

    /** Ids of the suppliers of the signed-in user's business partners. */
    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Long> ids = new ArrayList<>();
        QFilter f = new QFilter("bizpartner", "in", getBizPartnerId());
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id", f.toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The business partner of a supplier. */
    public static Long getBizPartnerBySupplier(Long supplierId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter("id", "=", supplierId).toArray());
        return row == null ? null : row.getLong("bizpartner");
    }
}
