// Stand-in for the SCM common module's parameter helper: system control parameters kept in the store
// (entity bos_sysctrlparam: app, key, value).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {
    public static String getSysCtrlParam(String appId, String key) {
        QFilter f = new QFilter("app", "=", appId).and(new QFilter("key", "=", key));
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysctrlparam", "value", f.toArray());
        return row == null ? null : row.getString("value");
    }
}
