// Stand-in for the SCM common module's mall helpers: the mall version and default currency are mall
// parameters kept in the store (see ParamUtil; app "mal", keys "newmalversion" and "defaultcurrency").
package kd.scm.common.util;

public class MalOrderUtil {
    /** true for the new mall. */
    public static boolean getDefaultMalVersion() {
        return "true".equals(ParamUtil.getSysCtrlParam("mal", "newmalversion"));
    }

    /** The id of the mall's default currency, or null. */
    public static String getDefaultCurrency() {
        return ParamUtil.getSysCtrlParam("mal", "defaultcurrency");
    }
}
