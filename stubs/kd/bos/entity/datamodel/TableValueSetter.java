// Stand-in for the platform's batch of entry values: field values by row, written by
// batchCreateNewEntryRow(entryKey, setter).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
    }

    /** Appends the values to the field's column: each goes to the next row that has no value of the field yet. */
    public void addField(String field, Object... values) {
        int start = 0;
        while (start < rows.size() && rows.get(start).containsKey(field)) {
            start++;
        }
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], start + i);
        }
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
