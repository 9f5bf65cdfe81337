// Stand-in for the platform's base data service: the control strategy of a base data entity in an org,
// read from the strategies kept in the store (bos_ctrlstrategy: entity, org, ctrlstrategy; a row without
// org holds for every org).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** The control strategy of the entity in the org (the org's own row first), or null when none is kept. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        QFilter f = new QFilter("entity", "=", entity);
        DynamicObject own = QueryServiceHelper.queryOne("bos_ctrlstrategy", "ctrlstrategy",
            new QFilter[] {f, new QFilter("org", "=", Long.parseLong(orgId))});
        if (own != null) {
            return own.getString("ctrlstrategy");
        }
        DynamicObject all = QueryServiceHelper.queryOne("bos_ctrlstrategy", "ctrlstrategy", new QFilter[] {f, QFilter.isNull("org")});
        return all == null ? null : all.getString("ctrlstrategy");
    }
}
