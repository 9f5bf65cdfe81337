// Stand-in for the platform's serialization helpers: JSON through fastjson.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj instanceof DynamicObject ? plain((DynamicObject) obj) : obj, DATA_OBJECTS);
    }

    /** Data objects are written as a map of their plain values (basedata as ids, entries left out). */
    private static final ValueFilter DATA_OBJECTS = (owner, name, value) -> value instanceof DynamicObject ? plain((DynamicObject) value) : value;

    private static Map<String, Object> plain(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty p : obj.getDataEntityType().getDynamicProperties()) {
            if (p.isCollection()) {
                continue;
            }
            map.put(p.getName(), p.isBasedata() ? obj.refId(p) : obj.get(p.getName()));
        }
        return map;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
