// Stand-in for the SCM common module's show parameter builders.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BillFormUtil {
    public static kd.bos.bill.BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, kd.bos.bill.OperationStatus status, long pkId, Map<String, Object> params, CloseCallBack callBack) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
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
    public static kd.bos.dataentity.entity.DynamicObject getSelectData(kd.bos.form.IFormView view, String entity) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = ((kd.bos.list.IListView) view).getSelectedRows();
        if (rows.isEmpty()) {
            return null;
        }
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity);
    }
}
