// Part of the stand-in host: carries out the standard operations on the store. Any other operation key
// belongs to the plug-ins' own work, so it succeeds without data work.
package kd.bos.host;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    public static boolean isStandard(String opKey) {
        switch (opKey) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
            case "close":
                return true;
            default:
                return false;
        }
    }

    public static OperationResult execute(String opKey, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            switch (opKey) {
                case "save":
                    save(obj, null);
                    break;
                case "submit":
                    save(obj, "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    save(obj, "A");
                    break;
                case "audit":
                    save(obj, "C");
                    break;
                case "delete":
                    Store.delete(obj.getDataEntityType().getName(), obj.getPkValue());
                    break;
                default:
                    break;
            }
            // Each object is counted as succeeded with no validation run, unlike the platform's
            // operation service, which can fail objects and report why in the result.
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    private static String statusField(DynamicObjectType type) {
        return type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
    }

    private static void save(DynamicObject obj, String status) {
        DynamicObjectType type = obj.getDataEntityType();
        String field = statusField(type);
        if (field != null && (status != null || obj.getString(field).trim().isEmpty())) {
            obj.set(field, status == null ? "A" : status);
        }
        long user = RequestContext.get().getCurrUserId();
        if (type.getProperty("creator") != null && obj.getLong("creator_id") == 0L) {
            obj.set("creator", user);
        }
        if (type.getProperty("createtime") != null && obj.get("createtime") == null) {
            obj.set("createtime", new Date(Clock.now()));
        }
        if (type.getProperty("modifier") != null) {
            obj.set("modifier", user);
        }
        if (type.getProperty("modifytime") != null) {
            obj.set("modifytime", new Date(Clock.now()));
        }
        Store.save(obj);
    }
}
