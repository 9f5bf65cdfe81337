// Stand-in for the platform's binding context: the data object a control binds, its type and row index.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public class BindingContext {
    private final EntityType entityType;
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public BindingContext(EntityType entityType, DynamicObject dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
