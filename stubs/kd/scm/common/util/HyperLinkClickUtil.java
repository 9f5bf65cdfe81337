// Stand-in for the SCM common module's list hyperlink helpers: a link on a list row opens the record it
// refers to, read from the store.
package kd.scm.common.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HyperLinkClickUtil {
    /**
     * Opens the goods of the list's current row for viewing: the row's key (the entry key when pkField is
     * an entry's id, else the bill's) finds the row of entity, whose goodsField names the goods record of
     * formId.
     */
    public static void MallGoodsView(IFormView view, String entity, String goodsField, String pkField, String formId) {
        ListSelectedRow row = ((IListView) view).getCurrentSelectedRowInfo();
        if (row == null) {
            return;
        }
        Object key = pkField.contains(".") ? row.getEntryPrimaryKeyValue() : row.getPrimaryKeyValue();
        DynamicObject found = QueryServiceHelper.queryOne(entity, goodsField + " goods", new QFilter(pkField, "=", key).toArray());
        if (found == null || found.getLong("goods") == 0L) {
            return;
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(found.getLong("goods"));
        p.setStatus(OperationStatus.VIEW);
        p.setBillStatus(BillOperationStatus.VIEW);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }

    /**
     * Opens the supplier of the list's current row for viewing: the row's key finds the row of entity
     * (pkField), whose supplierField names the supplier shown in formId.
     */
    public static void MallSupplierView(IFormView view, String entity, String supplierField, String pkField, String formId) {
        ListSelectedRow row = ((IListView) view).getCurrentSelectedRowInfo();
        if (row == null) {
            return;
        }
        Object key = pkField.contains(".") ? row.getEntryPrimaryKeyValue() : row.getPrimaryKeyValue();
        DynamicObject found = QueryServiceHelper.queryOne(entity, supplierField + " supplier", new QFilter(pkField, "=", key).toArray());
        if (found == null || found.getLong("supplier") == 0L) {
            return;
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(found.getLong("supplier"));
        p.setStatus(OperationStatus.VIEW);
        p.setBillStatus(BillOperationStatus.VIEW);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }
}
