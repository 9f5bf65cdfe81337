// Stand-in for the platform's entry grid: the selected rows (set by the host as the user selects), the
// listeners the plug-ins register, and the cell styles they set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Set<Integer> lockedRows = new TreeSet<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState(this);

    /** The rows the grid shows: the entry of the same key in the view's model. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()));
    }

    /** Locks (true) or unlocks the given 0-based rows. */
    public void setRowLock(Boolean lock, int[] rows) {
        for (int row : rows) {
            if (Boolean.TRUE.equals(lock)) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public boolean isRowLocked(int row) {
        return lockedRows.contains(row);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** Rows per page. */
    public int getPageRow() {
        return entryState.getPageRows();
    }

    /** The number of form rules on the grid; the host's forms carry none. */
    public int getRuleCount() {
        return 0;
    }

    /** The values a bound row shows, by field key (basedata as their id). */
    public Object getRowBindValue(BindingContext ctx) {
        Map<String, Object> row = new LinkedHashMap<>();
        DynamicObject obj = ctx.getDataEntity();
        for (DynamicProperty p : ctx.getEntityType().getDynamicProperties()) {
            Object v = obj.get(p.getName());
            row.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return row;
    }
}
