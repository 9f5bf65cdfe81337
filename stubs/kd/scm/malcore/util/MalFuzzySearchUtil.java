// Stand-in for the mall core module's fuzzy search helper: keeps one found row per number.
package kd.scm.malcore.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MalFuzzySearchUtil {
    /** Removes the rows (maps with "number") whose number an earlier row already has. */
    public static void queryDataDuplicatesRemoveByNumber(List<Object> queryData) {
        Set<Object> numbers = new HashSet<>();
        for (Iterator<Object> it = queryData.iterator(); it.hasNext();) {
            Object row = it.next();
            if (row instanceof Map && !numbers.add(((Map<?, ?>) row).get("number"))) {
                it.remove();
            }
        }
    }
}
