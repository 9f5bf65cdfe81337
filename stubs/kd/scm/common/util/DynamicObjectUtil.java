// Stand-in for the SCM common module's data object helpers: select lists built from an entity's schema and
// a data object turned into a map as a query would return it.
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Schema;

public class DynamicObjectUtil {
    /** The object's plain fields by name: basedata as their id (0 when empty), entries left out. */
    public static Map<String, Object> object2MapByQuery(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty p : obj.getDataEntityType().getDynamicProperties()) {
            if (p.isEntry() || p.isCollection()) {
                continue;
            }
            map.put(p.getName(), p.isBasedata() ? obj.refId(p) : obj.get(p.getName()));
        }
        return map;
    }

    /** The header fields of an entity, comma separated ("id" first); withRef adds the ids of basedata as "x.id". */
    public static String getSelectfields(String entity, boolean withRef) {
        return fields(Schema.get(entity), null, withRef);
    }

    /** The select list with the fields of one entry of the entity appended as "entry.field". */
    public static String getEntrySelectfields(String select, String entity, String entryKey, boolean withRef) {
        DynamicProperty entry = Schema.get(entity).getProperty(entryKey);
        if (entry == null || !entry.isEntry()) {
            return select;
        }
        String fields = fields(entry.getItemType(), entry.getName(), withRef);
        return select == null || select.isEmpty() ? fields : select + "," + fields;
    }

    private static String fields(DynamicObjectType type, String prefix, boolean withRef) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p.isEntry() || p.isCollection()) {
                continue;
            }
            String name = prefix == null ? p.getName() : prefix + "." + p.getName();
            sb.append(sb.length() == 0 ? "" : ",").append(withRef && p.isBasedata() ? name + ".id" : name);
        }
        return sb.toString();
    }

    /** The id of the basedata value under the key (0 when empty). */
    public static long getDynamicObjectPk(DynamicObject obj, String key) {
        DynamicObject value = obj.getDynamicObject(key);
        return value == null ? 0L : DynamicObject.toLong(value.getPkValue());
    }
}
