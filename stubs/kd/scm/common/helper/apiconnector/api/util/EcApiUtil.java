// Stand-in for the SCM common module's e-commerce API helper: the goods-class standard each goods source
// uses, kept as a system control parameter (bos_sysctrlparam, app "ecapi", key "standard_<source>").
package kd.scm.common.helper.apiconnector.api.util;

import kd.scm.common.util.ParamUtil;

public class EcApiUtil {
    /** The id of the goods-class standard (bd_goodsclassstandard) of a goods source, or null when none is set. */
    public static String getStandard(String source) {
        return ParamUtil.getSysCtrlParam("ecapi", "standard_" + source);
    }
}
