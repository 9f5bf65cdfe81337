// Stand-in for the mall-core module's product change helper.
package kd.scm.malcore.util.prodinfochange;

import java.util.Arrays;
import java.util.List;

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

    /** Fields an order carries over from its goods: a change of any of them (or of the attribute rows) reaches the orders. */
    private static final List<String> ORDER_FIELDS = Arrays.asList("name", "model", "taxrateid", "content_tag", "attributeremark",
        "specification_tag", "packinglist", "guarantee");

    public static boolean checkChangeFieldInfluenceMalOrder(DynamicObject prodChg) {
        for (DynamicObject entry : prodChg.getDynamicObjectCollection("entryentity")) {
            if ("prodattributeentry".equals(entry.getString("entryname")) || ORDER_FIELDS.contains(entry.getString("fieldname"))) {
                return true;
            }
        }
        return false;
    }
}
