// Stand-in for the SCM common module's data checks: duplicate values of a field among entry rows.
package kd.scm.common.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class ValidateDataUtil {
    /**
     * false, with a tip naming the two rows, when two rows hold the same value in the field (basedata by
     * id); empty values are not compared.
     */
    public static boolean EntryDuplicateValidate(IFormView view, DynamicObjectCollection rows, String field) {
        Map<Object, Integer> seen = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            Object v = rows.get(i).get(field);
            Object key = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            if (key == null || key.toString().trim().isEmpty()) {
                continue;
            }
            Integer first = seen.putIfAbsent(key, i + 1);
            if (first != null) {
                view.showTipNotification(MessageFormat.format("第{0}行与第{1}行数据重复，请修改。", first, i + 1));
                return false;
            }
        }
        return true;
    }
}
