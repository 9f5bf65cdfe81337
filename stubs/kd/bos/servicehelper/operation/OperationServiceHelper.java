// Stand-in for the platform's operation service: runs an operation on stored objects (see kd.bos.host.Operations).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(opKey, objs);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entity, pk);
            if (o != null) {
                objs.add(o);
            } else {
                missing.add(pk);
            }
        }
        OperationResult result = Operations.execute(opKey, objs.toArray(new DynamicObject[0]));
        // data that is no longer stored fails the operation, as on the platform
        if (!missing.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("The data " + missing + " of " + entity + " does not exist.");
        }
        return result;
    }
}
