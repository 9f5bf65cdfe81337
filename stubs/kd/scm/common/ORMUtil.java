// Stand-in for the SCM common module's ORM query helper: flat query rows from the stand-in store.
package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {
    /** The rows of the entity the filters select, with the fields named, in the given order. */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entity, selectFields, filters, orderBy);
    }
}
