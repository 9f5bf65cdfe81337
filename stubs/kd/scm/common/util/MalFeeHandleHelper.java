// Stand-in for the SCM common module's mall fee cache helper: fee entries kept in an in-memory cache by key.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalFeeHandleHelper {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Map<String, Object> cache() {
        return CACHE;
    }

    public static void clearRedisCacheByGoodsKey(String goodsId) {
        CACHE.remove("goods_" + goodsId);
    }

    /** Drops the fees cached for a supplier (its freight scheme). */
    public static void clearRedisCacheBySupKey(String supplierId) {
        CACHE.remove("sup_" + supplierId);
    }

    /** Drops a surcharge scheme's cached fee. */
    public static void clearRedisCacheByExtFeeKey(String extFeeId) {
        CACHE.remove("extfee_" + extFeeId);
    }

    /** Caches the stored surcharge schemes (ent_surcharge) of the ids: supplier, project, cost, maxcost by id. */
    public static void updateCacheExtFee(Set<String> extFeeIds) {
        List<Long> ids = new ArrayList<>();
        for (String id : extFeeIds) {
            ids.add(Long.parseLong(id));
        }
        QFilter f = new QFilter("id", "in", ids);
        for (DynamicObject row : QueryServiceHelper.query("ent_surcharge",
                "id,supplier,project,cost,maxcost", f.toArray())) {
            Map<String, Object> fee = new HashMap<>();
            fee.put("supplier", row.getLong("supplier"));
            fee.put("project", row.getLong("project"));
            fee.put("cost", row.getBigDecimal("cost"));
            fee.put("maxcost", row.getBigDecimal("maxcost"));
            CACHE.put("extfee_" + row.getLong("id"), fee);
        }
    }
}
