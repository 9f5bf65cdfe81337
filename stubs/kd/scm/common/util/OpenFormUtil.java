// Stand-in for the SCM common module's helpers that show a form from a view.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Shows a dynamic form built by BillFormUtil, or a bill by pk whose form status follows the bill
 * status: add new, view, else edit.
 */
public class OpenFormUtil {
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params, CloseCallBack callBack) {
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, params, callBack, showType));
    }

    public static void openBasePage(IFormView view, String formId, Object pk, BillOperationStatus status, ShowType showType, Map<String, Object> params,
        CloseCallBack callBack) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setBillStatus(status);
        p.setStatus(status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW : status == BillOperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
        p.setCustomParams(params);
        p.setCloseCallBack(callBack);
        p.getOpenStyle().setShowType(showType);
        view.showForm(p);
    }
}
