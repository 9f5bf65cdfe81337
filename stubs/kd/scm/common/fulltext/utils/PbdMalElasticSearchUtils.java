// Stand-in for the SCM common module's mall search index: goods documents kept in memory, copied from
// the stored goods on each sync.
package kd.scm.common.fulltext.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PbdMalElasticSearchUtils {
    private static final Map<Long, DynamicObject> INDEX = new ConcurrentHashMap<>();

    /** Writes the stored goods of the entity into the index (removes those no longer stored). */
    public static void MalGoodsBatchSync(String entity, List<Long> goodsIds) {
        for (Long id : goodsIds) {
            DynamicObject goods = Store.load(entity, id);
            if (goods == null) {
                INDEX.remove(id);
            } else {
                INDEX.put(id, goods);
            }
        }
    }

    /** The indexed document of the goods, or null. */
    public static DynamicObject getIndexed(long goodsId) {
        return INDEX.get(goodsId);
    }
}
