// Stand-in for the platform's ORM entry: queries the stand-in store into a data set.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Schema;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Schema.get(entity));
    }

    /** Gives the object a new id from the store's id sequence. */
    public void setPrimaryKey(DynamicObject obj) {
        obj.set("id", Store.newId());
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Query.query(entityName, selectFields, filters, orderBys, -1));
    }
}
