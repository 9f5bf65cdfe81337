// Stand-in for the SCM common module's business partner helpers: the signed-in user's business partners
// (bos_bizpartneruser) and their suppliers (bd_supplier), read from the store.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** Ids of the suppliers of the signed-in user's business partners, as a list the caller may extend. */
    public static ArrayList<Long> getSupplierByBizPartner() {
        return new ArrayList<>(getSupplierByUserOfBizPartner());
    }

    /** The suppliers of the signed-in user's business partners as rows (id, number, name, mallstatus, bizpartner). */
    public static DynamicObjectCollection getSupplierCollByBizPartner() {
        QFilter f = new QFilter("bizpartner", "in", getBizPartnerId());
        return QueryServiceHelper.query("bd_supplier", "id,number,name,mallstatus,bizpartner", f.toArray(), "id");
    }

    /** The user's business partner links as rows (bizpartner). */
    public static DynamicObjectCollection getBizPartners() {
        QFilter f = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query("bos_bizpartneruser", "bizpartner", f.toArray(), "id");
    }

    /** The user's partners' suppliers that are in the mall (mallstatus "B") as rows (id, number, name, bizpartner). */
    public static DynamicObjectCollection getMalSupplierCollByBizPartner() {
        QFilter f = new QFilter("bizpartner", "in", getBizPartnerId()).and("mallstatus", "=", "B");
        return QueryServiceHelper.query("bd_supplier", "id,number,name,bizpartner", f.toArray(), "id");
    }

    /** Whether one of the user's partners' suppliers has entered the mall (mallstatus "B"). */
    public static boolean haveEnterMall() {
        return !getMalSupplierCollByBizPartner().isEmpty();
    }

    /** The filter limiting data to the user's business partners (field bizpartner). */
    public static QFilter assembleQFilterBizPartner() {
        return new QFilter("bizpartner", "in", getBizPartnerId());
    }

    /** The business partner of a supplier. */
    public static Long getBizPartnerBySupplier(Long supplierId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter("id", "=", supplierId).toArray());
        return row == null ? null : row.getLong("bizpartner");
    }

    /** Whether one of the user's partners' suppliers has an entry request ("ent_suprequest") awaiting approval (cfmstatus "A") or approved ("B"). */
    public static boolean haveEnterMallRequest() {
        QFilter f = new QFilter("supplier", "in", getSupplierByUserOfBizPartner()).and("cfmstatus", "in", Arrays.asList("A", "B"));
        return QueryServiceHelper.exists("ent_suprequest", f.toArray());
    }

    /**
     * Whether one of the user's partners' suppliers may still request to enter the mall: its mallstatus is
     * empty or "A" (not entered, frozen or terminated).
     */
    public static boolean allowRequestMall() {
        for (DynamicObject sup : getSupplierCollByBizPartner()) {
            String status = sup.getString("mallstatus");
            if (status == null || status.trim().isEmpty() || "A".equals(status)) {
                return true;
            }
        }
        return false;
    }
}
