// Part of the stand-in host: reads the schema files (schema/<entity>.json on the class path) into entity types.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.EntityType;

/**
 * One file per entity: {"name", "table" (defaults to the name), "fields": {key: type}, "controls": {key: kind}};
 * "base" names an entity whose file this one extends (a form over another form's entity); "list",
 * "operations" and "treefield" describe the entity's list form (see list()); "entryoperations" the form's
 * operations on its entries (see entryOperation()).
 * A type is text, decimal, integer, long, boolean, date, "basedata:entity", "mulbasedata:entity", or
 * {"entry": {fields}} / {"subentry": {fields}}, with "defaultrows" for the rows a new object's entry starts with.
 * Every entity and entry row has a long "id"; entry rows a "seq".
 */
public final class Schema {
    private static final Map<String, EntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> CONTROLS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    private Schema() {
    }

    public static boolean exists(String entity) {
        return TYPES.containsKey(entity) || Schema.class.getClassLoader().getResource(path(entity)) != null;
    }

    public static EntityType get(String entity) {
        EntityType t = TYPES.get(entity);
        if (t == null) {
            JSONObject json = read(entity);
            String base = json.getString("base");
            if (base != null) {
                JSONObject baseJson = read(base);
                baseJson.putAll(json);
                json = baseJson;
            }
            t = new EntityType(entity, json.getString("table") == null ? entity : json.getString("table"));
            fill(t, json.getJSONObject("fields"), false);
            Map<String, String> controls = new LinkedHashMap<>();
            JSONObject c = json.getJSONObject("controls");
            if (c != null) {
                c.forEach((k, v) -> controls.put(k.toLowerCase(), String.valueOf(v)));
            }
            CONTROLS.put(entity, controls);
            FILES.put(entity, json);
            TYPES.put(entity, t);
        }
        return t;
    }

    /** The control keys that the form's view holds besides its fields, with their kind. */
    public static Map<String, String> controls(String entity) {
        get(entity);
        return CONTROLS.get(entity);
    }

    /**
     * The list description of the entity's list form: "list" (column keys, dotted for entry and
     * basedata fields), "operations" (keys of the operation column), "treefield" (the field a tree
     * list groups by).
     */
    public static JSONObject list(String entity) {
        get(entity);
        return FILES.get(entity);
    }

    /**
     * What an operation of the form does to one of its entries, from "entryoperations" ({key:
     * "newentry:entry" or "deleteentry:entry"}): the kind and the entry, or null.
     */
    public static String[] entryOperation(String entity, String opKey) {
        JSONObject ops = list(entity).getJSONObject("entryoperations");
        return ops == null || ops.getString(opKey) == null ? null : ops.getString(opKey).split(":");
    }

    /** The rows a new object's entries start with ({"entry": {fields}, "defaultrows": n}), by entry. */
    public static Map<String, Integer> defaultRows(String entity) {
        Map<String, Integer> rows = new LinkedHashMap<>();
        JSONObject fields = list(entity).getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> {
                if (v instanceof JSONObject && ((JSONObject) v).containsKey("defaultrows")) {
                    rows.put(k, ((JSONObject) v).getIntValue("defaultrows"));
                }
            });
        }
        return rows;
    }

    public static String table(String entity) {
        return get(entity).getAlias();
    }

    private static void fill(EntityType t, JSONObject fields, boolean row) {
        t.addProperty("id", "long", null, null);
        if (row) {
            t.addProperty("seq", "integer", null, null);
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Object v = f.getValue();
            if (v instanceof JSONObject) {
                JSONObject o = (JSONObject) v;
                String kind = o.containsKey("subentry") ? "subentry" : "entry";
                // "table": the stored entry these rows are (the key by default); entities of one table share it
                String table = o.getString("table") == null ? f.getKey().toLowerCase() : o.getString("table");
                EntityType item = new EntityType(f.getKey().toLowerCase(), table);
                item.setParent(t);
                fill(item, o.getJSONObject(kind), true);
                t.addProperty(f.getKey(), kind, null, item);
            } else {
                String s = String.valueOf(v);
                int colon = s.indexOf(':');
                String kind = colon < 0 ? s : s.substring(0, colon);
                String ref = colon < 0 ? null : s.substring(colon + 1);
                EntityType item = null;
                if ("mulbasedata".equals(kind)) {
                    item = new EntityType(f.getKey().toLowerCase(), t.getAlias());
                    item.setParent(t);
                    item.addProperty("id", "long", null, null);
                    item.addProperty("fbasedataid", "basedata", ref, null);
                }
                t.addProperty(f.getKey(), kind, ref, item);
            }
        }
    }

    private static String path(String entity) {
        return "schema/" + entity + ".json";
    }

    private static JSONObject read(String entity) {
        try (InputStream in = Schema.class.getClassLoader().getResourceAsStream(path(entity))) {
            if (in == null) {
                throw new IllegalArgumentException("No schema for entity " + entity);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
