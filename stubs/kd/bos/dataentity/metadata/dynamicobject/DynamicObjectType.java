// Stand-in for the platform's dynamic object type: the fields of an entity, an entry or a query row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return table;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DynamicProperty addProperty(String key, String kind, String refEntity, EntityType itemType) {
        String k = key.toLowerCase(Locale.ROOT);
        DynamicProperty p = new DynamicProperty(k, kind, refEntity, itemType, props.size());
        props.put(k, p);
        return p;
    }

    public DynamicProperty getProperty(String key) {
        return key == null ? null : props.get(key.toLowerCase(Locale.ROOT));
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    public List<DynamicProperty> getDynamicProperties() {
        return new ArrayList<>(props.values());
    }

    /** Every entry and sub-entry type below this one, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        for (DynamicProperty p : props.values()) {
            if (p.isEntry()) {
                all.put(p.getName(), p.getItemType());
                all.putAll(p.getItemType().getAllEntities());
            }
        }
        return all;
    }
}
