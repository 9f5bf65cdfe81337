// Stand-in for the platform's dynamic property: one field of an entity type as the schema declares it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class DynamicProperty implements IDataEntityProperty {
    /** text, decimal, integer, long, boolean, date, basedata, mulbasedata, entry, subentry, raw */
    private final String name;
    private final String kind;
    private final String refEntity;
    private final EntityType itemType;
    private final int ordinal;

    public DynamicProperty(String name, String kind, String refEntity, EntityType itemType, int ordinal) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry, sub-entry or multi-basedata property. */
    public EntityType getItemType() {
        return itemType;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "subentry".equals(kind) || "mulbasedata".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind) || "subentry".equals(kind);
    }
}
