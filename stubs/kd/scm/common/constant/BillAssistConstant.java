// Stand-in for the SCM common module's constants of bills and their assistant data.
package kd.scm.common.constant;

public class BillAssistConstant {
    /** The id of the material group standard that groups materials (bd_materialgroupdetail.standard). */
    public static final long MATERIAL_STANDARD_ID = 730148448254487552L;
}
