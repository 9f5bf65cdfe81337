// Part of the stand-in host: evaluates query filters over the store's rows (dotted paths through basedata,
// multi-basedata and entries) and builds the flat rows a query returns.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern FUNCTION = Pattern.compile("^\\s*\\w+\\s*\\((.*)\\)\\s*$");

    /** A header row with the entry rows that a flat query row stands on. */
    private static final class Ctx {
        final DynamicObject head;
        final Map<String, DynamicObject> bound;

        Ctx(DynamicObject head, Map<String, DynamicObject> bound) {
            this.head = head;
            this.bound = bound;
        }
    }

    private Query() {
    }

    /** The stored objects of the entity that the filters select, ordered and cut to top (top < 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Ctx> rows = new ArrayList<>();
        // Filters are evaluated in memory against every stored object of the entity, whereas the
        // platform's ORM turns them into SQL run on the database.
        for (DynamicObject o : Store.all(entity)) {
            Ctx c = new Ctx(o, Collections.emptyMap());
            if (matches(c, filters)) {
                rows.add(c);
            }
        }
        sort(rows, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (Ctx c : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(c.head);
        }
        return out;
    }

    /** Flat rows named as selected ("a.b", "a.b alias"), one per entry row when entry fields are selected. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return query(entity, select, filters, orderBy, top, false);
    }

    /**
     * The rows a list shows: its columns (with the ids of the header and of the entry rows listed),
     * basedata as loaded objects, one row per entry row when entry fields are listed.
     */
    public static List<DynamicObject> listRows(String entity, List<String> columns, QFilter[] filters, String orderBy) {
        EntityType type = Schema.get(entity);
        StringBuilder select = new StringBuilder("id");
        for (String c : columns) {
            String path = entryFieldPath(type, c);
            List<String> chain = entryChain(type, path);
            if (!chain.isEmpty() && select.indexOf(chain.get(0) + ".id") < 0) {
                select.append(',').append(chain.get(0)).append(".id");
            }
            select.append(',').append(path).append(path.equals(c) ? "" : " " + c);
        }
        return query(entity, select.toString(), filters, orderBy, -1, true);
    }

    /** A list column may name an entry field by its own key (as "prodpool.name"): the path through its entry. */
    private static String entryFieldPath(DynamicObjectType type, String column) {
        String first = column.toLowerCase(Locale.ROOT).split("\\.")[0];
        if (type.getProperty(first) == null) {
            for (DynamicProperty p : type.getDynamicProperties()) {
                if (p.isEntry() && p.getItemType().getProperty(first) != null) {
                    return p.getName() + "." + column;
                }
            }
        }
        return column;
    }

    private static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top, boolean objects) {
        EntityType type = Schema.get(entity);
        List<String[]> items = new ArrayList<>();
        List<String> chain = new ArrayList<>();
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            String path = parts[0];
            String alias = parts.length > 1 ? parts[parts.length - 1] : path;
            items.add(new String[] {path, alias});
            List<String> c = entryChain(type, path);
            if (c.size() > chain.size()) {
                chain = c;
            }
        }
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            for (Ctx c : expand(o, o, chain, 0, new HashMap<>())) {
                if (matches(c, filters)) {
                    rows.add(c);
                }
            }
        }
        sort(rows, orderBy);
        EntityType rowType = new EntityType(entity, null);
        for (String[] it : items) {
            rowType.addProperty(it[1], "raw", null, null);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Ctx c : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject r = new DynamicObject(rowType);
            for (String[] it : items) {
                List<Object> v = objects ? resolveObjects(c.head, it[0], c.bound) : resolve(c.head, it[0], c.bound);
                Object value = v.isEmpty() ? null : v.get(0);
                if (value == null && !objects && isBasedataPath(type, it[0])) {
                    value = 0L;
                }
                r.set(it[1], value);
            }
            out.add(r);
        }
        return out;
    }

    /** As resolve, but a path ending at a basedata field gives the loaded object. */
    private static List<Object> resolveObjects(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        if (!isBasedataPath(obj.getDataEntityType(), path) || path.endsWith(".id")) {
            return resolve(obj, path, bound);
        }
        String[] segs = path.toLowerCase(Locale.ROOT).split("\\.");
        List<DynamicObject> holders = Collections.singletonList(obj);
        for (int i = 0; i < segs.length - 1; i++) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject h : holders) {
                DynamicProperty p = h == null ? null : h.getDataEntityType().getProperty(segs[i]);
                if (p != null && p.isEntry()) {
                    next.addAll(bound.containsKey(p.getName()) ? Collections.singletonList(bound.get(p.getName())) : h.getDynamicObjectCollection(p.getName()));
                } else if (p != null) {
                    next.add((DynamicObject) h.get(p.getName()));
                }
            }
            holders = next;
        }
        List<Object> out = new ArrayList<>();
        for (DynamicObject h : holders) {
            out.add(h == null ? null : h.get(segs[segs.length - 1]));
        }
        return out;
    }

    private static boolean isBasedataPath(DynamicObjectType type, String path) {
        DynamicObjectType t = type;
        DynamicProperty p = null;
        for (String seg : path.toLowerCase(Locale.ROOT).split("\\.")) {
            if (t == null) {
                return false;
            }
            p = t.getProperty(seg);
            if (p == null) {
                return seg.equals("id") || seg.endsWith("_id");
            }
            t = p.isEntry() || "mulbasedata".equals(p.getKind()) ? p.getItemType() : p.isBasedata() && p.getRefEntity() != null ? Schema.get(p.getRefEntity()) : null;
        }
        return p != null && (p.isBasedata() || "id".equals(p.getName()));
    }

    private static List<String> entryChain(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType t = type;
        for (String seg : path.toLowerCase(Locale.ROOT).split("\\.")) {
            DynamicProperty p = t.getProperty(seg);
            if (p == null || !p.isEntry()) {
                break;
            }
            chain.add(p.getName());
            t = p.getItemType();
        }
        return chain;
    }

    private static List<Ctx> expand(DynamicObject head, DynamicObject at, List<String> chain, int i, Map<String, DynamicObject> bound) {
        if (i >= chain.size()) {
            return Collections.singletonList(new Ctx(head, new HashMap<>(bound)));
        }
        DynamicObjectCollection rows = at.getDynamicObjectCollection(chain.get(i));
        if (rows.isEmpty()) {
            return Collections.singletonList(new Ctx(head, new HashMap<>(bound)));
        }
        List<Ctx> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            bound.put(chain.get(i), row);
            out.addAll(expand(head, row, chain, i + 1, bound));
            bound.remove(chain.get(i));
        }
        return out;
    }

    private static boolean matches(Ctx c, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(c.head, c.bound, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the object satisfies the filter (entries: any row). */
    public static boolean test(DynamicObject obj, QFilter f) {
        return test(obj, Collections.emptyMap(), f);
    }

    private static boolean test(DynamicObject obj, Map<String, DynamicObject> bound, QFilter f) {
        boolean r = leaf(obj, bound, f);
        for (Object[] nest : f.getNests()) {
            boolean n = test(obj, bound, (QFilter) nest[1]);
            r = "and".equals(nest[0]) ? r && n : r || n;
        }
        return r;
    }

    private static boolean leaf(DynamicObject obj, Map<String, DynamicObject> bound, QFilter f) {
        String prop = f.getProperty().trim();
        Matcher m = FUNCTION.matcher(prop);
        if (m.matches()) {
            prop = m.group(1).trim();
        }
        List<Object> values = prop.matches("-?\\d+") ? Collections.singletonList(prop) : resolve(obj, prop, bound);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (compare(v, f.getCP(), f.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** The values a dotted path reaches from the object; entries not bound fan out over their rows. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        resolve(obj, path.trim().toLowerCase(Locale.ROOT).split("\\."), 0, bound, out);
        return out;
    }

    private static void resolve(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        DynamicObjectType type = obj.getDataEntityType();
        DynamicProperty p = type.getProperty(seg);
        if (p == null && seg.endsWith("_id") && last) {
            DynamicProperty b = type.getProperty(seg.substring(0, seg.length() - 3));
            if (b != null && b.isBasedata()) {
                long id = obj.refId(b);
                out.add(id == 0L ? null : id);
                return;
            }
        }
        if (p == null) {
            if ("fbasedataid".equals(type.getDynamicProperties().size() > 1 ? type.getDynamicProperties().get(1).getName() : "")) {
                resolve(obj.getDynamicObject("fbasedataid"), segs, i, Collections.emptyMap(), out);
                return;
            }
            if (type.getProperty(String.join(".", Arrays.copyOfRange(segs, i, segs.length))) != null) {
                out.add(obj.get(String.join(".", Arrays.copyOfRange(segs, i, segs.length))));
                return;
            }
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + String.join(".", segs));
        }
        if (p.isEntry() || "mulbasedata".equals(p.getKind())) {
            List<DynamicObject> rows = bound.containsKey(p.getName()) ? Collections.singletonList(bound.get(p.getName()))
                : obj.getDynamicObjectCollection(p.getName());
            if (last) {
                if ("mulbasedata".equals(p.getKind())) {
                    for (DynamicObject row : rows) {
                        out.add(row.getLong("fbasedataid_id"));
                    }
                } else {
                    out.addAll(rows);
                }
            } else {
                for (DynamicObject row : rows) {
                    resolve(row, segs, i + 1, bound, out);
                }
            }
            if (rows.isEmpty() && !last) {
                out.add(null);
            }
            return;
        }
        if (p.isBasedata()) {
            long id = obj.refId(p);
            if (last || (i + 1 == segs.length - 1 && "id".equals(segs[i + 1]))) {
                out.add(id == 0L ? null : id);
            } else {
                resolve((DynamicObject) obj.get(p.getName()), segs, i + 1, Collections.emptyMap(), out);
            }
            return;
        }
        if (!last) {
            throw new IllegalArgumentException("Property " + seg + " of " + type.getName() + " has no fields");
        }
        out.add(obj.get(p.getName()));
    }

    private static void sort(List<Ctx> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Ctx> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Ctx> c = (a, b) -> compareValues(first(a, w[0]), first(b, w[0]));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Object first(Ctx c, String path) {
        List<Object> v = resolve(c.head, path, c.bound);
        return v.isEmpty() ? null : v.get(0);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public static int compareValues(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isNull(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static Collection<?> many(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            return l;
        }
        return Collections.singletonList(value);
    }

    private static boolean compare(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
                // an empty basedata value is id 0, as the platform stores it
                return isNull(v) && isNull(value) || v == null && value instanceof Number && new BigDecimal(value.toString()).signum() == 0
                    || !isNull(v) && value != null && compareValues(v, value) == 0;
            case "!=":
            case "<>":
                return !compare(v, "=", value);
            case ">":
                return !isNull(v) && compareValues(v, value) > 0;
            case ">=":
                return !isNull(v) && compareValues(v, value) >= 0;
            case "<":
                return !isNull(v) && compareValues(v, value) < 0;
            case "<=":
                return !isNull(v) && compareValues(v, value) <= 0;
            case "in":
                for (Object o : many(value)) {
                    if (compare(v, "=", o)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                return !compare(v, "in", value);
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            case "like":
            case "ftlike": {
                if (v == null || value == null) {
                    return false;
                }
                StringBuilder re = new StringBuilder();
                for (char ch : value.toString().toCharArray()) {
                    re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
                }
                return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v.toString()).matches();
            }
            case "match":
                return v != null && value != null && v.toString().toLowerCase(Locale.ROOT).contains(value.toString().toLowerCase(Locale.ROOT));
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }
}
