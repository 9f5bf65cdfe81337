// Stand-in for the SCM common module's show parameter builders.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status, long pkId, Map<String, Object> params, CloseCallBack callBack) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(status);
        p.setCustomParams(params);
        p.setCloseCallBack(callBack);
        p.getOpenStyle().setShowType(showType);
        return p;
    }

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params, CloseCallBack callBack, ShowType showType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        p.setCloseCallBack(callBack);
        p.getOpenStyle().setShowType(showType);
        return p;
    }

    /** The record of entity behind the list's first selected row, or null when none is selected or found. */
    public static DynamicObject getSelectData(IFormView view, String entity) {
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        if (rows.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity);
    }
}
