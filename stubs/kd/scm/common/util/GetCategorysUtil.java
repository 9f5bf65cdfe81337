// Stand-in for the SCM common module's goods category helper: walks the goods classes (mdr_goodsclass) of
// a source's standard in the stand-in store.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;

public class GetCategorysUtil {
    /**
     * The ids of the classes of the given level that lie under (or are) one of the given nodes, in the
     * standard of the source. Node "0" stands for the top of the tree, above every first-level class.
     */
    public static ArrayList<String> getAllLeafNodeByLevel(List<String> nodeIds, String source, int level) {
        String standard = EcApiUtil.getStandard(source);
        QFilter f = new QFilter("standard", "=", standard == null ? 0L : Long.valueOf(standard));
        Map<Long, Long> parents = new HashMap<>();
        List<DynamicObject> atLevel = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mdr_goodsclass", "id,parent.id,level", f.toArray(), "number")) {
            parents.put(row.getLong("id"), row.getLong("parent.id"));
            if (row.getInt("level") == level) {
                atLevel.add(row);
            }
        }
        ArrayList<String> ids = new ArrayList<>();
        for (DynamicObject row : atLevel) {
            Long node = row.getLong("id");
            // climbs from the class to the top (0), stopping at the first given node
            while (node != null) {
                if (nodeIds.contains(String.valueOf(node))) {
                    ids.add(row.getString("id"));
                    break;
                }
                node = node == 0L ? null : parents.getOrDefault(node, 0L);
            }
        }
        return ids;
    }
}
