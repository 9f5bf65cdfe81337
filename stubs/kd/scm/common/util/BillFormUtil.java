// Stand-in for the SCM common module's show parameter builders.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BillFormUtil {
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params, CloseCallBack callBack, ShowType showType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        p.setCloseCallBack(callBack);
        p.getOpenStyle().setShowType(showType);
        return p;
    }
}
