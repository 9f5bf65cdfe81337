// Stand-in for the SCM common module's code-rule helper: numbers generated from the code rule of an
// entity kept in the store (entity bos_coderule: bizobject, prefix, seriallength, lastserial).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleUtil {
    /** The next number of the entity's code rule: prefix plus the serial zero-padded; null without a rule. */
    public static String getCodeRule(String entity) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id",
                new QFilter("bizobject", "=", entity).toArray());
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("lastserial") + 1;
        rule.set("lastserial", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        StringBuilder digits = new StringBuilder(String.valueOf(serial));
        while (digits.length() < rule.getInt("seriallength")) {
            digits.insert(0, '0');
        }
        return rule.getString("prefix") + digits;
    }
}
