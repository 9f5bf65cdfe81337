// Stand-in for the SCM common module's helper that shows a basedata record's detail form.
package kd.scm.common.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

public class BaseDataViewDetailUtil {
    /** The parameter that shows the record of the entity with the form, read only, in a new tab. */
    public static BillShowParameter buildShowParam(Object pkId, String formId, String entity) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(OperationStatus.VIEW);
        p.setBillStatus(BillOperationStatus.VIEW);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }
}
