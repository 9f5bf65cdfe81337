// Stand-in for the platform's save service: writes data objects into the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.save(objs[i]);
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] arr = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            arr[i] = (DynamicObject) objs[i];
        }
        return save(arr);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
