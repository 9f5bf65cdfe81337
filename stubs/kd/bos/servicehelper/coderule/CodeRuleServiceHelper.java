// Stand-in for the platform's code rule service: the code rule of an entity is a bos_coderule record
// of the store (bizobject = the entity).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {
    /** The code rule that numbers the entity's objects, or null when the entity has none. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "id", new QFilter("bizobject", "=", entity).toArray());
        return rule == null ? null : new CodeRuleInfo(rule.getLong("id"), entity);
    }
}
