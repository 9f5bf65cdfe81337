/*
 * Returns surcharge schemes for a set of products in one of two ways. The product ids are parsed
 * from a comma-separated string. With operate "allot" the result is the schemes of a supplier;
 * with any other value it is the schemes whose ids are listed on the products themselves.
 */
package kd.scm.ent.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商城商品维护工具类
 */
public class EntProdManageUtil {
    private static final String SURCHARGE_FIELDS = "id,number,project,cost,supplier";

    /**
     * 查询附加费方案：分配时为供应商的附加费方案，取消分配时为商品已分配的附加费方案
     *
     * @param paramMap goodid（以逗号分隔的商品ID）、supplier（供应商ID，可无）
     * @param operate allot 或 unallot
     * @return 附加费方案，不会为null
     */
    public static DynamicObject[] getSurCharge(Map<String, Object> paramMap, String operate) {
        List<Long> goodsIds = new ArrayList<>();
        Object goodid = paramMap.get("goodid");
        if (goodid != null) {
            for (String id : goodid.toString().split(",")) {
                // Blank pieces are skipped, so "12, ,34" gives 12 and 34; a piece that is not a
                // number throws NumberFormatException.
                if (!id.trim().isEmpty()) {
                    goodsIds.add(Long.valueOf(id.trim()));
                }
            }
        }
        QFilter goodsFilter = new QFilter("id", QCP.in, goodsIds);
        if ("allot".equals(operate)) {
            // 分配时为传入供应商的附加费方案；未传入时（商品列表在确定供应商之前查询）为所选商品的供应商的
            Set<Object> supplierIds = new LinkedHashSet<>();
            // A supplier passed in wins; otherwise each chosen product's supplier id is collected
            // once.
            if (paramMap.get("supplier") != null) {
                supplierIds.add(paramMap.get("supplier"));
            } else {
                for (DynamicObject goods : BusinessDataServiceHelper.load("ent_prodmanage", "id,supplier", goodsFilter.toArray())) {
                    supplierIds.add(goods.getLong("supplier_id"));
                }
            }
            QFilter filter = new QFilter("supplier", QCP.in, supplierIds);
            return BusinessDataServiceHelper.load("ent_surcharge", SURCHARGE_FIELDS, filter.toArray());
        }
        Set<Long> surchargeIds = new LinkedHashSet<>();
        for (DynamicObject goods : BusinessDataServiceHelper.load("ent_prodmanage", "id,surchargeid", goodsFilter.toArray())) {
            // Each product's surchargeid holds a comma list of scheme ids; the set merges them, so
            // a scheme shared by two products loads once.
            for (String id : goods.getString("surchargeid").split(",")) {
                if (!id.trim().isEmpty()) {
                    surchargeIds.add(Long.valueOf(id.trim()));
                }
            }
        }
        QFilter filter = new QFilter("id", QCP.in, surchargeIds);
        return BusinessDataServiceHelper.load("ent_surcharge", SURCHARGE_FIELDS, filter.toArray());
    }
}
