// Stand-in for the platform's entity type, built from the schema files by kd.bos.host.Schema.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String table) {
        super(name, table);
    }
}
