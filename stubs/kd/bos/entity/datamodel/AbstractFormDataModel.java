// Stand-in for the platform's form data model: the form's data object typed by the schema. setValue
// raises propertyChanged on the view's plug-ins unless between beginInit() and endInit().
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.HostView;
import kd.bos.host.Schema;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final EntityType type;
    protected final HostView view;
    protected DynamicObject data;
    /** field key -> the entry that holds it (absent: a header field) */
    private final Map<String, String> owners = new HashMap<>();
    /** entry key -> its parent entry (absent: under the header) */
    private final Map<String, String> parents = new HashMap<>();
    private final Map<String, DynamicProperty> entries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    protected boolean fromImport;

    protected AbstractFormDataModel(String entity, HostView view) {
        this.type = Schema.get(entity);
        this.view = view;
        index(type, null);
        this.data = new DynamicObject(type);
    }

    private void index(EntityType t, String entry) {
        for (DynamicProperty p : t.getDynamicProperties()) {
            if (p.isEntry()) {
                entries.put(p.getName(), p);
                if (entry != null) {
                    parents.put(p.getName(), entry);
                }
                index(p.getItemType(), p.getName());
            } else if (entry != null && !owners.containsKey(p.getName()) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                owners.put(p.getName(), entry);
            }
        }
    }

    private String owner(String key) {
        String k = key.toLowerCase();
        if (k.endsWith("_id") && !owners.containsKey(k)) {
            // a basedata field's id ("x_id") belongs where the field does
            k = k.substring(0, k.length() - 3);
        }
        return type.getProperty(k) != null || k.contains(".") ? null : owners.get(k);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        Schema.defaultRows(type.getName()).forEach((entry, n) -> {
            for (int i = 0; i < n; i++) {
                data.getDynamicObjectCollection(entry).addNew();
            }
        });
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void load(Object pk) {
        DynamicObject stored = Store.load(type.getName(), pk);
        if (stored == null) {
            throw new IllegalStateException("No " + type.getName() + " with id " + pk);
        }
        data = stored;
        currentRows.clear();
        dataChanged = false;
    }

    /** Replaces the data object (copy, list rows). */
    public void setDataEntity(DynamicObject obj) {
        data = obj;
        currentRows.clear();
    }

    private DynamicObject target(String key, int row) {
        String entry = owner(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = owner(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = owner(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) {
            return;
        }
        Object old = t.get(key);
        t.set(key, value);
        Object now = t.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            IDataEntityProperty p = t.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, t, old, now)});
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** Sets a sub-entry value: the parent row becomes the current row of its entry first. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = owner(key);
        String parent = entry == null ? null : parents.get(entry);
        if (parent != null) {
            setEntryCurrentRowIndex(parent, parentRow);
        }
        setValue(key, value, row);
    }

    /** Unchanged values raise no event; decimals compare with their scale, basedata by id, multi-basedata by ids. */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection && baseIds(a) != null && baseIds(b) != null) {
            return baseIds(a).equals(baseIds(b));
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return a == b;
        }
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        return Objects.equals(x, y);
    }

    /** The ids of a multi-basedata value in order, or null for other collections. */
    private static List<Long> baseIds(Object c) {
        DynamicObjectCollection rows = (DynamicObjectCollection) c;
        if (rows.getDynamicObjectType() == null || rows.getDynamicObjectType().getProperty("fbasedataid") == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The argument is ignored in this stub, so true and false both return the same object as
        // getDataEntity(). The platform, given true, returns the data object with all of its entry
        // rows loaded.
        return data;
    }

    @Override
    public EntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        if (parents.containsKey(key.toLowerCase())) {
            return entries.get(key.toLowerCase());
        }
        String entry = owner(key);
        return entry == null ? type.getProperty(key) : entries.get(entry).getItemType().getProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String k = entryKey.toLowerCase();
        String parent = parents.get(k);
        if (parent == null) {
            return data.getDynamicObjectCollection(k);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection(entries.get(k).getItemType(), null) : parentRow.getDynamicObjectCollection(k);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            idx[i] = rows.size() - 1;
            added[i] = new RowDataEntity(idx[i], row);
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, idx[count - 1]);
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entries.get(entryKey.toLowerCase()), added);
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.afterAddRow(args);
            }
        }
        return idx;
    }

    /** Creates one row per row of the setter, with its values, without change events. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        beginInit();
        try {
            int[] idx = batchCreateNewEntryRow(entryKey, setter.getCount());
            for (int i = 0; i < idx.length; i++) {
                DynamicObject row = getEntryRowEntity(entryKey, idx[i]);
                for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                    row.set(e.getKey(), e.getValue());
                }
            }
            return idx;
        } finally {
            endInit();
        }
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, r);
        r.setParent(rows.getParent());
        reseq(rows);
        return at;
    }

    private static void reseq(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        IDataEntityProperty p = entries.get(entryKey.toLowerCase());
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(p, rows);
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection c = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < c.size()) {
                c.remove(sorted[i]);
            }
        }
        reseq(c);
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(p, rows);
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey.toLowerCase());
        dataChanged = true;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(), 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return data.getLong("id") != 0L;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void updateCache() {
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
