// Stand-in for the SCM common module's mall fee cache helper: fee entries kept in an in-memory cache by key.
package kd.scm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MalFeeHandleHelper {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Map<String, Object> cache() {
        return CACHE;
    }

    public static void clearRedisCacheByGoodsKey(String goodsId) {
        CACHE.remove("goods_" + goodsId);
    }
}
