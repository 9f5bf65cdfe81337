// Stand-in for the platform's state of a data object: the paging state of each of its entries.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState {
    private final Map<String, EntryInfo> entryInfos = new HashMap<>();

    DataEntityState(DynamicObjectType type) {
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p.isEntry()) {
                entryInfos.put(p.getName(), new EntryInfo());
            }
        }
    }

    public Map<String, EntryInfo> getEntryInfos() {
        return entryInfos;
    }
}
