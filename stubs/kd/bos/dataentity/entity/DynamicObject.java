// Stand-in for the platform's data object: values typed by the schema, read and written by key, key_id,
// dotted path or property index; basedata values are loaded from the stand-in store when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private DataEntityState dataEntityState;

    /** An object of no type, a placeholder until one is assigned. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState(type);
        }
        return dataEntityState;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(int index) {
        return get(type.getDynamicProperties().get(index).getName());
    }

    public Object get(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return read(p);
        }
        String k = key.toLowerCase(Locale.ROOT);
        if (k.endsWith("_id")) {
            p = type.getProperty(k.substring(0, k.length() - 3));
            if (p != null && p.isBasedata()) {
                return refId(p);
            }
        }
        int dot = k.indexOf('.');
        if (dot > 0 && type.getProperty(k.substring(0, dot)) != null) {
            Object head = get(k.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(k.substring(dot + 1));
            }
            return null;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
    }

    /** The id of a basedata value without loading it (0 when empty). */
    public long refId(DynamicProperty p) {
        Object v = values.get(p.getName());
        if (v instanceof Store.Ref) {
            return ((Store.Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return 0L;
    }

    private Object read(DynamicProperty p) {
        String k = p.getName();
        Object v = values.get(k);
        if (v instanceof Store.Ref) {
            DynamicObject loaded = Store.loadRef(p.getRefEntity(), ((Store.Ref) v).id);
            if (loaded != null) {
                values.put(k, loaded);
            }
            return loaded;
        }
        if (v == null && !values.containsKey(k)) {
            v = defaultValue(p);
            if (p.isCollection()) {
                values.put(k, v);
            }
        }
        return v;
    }

    private Object defaultValue(DynamicProperty p) {
        switch (p.getKind()) {
            case "text":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
            case "subentry":
            case "mulbasedata":
                return new DynamicObjectCollection(p.getItemType(), this);
            default:
                return null;
        }
    }

    public void set(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (p == null) {
            String k = key.toLowerCase(Locale.ROOT);
            if (k.endsWith("_id")) {
                p = type.getProperty(k.substring(0, k.length() - 3));
            }
            if (p == null || !p.isBasedata()) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
            }
        }
        values.put(p.getName(), convert(p, value));
    }

    private Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            // a decimal field holds no null: clearing it gives zero
            return p.isCollection() ? new DynamicObjectCollection(p.getItemType(), this) : "decimal".equals(p.getKind()) ? BigDecimal.ZERO : null;
        }
        switch (p.getKind()) {
            case "text":
                return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
            case "decimal":
                return toDecimal(v);
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case "long":
                return toLong(v);
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
                return v instanceof Date ? v : new Date(toLong(v));
            case "basedata":
                if (v instanceof DynamicObject) {
                    return v;
                }
                long id = toLong(v);
                return id == 0L ? null : new Store.Ref(id);
            case "entry":
            case "subentry":
            case "mulbasedata":
                return collection(p, v);
            default:
                return v;
        }
    }

    private DynamicObjectCollection collection(DynamicProperty p, Object v) {
        DynamicObjectCollection c = new DynamicObjectCollection(p.getItemType(), this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                } else {
                    c.addNew().set("fbasedataid", o);
                }
            }
        } else if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                c.addNew().set("fbasedataid", o);
            }
        }
        return c;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : (v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString());
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? BigDecimal.ZERO : toDecimal(v);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    /** A text value (also by dotted path) as multilingual text. */
    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return new LocaleString(v == null ? "" : v.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public boolean hasRawValue(String key) {
        return values.containsKey(key.toLowerCase(Locale.ROOT));
    }

    public EntityType getEntityType() {
        return (EntityType) type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (DynamicProperty p : type.getDynamicProperties()) {
            Object v = values.get(p.getName());
            if (v == null) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Store.Ref) {
                v = ((Store.Ref) v).id;
            }
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(p.getName()).append('=').append(v);
        }
        return sb.append('}').toString();
    }
}
