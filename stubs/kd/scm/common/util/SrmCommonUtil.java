// Stand-in for the SCM common module's SRM helpers: the SRM parameters are system control parameters of
// app "srm" kept in the store (bos_sysctrlparam), and the goods categories a supplier may supply to an
// org are srm_suppliercategory records (supplier, org, category).
package kd.scm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmCommonUtil {
    /** The switches that SRM parameters keep (a switch not set is off). */
    private static final String[] SWITCHES = {"iscategoryctl"};

    /** The SRM parameters as switches by key. */
    public static Map<String, Boolean> getSrmParameter() {
        Map<String, Boolean> params = new HashMap<>();
        for (String key : SWITCHES) {
            params.put(key, Boolean.FALSE);
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_sysctrlparam", "key,value", new QFilter("app", "=", "srm").toArray())) {
            params.put(row.getString("key"), Boolean.parseBoolean(row.getString("value")));
        }
        return params;
    }

    /** The ids of the goods categories the supplier may supply to the org. */
    public static Set<Long> getGoodsCategoryBySupplier_Org(long supplierId, long orgId) {
        QFilter f = new QFilter("supplier", "=", supplierId).and(new QFilter("org", "=", orgId));
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("srm_suppliercategory", "category", f.toArray())) {
            ids.add(row.getLong("category"));
        }
        return ids;
    }

    /** The object's id as a long (0 for null). */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : DynamicObject.toLong(obj.getPkValue());
    }
}
