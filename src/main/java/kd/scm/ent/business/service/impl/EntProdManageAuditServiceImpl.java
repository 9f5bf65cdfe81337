/*
 * Writes each audited SKU into a mapping row of its SPU and collects a reason for each SKU that
 * could not be written. writeBackSpu calls writeBack once per SKU. writeBack finds the SPU by
 * number and supplier, checks the base attribute values, then looks for the mapping row whose sale
 * values equal the SKU's. Each success saves its SPU at once, so earlier SKUs stay written even if
 * later ones fail.
 */
package kd.scm.ent.business.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ent.business.model.prod.Sku;
import kd.scm.ent.business.service.EntProdManageAuditService;

/**
 * 商城商品审核服务：提交后把商品（SKU）回写到SPU的SKU映射分录
 */
public class EntProdManageAuditServiceImpl implements EntProdManageAuditService {

    @Override
    public Map<String, Object> writeBackSpu(List<Sku> skus) {
        Map<String, Object> res = new HashMap<>(2);
        StringBuilder msg = new StringBuilder();
        for (Sku sku : skus) {
            String reason = writeBack(sku);
            if (reason != null) {
                msg.append(sku.getNumber()).append(": ").append(reason).append('\n');
            }
        }
        // The msg key is added only when at least one SKU failed, so an empty map means every SKU
        // was written.
        if (msg.length() > 0) {
            res.put("msg", msg);
        }
        return res;
    }

    /**
     * @return 未能回写的原因，回写成功时为null
     */
    private String writeBack(Sku sku) {
        QFilter filter = new QFilter("number", QCP.equals, sku.getSpu()).and(new QFilter("supplier", QCP.equals, sku.getSupplier()));
        DynamicObject[] spus = BusinessDataServiceHelper.load("ent_spu", "id", filter.toArray());
        if (spus.length == 0) {
            return ResManager.loadKDString("SPU“{0}”不存在。", "EntProdManageAuditServiceImpl_0", "scm-ent-business", sku.getSpu());
        }
        // Only the first SPU found for that number and supplier is used.
        DynamicObject spu = spus[0];
        // 基本属性值必须与SPU一致
        Set<Long> baseValues = new HashSet<>();
        for (DynamicObject row : spu.getDynamicObjectCollection("baseattributeentry")) {
            // Zero ids are left out before the comparison.
            if (row.getLong("prodattributevalue_id") != 0L) {
                baseValues.add(row.getLong("prodattributevalue_id"));
            }
        }
        if (!baseValues.equals(sku.getBaseAttributeValues())) {
            return ResManager.loadKDString("基本属性与SPU不一致。", "EntProdManageAuditServiceImpl_1", "scm-ent-business");
        }
        // 按销售属性值组合找到SKU映射行
        for (DynamicObject mapRow : spu.getDynamicObjectCollection("spuskumapentry")) {
            Set<Long> saleValues = new HashSet<>();
            for (DynamicObject detail : mapRow.getDynamicObjectCollection("spuatrdetailentry")) {
                saleValues.add(detail.getLong("saleprodattributevalueid_id"));
            }
            // Compared as sets: sale values {11, 21} on the SKU match a row holding 21 and 11 in
            // either order, but not a row holding only 11.
            if (!saleValues.equals(sku.getSaleAttributeValues())) {
                continue;
            }
            long goodsId = mapRow.getLong("goods_id");
            // The first matching row decides. A row already holding this SKU is written again,
            // while a row holding another product ends the search with an error.
            if (goodsId != 0L && goodsId != sku.getId()) {
                return ResManager.loadKDString("销售属性组合已关联其他商品。", "EntProdManageAuditServiceImpl_2", "scm-ent-business");
            }
            mapRow.set("goods", sku.getId());
            SaveServiceHelper.save(new DynamicObject[] {spu});
            return null;
        }
        return ResManager.loadKDString("SPU中没有与销售属性一致的SKU映射。", "EntProdManageAuditServiceImpl_3", "scm-ent-business");
    }
}
