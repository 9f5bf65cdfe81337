// Stand-in for the mall-core module's product change helper.
package kd.scm.malcore.util.prodinfochange;

import kd.bos.dataentity.entity.DynamicObject;

public class MalProdInfoChangeUtil {
    /** A change reaches the SPU when its product is tied to an SPU and the change touches the attribute rows. */
    public static boolean checkAttributeChangeInfluenceSPU(DynamicObject prodChg) {
        DynamicObject prod = prodChg.getDynamicObject("prod");
        if (prod == null || prod.getString("spunumber").trim().isEmpty()) {
            return false;
        }
        for (DynamicObject entry : prodChg.getDynamicObjectCollection("entryentity")) {
            if ("prodattributeentry".equals(entry.getString("entryname"))) {
                return true;
            }
        }
        return false;
    }
}
