// Part of the stand-in host: the in-memory database. One table per schema table, rows kept as plain maps
// (basedata as ids, entries as lists of row maps under the entry's stored name) under generated long ids.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public final class Store {
    /** A basedata value not loaded yet. */
    public static final class Ref {
        public final long id;

        public Ref(long id) {
            this.id = id;
        }
    }

    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> TABLES = new HashMap<>();
    /** Ids start beyond the int range, as the platform's long ids do (so they stay longs when read back from JSON). */
    private static final AtomicLong IDS = new AtomicLong(3000000000L);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Schema.table(entity), t -> new LinkedHashMap<>());
    }

    public static synchronized List<DynamicObject> all(String entity) {
        EntityType type = Schema.get(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            list.add(materialize(type, raw));
        }
        return list;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> raw = table(entity).get(DynamicObject.toLong(pk));
        return raw == null ? null : materialize(Schema.get(entity), raw);
    }

    public static DynamicObject loadRef(String entity, long id) {
        return entity == null || id == 0L ? null : load(entity, id);
    }

    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        Map<String, Object> raw = table(entity).computeIfAbsent(obj.getLong("id"), k -> new HashMap<>());
        write(obj.getDataEntityType(), obj, raw);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(DynamicObject.toLong(pk)) != null;
    }

    /** A copy of the object as a new one: same values, no ids. */
    public static synchronized DynamicObject copy(DynamicObject obj) {
        Map<String, Object> raw = new HashMap<>();
        write(obj.getDataEntityType(), obj, raw, false);
        return materialize(obj.getDataEntityType(), raw);
    }

    private static void write(DynamicObjectType type, DynamicObject obj, Map<String, Object> raw) {
        write(type, obj, raw, true);
    }

    @SuppressWarnings("unchecked")
    private static void write(DynamicObjectType type, DynamicObject obj, Map<String, Object> raw, boolean keepIds) {
        for (DynamicProperty p : type.getDynamicProperties()) {
            String k = p.getName();
            String col = p.isEntry() ? p.getItemType().getAlias() : k;
            // a stored row holds every column: what was never set is written with its default
            if (!obj.hasRawValue(k) && raw.containsKey(col) || !keepIds && "id".equals(k)) {
                continue;
            }
            if (p.isBasedata()) {
                long id = obj.refId(p);
                raw.put(k, id == 0L ? null : id);
            } else if ("mulbasedata".equals(p.getKind())) {
                List<Long> ids = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(k)) {
                    ids.add(row.getLong("fbasedataid_id"));
                }
                raw.put(k, ids);
            } else if (p.isEntry()) {
                Map<Long, Map<String, Object>> old = new HashMap<>();
                Object prev = raw.get(col);
                if (prev instanceof List) {
                    for (Map<String, Object> r : (List<Map<String, Object>>) prev) {
                        old.put(DynamicObject.toLong(r.get("id")), r);
                    }
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(k)) {
                    if (keepIds && row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                    Map<String, Object> r = keepIds ? old.getOrDefault(row.getLong("id"), new HashMap<>()) : new HashMap<>();
                    write(p.getItemType(), row, r, keepIds);
                    rows.add(r);
                }
                raw.put(col, rows);
            } else {
                Object v = obj.get(k);
                raw.put(k, v instanceof BigDecimal ? ((BigDecimal) v).setScale(10, RoundingMode.HALF_UP) : v);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject materialize(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getDynamicProperties()) {
            String k = p.getName();
            String col = p.isEntry() ? p.getItemType().getAlias() : k;
            if (!raw.containsKey(col)) {
                continue;
            }
            Object v = raw.get(col);
            if (p.isEntry()) {
                DynamicObjectCollection c = obj.getDynamicObjectCollection(k);
                for (Map<String, Object> r : (List<Map<String, Object>>) v) {
                    c.add(materialize(p.getItemType(), r));
                }
            } else if ("mulbasedata".equals(p.getKind())) {
                obj.set(k, new ArrayList<>((List<Long>) v));
            } else if (v instanceof Date) {
                obj.set(k, new Date(((Date) v).getTime()));
            } else {
                obj.set(k, v);
            }
        }
        return obj;
    }
}
