// Stand-in for the platform's selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getEntryPrimaryKeyValue();
        }
        return pks;
    }

    /** The selected rows of distinct bills: one row per primary key, entry keys dropped. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        Set<Object> seen = new HashSet<>();
        for (ListSelectedRow r : this) {
            if (seen.add(r.getPrimaryKeyValue())) {
                bills.add(new ListSelectedRow(r.getPrimaryKeyValue()));
            }
        }
        return bills;
    }
}
